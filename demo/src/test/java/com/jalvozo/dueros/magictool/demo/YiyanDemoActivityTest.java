package com.jalvozo.dueros.magictool.demo;

import static com.jalvozo.dueros.magictool.demo.YiyanDemoActivity.*;
import static java.util.concurrent.TimeUnit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import chatservice.ChatServer;
import com.alibaba.fastjson.JSON;
import com.baidu.duer.dcs.api.DcsSdkImpl;
import com.baidu.duer.dcs.api.InternalApi;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.util.CommonUtil;
import com.jalvozo.dueros.magictool.demo.devicemodule.asr.AsrDeviceModule;
import com.jalvozo.magictool.bean.MachineResponse;
import com.jalvozo.magictool.lingji.ConnectMsgListener;
import com.jalvozo.magictool.lingji.MagichineEngine;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YiyanDemoActivityTest {
    /** What Unity and the chat connection heard, in order. */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private ChatServer server;
    private DcsSdkImpl sdk;
    /** Whether hearing the user starts an answer generating. */
    private volatile boolean generateOnHearing;

    @Before
    public void setUp() throws Exception {
        server = new ChatServer(new InetSocketAddress("127.0.0.1", 0));
        System.setProperty(MagichineEngine.URL_PROPERTY, server.startAndGetUrl());
        System.setProperty(InternalApi.SPOKEN_PROPERTY, "play some music");
        // onSuccess is heard ahead of the demo; the rest after it, once it has acted.
        MagichineEngine.getInstance().addConnectListener(listener(true));
        init(RuntimeEnvironment.getApplication());
        MagichineEngine.getInstance().addConnectListener(listener(false));
        SetUnityHandler(new YiYanBack() {
            public void onBackText(String t) { heard.add("back:" + t); }
            public void onMyText(String t) {
                YDA.isYiyanGenerating |= generateOnHearing;
                heard.add("my:" + t);
            }
            public void onMyFINALText(String t) { heard.add("final:" + t); }
        });
        sdk = (DcsSdkImpl) YDA.dcsSdk;
        until("success");
    }

    @After
    public void tearDown() throws Exception {
        onDestroyJava();
        server.stop(1000);
    }

    @Test
    public void initStartsSdkWithDemoConfigAndAsrModule() {
        assertEquals("running", sdk.getState());
        assertEquals(1421, sdk.getConfig().pid());
        assertTrue(sdk.getDeviceModules().stream().anyMatch(m -> m instanceof AsrDeviceModule));
    }

    @Test
    public void sendTextStreamsTheAnswerAndDropsTextWhileItStreams() throws Exception {
        SendText("how are you");
        SendText("dropped");
        List<String> first = backs(until("last"));
        assertTrue(first.size() > 1);
        assertEquals("You asked \"how are you\", which has 11 characters.", String.join("", first));
        SendText("again");
        assertTrue(String.join("", backs(until("last"))).contains("\"again\""));
    }

    @Test
    public void startSpeekReportsEachResultAndTheWholeText() throws Exception {
        tap(YiyanDemoActivity::StartSpeek);
        assertEquals(List.of("my:play", "my:play some", "my:play some music",
                "final:play some music"), until("final:.*"));
    }

    @Test
    public void startSpeekIsRefusedWhileGeneratingOnDoubleClickAndOfflineAndStopSpeekCancels()
            throws Exception {
        YDA.isYiyanGenerating = true;
        tap(YiyanDemoActivity::StartSpeek);
        YDA.isYiyanGenerating = false;
        tap(YiyanDemoActivity::StartSpeek);
        StartSpeek();
        StopSpeek();
        heard.clear(); // what was heard before the stop
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(YiyanDemoActivity::StartSpeek);
        assertEquals(1, sdk.getSentEvents().stream()
                .filter(e -> e.getName().equals("Recognize")).count());
        assertNull(heard.poll(500, MILLISECONDS));
    }

    @Test
    public void buttonsWithEqualTokensPostFormEventsAnd204ResumesSpeaker() {
        tap(YiyanDemoActivity::next_audio);
        tap(YiyanDemoActivity::previous_audio);
        tap(YiyanDemoActivity::default_audio);
        assertEquals("[nextButtonClicked(), previousButtonClicked(), playPauseButtonClicked()]",
                sdk.getSentEvents().toString());
        assertEquals(List.of("stop", "resume", "stop", "resume"), YDA.getInternalApi().getSpeakerLog());
    }

    @Test
    public void lifecycleDrivesSdkAndDestroyClosesChat() throws Exception {
        onPauseJava();
        assertEquals("paused", sdk.getState());
        onResumeJava();
        assertEquals("running", sdk.getState());
        YDA.isYiyanGenerating = true;
        onDestroyJava();
        assertEquals("released", sdk.getState());
        until("close");
        assertFalse(YDA.isYiyanGenerating);
    }

    @Test
    public void buttonsSendCommandsWhileRenderedTokenDiffersFromPlayedOne() {
        sdk.pushDirective(new Directive("RenderPlayerInfo", "song"));
        tap(YiyanDemoActivity::next_audio);
        tap(YiyanDemoActivity::previous_audio);
        tap(YiyanDemoActivity::default_audio);
        tap(YiyanDemoActivity::default_audio);
        sdk.pushDirective(new Directive("Play", "song"));
        tap(YiyanDemoActivity::next_audio);
        assertEquals("[CommandIssuedNext(), CommandIssuedPrevious(), CommandIssuedPlay(), "
                + "CommandIssuedPause(), nextButtonClicked(song)]", sdk.getSentEvents().toString());
        assertEquals(List.of("stop", "resume"), YDA.getInternalApi().getSpeakerLog());
    }

    @Test
    public void generatingWithholdsFinalTextAndClearsOnChatError() throws Exception {
        generateOnHearing = true;
        tap(YiyanDemoActivity::StartSpeek);
        until("my:play some music");
        assertNull(heard.poll(300, MILLISECONDS));
        server.stop(1000);
        until("close|error");
        SendText("anyone there?");
        until("error");
        assertFalse(YDA.isYiyanGenerating);
    }

    private ConnectMsgListener listener(boolean first) {
        return new ConnectMsgListener() {
            public void onSuccess() { if (first) heard.add("success"); }
            public void onError(String msg) { if (!first) heard.add("error"); }
            public void onMessage(String text) {
                if (!first && JSON.parseObject(text, MachineResponse.class).type == 1) heard.add("last");
            }
            public void onClose() { if (!first) heard.add("close"); }
        };
    }

    /** A button press well apart from the one before. */
    private static void tap(Runnable button) {
        CommonUtil.resetFastDoubleClick();
        button.run();
    }

    /** What was heard up to the first item matching the pattern, that item last. */
    private List<String> until(String pattern) throws InterruptedException {
        List<String> got = new ArrayList<>();
        do {
            String item = heard.poll(10, SECONDS);
            assertNotNull("waited for " + pattern + " after " + got, item);
            got.add(item);
        } while (!got.get(got.size() - 1).matches(pattern));
        return got;
    }

    private static List<String> backs(List<String> items) {
        List<String> texts = new ArrayList<>();
        for (String item : items) if (item.startsWith("back:")) texts.add(item.substring(5));
        return texts;
    }
}
