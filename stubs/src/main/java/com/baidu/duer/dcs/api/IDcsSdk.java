// Stand-in for the voice-assistant SDK's main interface: its lifecycle, its device modules, its
// audio player's listeners, the sender of events to the cloud and the internal API.
package com.baidu.duer.dcs.api;

import com.baidu.duer.dcs.framework.BaseDeviceModule;

public interface IDcsSdk {
    void run();

    void pause();

    void resume();

    void release();

    void putDeviceModule(BaseDeviceModule module);

    void addAudioPlayerListener(AudioPlayerListener listener);

    IMessageSender getMessageSender();

    InternalApi getInternalApi();

    /** Told the token of what the audio player plays or stopped, and whether it plays. */
    interface AudioPlayerListener {
        void onPlayStateChanged(String token, boolean playing);
    }
}
