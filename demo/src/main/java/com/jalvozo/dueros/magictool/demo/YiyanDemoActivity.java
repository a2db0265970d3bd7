/*
 * Bridges voice and text chat for an external caller. It configures and connects the
 * MagichineEngine chat client and sends speech recognition results from an ASR device module out
 * through the static YiYanBack handler. It also streams chat answers back to that handler chunk by
 * chunk. The static entry points all act on the one shared instance held in YDA, so init(Context)
 * must run before any of them. The isYiyanGenerating flag is set when text is sent and cleared on
 * the final chunk, an error or a close. It gates new voice requests, typed messages and FINAL
 * forwarding, so only one answer streams at a time.
 */
package com.jalvozo.dueros.magictool.demo;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.baidu.duer.dcs.api.IDcsSdk;
import com.baidu.duer.dcs.api.IMessageSender;
import com.baidu.duer.dcs.api.SimpleResponseListener;
import com.baidu.duer.dcs.api.config.DefaultSdkConfigProvider;
import com.baidu.duer.dcs.api.config.SdkConfigProvider;
import com.baidu.duer.dcs.devicemodule.form.Form;
import com.baidu.duer.dcs.devicemodule.playbackcontroller.PlaybackControllerDeviceModule;
import com.baidu.duer.dcs.util.AsrType;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.devicemodule.asr.message.HandleAsrResultPayload;
import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.NetWorkUtil;
import com.jalvozo.dueros.magictool.demo.devicemodule.asr.AsrDeviceModule;
import com.jalvozo.magictool.aigc.AigcClientBuilder;
import com.jalvozo.magictool.bean.MachineResponse;
import com.jalvozo.magictool.lingji.ConnectMsgListener;
import com.jalvozo.magictool.lingji.MagichineEngine;

import java.net.HttpURLConnection;

public class YiyanDemoActivity extends DuerBaseActivity {
    /**
     * Feeds both asrOnly() and longSpeech() in the SDK config, so changing it switches both
     * settings together.
     */
    private boolean isAsrOnly = true;
    /**
     * Every static method dereferences this without a null check, so calling any of them before
     * init(Context) throws NullPointerException.
     */
    public  static  YiyanDemoActivity YDA ;
    public static   Context context;
    /**
     * Called without null checks from the ASR listener and displayText, so it must be set through
     * SetUnityHandler before results or answer chunks arrive.
     */
    public static  YiYanBack yiYanBack;
    @Override
    public void init(){
        super.init();
        AigcClientBuilder aigcClientBuilder = new AigcClientBuilder();
        aigcClientBuilder.withClientId("YOUR_CLIENT_ID").withClientSecret("YOUR_CLIENT_SECRET");
        // The client configuration is applied before the engine instance gets its listener and
        // connects.
        MagichineEngine.initConfig(aigcClientBuilder);
        MagichineEngine.getInstance().addConnectListener(new ConnectMsgListener() {
            @Override
            public void onSuccess() {
                Log.d("yiyan","ononSuccess: ");
            }

            @Override
            public void onError(String msg) {
                Log.d("yiyan","onerror: "+msg);
                // Clearing the flag lets StartSpeek and SendText accept new requests after a
                // failed stream.
                isYiyanGenerating=false;
            }

            @Override
            public void onMessage(String text) {
                Log.d("yiyan","onMessage: "+text);
                // Each message is JSON parsed into a MachineResponse; if parsing yields null, the
                // chunk is skipped and the flag is left unchanged.
                MachineResponse response  = JSON.parseObject(text, MachineResponse.class);
                if (response != null) {
                    if (response.data.length() > 0) {
                        // Non-empty chunks are buffered and also forwarded at once. For example,
                        // chunks "Hel" and then "lo" with type 1 give two onBackText calls, and
                        // the buffer is then reset.
                        stringBuilder.append(response.data);
                        displayText(response.data);
                    }
                    // type 1 marks the last chunk of a generated answer
                    if (response.type == 1) {
                        stringBuilder = new StringBuilder();
                        isYiyanGenerating=false;
                    } else {
                        // Any type other than 1 keeps the flag set. A stream that never sends type
                        // 1 stays "generating" until onError or onClose fires.
                        isYiyanGenerating=true;
                        
                    }
                }
            }

            @Override
            public void onClose() {
                Log.d("yiyan","ononClose: ");
                isYiyanGenerating=false;
            }
        });
        MagichineEngine.getInstance().connect();
    }

    @Override
    public AsrType getAsrType() {
        return AsrType.AUTO;
    }
    @Override
    public int getAsrMode() {
        // Mode 1 makes StartSpeek refuse to start while the network is disconnected.
        return 1;
    }
    @Override
    public boolean enableWakeUp() {
        return false;
    }


    
    /**
     * Builds the shared instance with a plain constructor and runs init(), which runs the base
     * setup and then connects the chat engine.
     */
    public static void  init( Context c) {
        context = c;
        YDA = new YiyanDemoActivity();
        YDA.init();
    }
    public static void SetUnityHandler(  YiYanBack handler){ 
        yiYanBack = handler; 
    } 
    /**
     * Returns silently when offline, on a fast double tap, or while an answer is streaming.
     * Otherwise it starts a voice request, passing true because getAsrType always returns AUTO.
     */
    public static void  StartSpeek() {
        Log.d("YIYAN---onClick","voiceBtn");
        if (YDA.getAsrMode() == 1
                && !NetWorkUtil.isNetworkConnected(context)) {
            return;
        }
        if (CommonUtil.isFastDoubleClick()) {
            return;
        }
        if (YDA.isYiyanGenerating) {
            return;
        }
        YDA.beginVoiceRequest(YDA.getAsrType() == AsrType.AUTO);
    }
    public static void  StopSpeek() {
        Log.d("YIYAN---onClick","cancelBtn");
        YDA.cancelVoiceRequest();
    }

public static void  SendText(String str) {

            // Calls made while an answer is streaming are dropped. Setting the flag before sending
            // makes repeated calls no-ops until onMessage type 1, onError or onClose clears it.
            if (!YDA.isYiyanGenerating) {
                Log.d("yiyan","onHandleAsrResult1equals: ");
                YDA.cancelVoiceRequest();
                Log.d("yiyan","cancelVoiceRequest: ");
                YDA.isYiyanGenerating = true;
                // Reconnects before each message so the send goes over a connected engine even
                // after an earlier onClose.
                MagichineEngine.getInstance().connect();
                Log.d("yiyan","cancelVoiceRequestconnect: ");
                MagichineEngine.getInstance().sendMessage(str);
                Log.d("yiyan","sendMessage2: "+str);
            }
    
}
    @Override
    protected void addOtherDeviceModule(IDcsSdk dcsSdk, IMessageSender iMessageSender) {
        super.addOtherDeviceModule(dcsSdk, iMessageSender);
        AsrDeviceModule asrDeviceModule = new AsrDeviceModule(iMessageSender);
        asrDeviceModule.addAsrListener(new AsrDeviceModule.IAsrListener() {
            @Override
            public void onHandleAsrResult(HandleAsrResultPayload handleAsrResultPayload) {
                // Every result, partial or final, goes to onMyText. A FINAL result also goes to
                // onMyFINALText, but only when no answer is currently streaming.
                Log.d("yiyan","onHandleAsrResult1: "+handleAsrResultPayload.getType());
                yiYanBack.onMyText(handleAsrResultPayload.getContent());
                if ("FINAL".equals(handleAsrResultPayload.getType())) {
                    if (!isYiyanGenerating) {
                        yiYanBack.onMyFINALText(handleAsrResultPayload.getContent());
                    }
                    
                 
                }
                
                
            }
        });
        dcsSdk.putDeviceModule(asrDeviceModule);
    }

    @Override
    protected SdkConfigProvider getSdkConfigProvider() {
        return new DefaultSdkConfigProvider() {
            @Override
            public String clientId() {
                return "YOUR_CLIENT_ID";
            }

            @Override
            public int pid() {
                return 1421;
            }

            @Override
            public boolean asrOnly() {
                return isAsrOnly;
            }

            // Shares isAsrOnly with asrOnly(), so long speech is on exactly when ASR-only mode is.
            @Override
            public boolean longSpeech() {
                return isAsrOnly;
            }
        };
    }
    


    /**
     * Lifecycle calls forwarded to the shared instance.
     */
    public static void onResumeJava() {
        YDA.onResume();
    }
    public static void onPauseJava() {
        YDA.onPause();
    }
    
    /**
     * Shuts down the base instance first and then releases the chat engine.
     */
    public static void onDestroyJava() {
        YDA.onDestroy();
        MagichineEngine.getInstance().release();
    }
    /**
     * Holds the chunks of the answer now streaming; it is replaced with a fresh builder when the
     * final chunk arrives.
     */
    private StringBuilder stringBuilder = new StringBuilder();

    private void displayText(String text) {
        Log.d("YIYAN---onClick","displayText"+text);
        yiYanBack.onBackText(text);
    
    }
    
    
    
    /**
     * When the render token differs from the play token, a Next playback command is sent.
     * Otherwise speech is stopped and a form next-button event is posted, and speech resumes only
     * on HTTP 204 or on failure.
     */
    public static void next_audio() {
        Log.d("YIYAN---onClick","id_next_audio_btn");
        if (CommonUtil.isFastDoubleClick()) {
            return;
        }
        YDA.cancelVoiceRequest();
        if (!YDA.mRenderPlayerInfoToken.equals(YDA.mPlayToken)) {
            YDA.getInternalApi().sendCommandIssuedEvent(
                    PlaybackControllerDeviceModule.CommandIssued.CommandIssuedNext);
        } else {
            YDA.getInternalApi().stopSpeaker();
            YDA.getInternalApi().postEvent(Form.nextButtonClicked(YDA.mRenderPlayerInfoToken),
                    new SimpleResponseListener() {
                @Override
                public void onSucceed(int statusCode) {
                    if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                        YDA.getInternalApi().resumeSpeaker();
                    }
                }

                @Override
                public void onFailed(DcsErrorCode errorCode) {
                    YDA.getInternalApi().resumeSpeaker();
                }
            });
        }
    };
    /**
     * Follows next_audio step for step but issues Previous and the form previous-button event.
     */
    public static void previous_audio() {
        Log.d("YIYAN---onClick","id_previous_audio");
        if (CommonUtil.isFastDoubleClick()) {
            return;
        }
        YDA.cancelVoiceRequest();
        if (!YDA.mRenderPlayerInfoToken.equals(YDA.mPlayToken)) {
            YDA.getInternalApi().sendCommandIssuedEvent(
                    PlaybackControllerDeviceModule.CommandIssued.CommandIssuedPrevious);  
        } else {
            YDA.getInternalApi().stopSpeaker();
            YDA.getInternalApi().postEvent(Form.previousButtonClicked(YDA.mRenderPlayerInfoToken),
                    new SimpleResponseListener() {
                @Override
                public void onSucceed(int statusCode) {
                    if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                        YDA.getInternalApi().resumeSpeaker();
                    }
                }

                @Override
                public void onFailed(DcsErrorCode errorCode) {
                    YDA.getInternalApi().resumeSpeaker();
                }
            });
        }
    };

    /**
     * Unlike next and previous, this does not cancel the voice request or stop the speaker.
     */
    public static void default_audio() {

        Log.d("YIYAN---onClick","id_audio_default_btn");
        if (CommonUtil.isFastDoubleClick()) {
            return;
        }
        // In the playback branch it sends Pause or Play from the locally tracked isPlaying, then
        // flips it. For example, if isPlaying is false, Play is sent and isPlaying becomes true.
        if (!YDA.mRenderPlayerInfoToken.equals(YDA.mPlayToken)) {
            if (YDA.isPlaying) {
                YDA.getInternalApi().sendCommandIssuedEvent(
                        PlaybackControllerDeviceModule.CommandIssued.CommandIssuedPause);    
            } else {
                YDA.getInternalApi().sendCommandIssuedEvent(
                        PlaybackControllerDeviceModule.CommandIssued.CommandIssuedPlay);  
            }
            YDA.isPlaying = !YDA.isPlaying;
        } else {
            // In the form branch a play/pause event is posted with no response listener, and
            // isPlaying is left unchanged.
            YDA.getInternalApi().postEvent(Form.playPauseButtonClicked(YDA.mRenderPlayerInfoToken),
                    null);
        }


    };
}
