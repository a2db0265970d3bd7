// Stand-in for the voice-assistant SDK's internal API: voice requests, events, playback commands and
// the speaker. The microphone and the speech recognizer are replaced by a recognizer that hears the
// text of the system property dcs.spoken, a word at a time, and delivers HandleAsrResult directives
// computed from it: a growing PARTIAL result after each word but the last, then the whole text as
// FINAL. The speaker plays no sound; its stops and resumes are kept.
package com.baidu.duer.dcs.api;

import android.util.Log;

import com.baidu.duer.dcs.api.config.SdkConfigProvider;
import com.baidu.duer.dcs.devicemodule.playbackcontroller.PlaybackControllerDeviceModule;
import com.baidu.duer.dcs.util.devicemodule.asr.message.HandleAsrResultPayload;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.message.Event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InternalApi {
    public static final String SPOKEN_PROPERTY = "dcs.spoken";
    private static final String TAG = "DcsSdk";
    private static final long WORD_MILLIS = 80;

    private final DcsSdkImpl sdk;
    private final List<String> speakerLog = new CopyOnWriteArrayList<>();
    private Thread recognizer;

    InternalApi(DcsSdkImpl sdk) {
        this.sdk = sdk;
    }

    /**
     * Starts listening, in place of any voice request still going. With vad the recognizer finds
     * the end of the speech itself and delivers the FINAL result; without, it listens until
     * cancelled.
     */
    public synchronized void beginVoiceRequest(boolean vad) {
        cancelVoiceRequest();
        SdkConfigProvider config = sdk.getConfig();
        sdk.sendEvent(new Event("Recognize", "clientId=" + config.clientId() + " pid=" + config.pid()
                + " asrOnly=" + config.asrOnly() + " longSpeech=" + config.longSpeech()
                + " vad=" + vad), null);
        String spoken = System.getProperty(SPOKEN_PROPERTY, "");
        recognizer = new Thread(() -> recognize(spoken, vad), "dcs-recognizer");
        recognizer.start();
    }

    public synchronized void cancelVoiceRequest() {
        if (recognizer != null) {
            recognizer.interrupt();
            recognizer = null;
        }
    }

    private void recognize(String spoken, boolean vad) {
        int spokenEnd = spoken.stripTrailing().length();
        try {
            for (int end = 0; end < spoken.length(); ) {
                int c = spoken.codePointAt(end);
                end += Character.charCount(c);
                int next = end < spoken.length() ? spoken.codePointAt(end) : ' ';
                // A word is a run of letters and digits; in ideographic script, each character.
                if (Character.isLetterOrDigit(c) && (!Character.isLetterOrDigit(next)
                        || Character.isIdeographic(c) || Character.isIdeographic(next))) {
                    Thread.sleep(WORD_MILLIS);
                    if (end < spokenEnd) {
                        deliver(spoken.substring(0, end), "PARTIAL");
                    }
                }
            }
            if (vad) {
                deliver(spoken, "FINAL");
            }
        } catch (InterruptedException e) {
            Log.i(TAG, "voice request cancelled");
        }
    }

    private synchronized void deliver(String content, String type) throws InterruptedException {
        if (recognizer != Thread.currentThread()) {
            throw new InterruptedException();
        }
        sdk.pushDirective(new Directive("HandleAsrResult", new HandleAsrResultPayload(content, type)));
        if ("FINAL".equals(type)) {
            recognizer = null;
        }
    }

    public void postEvent(Event event, SimpleResponseListener listener) {
        sdk.sendEvent(event, listener);
    }

    public void sendCommandIssuedEvent(PlaybackControllerDeviceModule.CommandIssued command) {
        sdk.sendEvent(new Event(command.name(), sdk.getPlayToken()), null);
    }

    public void stopSpeaker() {
        Log.i(TAG, "speaker stop");
        speakerLog.add("stop");
    }

    public void resumeSpeaker() {
        Log.i(TAG, "speaker resume");
        speakerLog.add("resume");
    }

    /** The speaker's stops and resumes, oldest first. */
    public List<String> getSpeakerLog() {
        return speakerLog;
    }
}
