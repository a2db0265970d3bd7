package com.jalvozo.dueros.magictool.demo;

import com.baidu.duer.dcs.api.DcsSdkImpl;
import com.baidu.duer.dcs.api.IDcsSdk;
import com.baidu.duer.dcs.api.IMessageSender;
import com.baidu.duer.dcs.api.InternalApi;
import com.baidu.duer.dcs.api.config.SdkConfigProvider;
import com.baidu.duer.dcs.framework.BaseDeviceModule;
import com.baidu.duer.dcs.util.AsrType;
import com.baidu.duer.dcs.util.message.Directive;

/**
 * Owns the voice SDK and keeps the playback state the demo's buttons read. A plain class, not an
 * Android activity: its owner calls init() and the lifecycle methods itself.
 */
public abstract class DuerBaseActivity {
    protected IDcsSdk dcsSdk;
    /** True while a chat answer is generating. */
    protected volatile boolean isYiyanGenerating;
    protected volatile boolean isPlaying;
    /** The token of the player info last rendered. */
    protected volatile String mRenderPlayerInfoToken = "";
    /** The token of what the audio player last played or stopped. */
    protected volatile String mPlayToken = "";

    public void init() {
        dcsSdk = new DcsSdkImpl(getSdkConfigProvider(), getAsrType(), getAsrMode(), enableWakeUp());
        IMessageSender messageSender = dcsSdk.getMessageSender();
        dcsSdk.putDeviceModule(new BaseDeviceModule(messageSender) {
            @Override
            public void handleDirective(Directive directive) {
                if ("RenderPlayerInfo".equals(directive.getName())) {
                    mRenderPlayerInfoToken = (String) directive.getPayload();
                }
            }
        });
        dcsSdk.addAudioPlayerListener((token, playing) -> {
            mPlayToken = token;
            isPlaying = playing;
        });
        addOtherDeviceModule(dcsSdk, messageSender);
        dcsSdk.run();
    }

    protected abstract SdkConfigProvider getSdkConfigProvider();

    public abstract AsrType getAsrType();

    public abstract int getAsrMode();

    public abstract boolean enableWakeUp();

    /** Puts the subclass's own device modules into the SDK, before it runs. */
    protected void addOtherDeviceModule(IDcsSdk dcsSdk, IMessageSender messageSender) {
    }

    /** Starts listening; with vad the recognizer ends the request itself when the speech ends. */
    public void beginVoiceRequest(boolean vad) {
        dcsSdk.getInternalApi().beginVoiceRequest(vad);
    }

    public void cancelVoiceRequest() {
        dcsSdk.getInternalApi().cancelVoiceRequest();
    }

    public InternalApi getInternalApi() {
        return dcsSdk.getInternalApi();
    }

    public void onResume() {
        dcsSdk.resume();
    }

    public void onPause() {
        dcsSdk.pause();
    }

    public void onDestroy() {
        dcsSdk.release();
    }
}
