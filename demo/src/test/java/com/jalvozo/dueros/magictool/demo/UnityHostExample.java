package com.jalvozo.dueros.magictool.demo;

import android.os.SystemClock;
import chatservice.ChatServer;
import com.jalvozo.magictool.lingji.MagichineEngine;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Unity's part, run by hand (not in the default test run):
 * mvn -q -pl demo -am test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
 *     -Dquestion="..." -Ddcs.spoken="..."
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        ChatServer server = new ChatServer(new InetSocketAddress("127.0.0.1", 0));
        System.setProperty(MagichineEngine.URL_PROPERTY, server.startAndGetUrl());
        CountDownLatch heard = new CountDownLatch(1);
        YiyanDemoActivity.init(RuntimeEnvironment.getApplication());
        YiyanDemoActivity.SetUnityHandler(new YiYanBack() {
            public void onBackText(String text) { System.out.println("onBackText: " + text); }
            public void onMyText(String text) { System.out.println("onMyText: " + text); }
            public void onMyFINALText(String text) {
                System.out.println("onMyFINALText: " + text);
                heard.countDown();
            }
        });
        YiyanDemoActivity.SendText(System.getProperty("question", ""));
        while (YiyanDemoActivity.YDA.isYiyanGenerating) {
            Thread.sleep(100); // the player reads the answer to its end
        }
        YiyanDemoActivity.StartSpeek();
        heard.await(10, TimeUnit.SECONDS);
        SystemClock.sleep(1000); // a pause before the next button, past the double-click interval
        YiyanDemoActivity.next_audio();
        YiyanDemoActivity.onDestroyJava();
        server.stop(1000);
    }
}
