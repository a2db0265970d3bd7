// Stand-in for the voice-assistant SDK and its cloud. Every directive the SDK delivers goes to its
// audio player (which plays no sound: it follows Play and Stop and tells its listeners) and to every
// device module; pushDirective is the cloud's downchannel. The cloud keeps and logs each event sent
// to it and answers as a cloud with no content would (204).
package com.baidu.duer.dcs.api;

import android.util.Log;

import com.baidu.duer.dcs.api.config.SdkConfigProvider;
import com.baidu.duer.dcs.framework.BaseDeviceModule;
import com.baidu.duer.dcs.util.AsrType;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.message.Event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DcsSdkImpl implements IDcsSdk, IMessageSender {
    private static final String TAG = "DcsSdk";

    private final SdkConfigProvider config;
    private final AsrType asrType;
    private final int asrMode;
    private final boolean wakeUp;
    private final InternalApi internalApi = new InternalApi(this);
    private final List<BaseDeviceModule> deviceModules = new CopyOnWriteArrayList<>();
    private final List<AudioPlayerListener> audioPlayerListeners = new CopyOnWriteArrayList<>();
    private final List<Event> sentEvents = new CopyOnWriteArrayList<>();
    private volatile String state = "created";
    private volatile String playToken = "";

    public DcsSdkImpl(SdkConfigProvider config, AsrType asrType, int asrMode, boolean wakeUp) {
        this.config = config;
        this.asrType = asrType;
        this.asrMode = asrMode;
        this.wakeUp = wakeUp;
    }

    @Override
    public void run() {
        state = "running";
        Log.i(TAG, "run: clientId=" + config.clientId() + " pid=" + config.pid() + " asrType="
                + asrType + " asrMode=" + asrMode + " wakeUp=" + wakeUp + " modules="
                + deviceModules.size());
    }

    @Override
    public void pause() {
        internalApi.cancelVoiceRequest();
        state = "paused";
    }

    @Override
    public void resume() {
        state = "running";
    }

    @Override
    public void release() {
        internalApi.cancelVoiceRequest();
        state = "released";
    }

    @Override
    public void putDeviceModule(BaseDeviceModule module) {
        deviceModules.add(module);
    }

    @Override
    public void addAudioPlayerListener(AudioPlayerListener listener) {
        audioPlayerListeners.add(listener);
    }

    @Override
    public IMessageSender getMessageSender() {
        return this;
    }

    @Override
    public InternalApi getInternalApi() {
        return internalApi;
    }

    @Override
    public void sendEvent(Event event, SimpleResponseListener listener) {
        Log.i(TAG, "event " + event);
        if ("released".equals(state)) {
            if (listener != null) {
                listener.onFailed(DcsErrorCode.SDK_RELEASED);
            }
            return;
        }
        sentEvents.add(event);
        if (listener != null) {
            listener.onSucceed(204);
        }
    }

    /** Delivers a directive as the cloud's downchannel would. */
    public void pushDirective(Directive directive) {
        Log.i(TAG, "directive " + directive);
        if ("Play".equals(directive.getName()) || "Stop".equals(directive.getName())) {
            playToken = (String) directive.getPayload();
            boolean playing = "Play".equals(directive.getName());
            for (AudioPlayerListener listener : audioPlayerListeners) {
                listener.onPlayStateChanged(playToken, playing);
            }
        }
        for (BaseDeviceModule module : deviceModules) {
            module.handleDirective(directive);
        }
    }

    String getPlayToken() {
        return playToken;
    }

    public SdkConfigProvider getConfig() {
        return config;
    }

    public List<BaseDeviceModule> getDeviceModules() {
        return deviceModules;
    }

    /** The events the cloud took, oldest first. */
    public List<Event> getSentEvents() {
        return sentEvents;
    }

    /** "created", "running", "paused" or "released". */
    public String getState() {
        return state;
    }
}
