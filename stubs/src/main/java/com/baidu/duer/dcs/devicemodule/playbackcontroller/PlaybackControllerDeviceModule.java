// Stand-in for the voice-assistant SDK's playback controller module: the playback commands whose
// events InternalApi.sendCommandIssuedEvent sends.
package com.baidu.duer.dcs.devicemodule.playbackcontroller;

public final class PlaybackControllerDeviceModule {
    private PlaybackControllerDeviceModule() {}

    public enum CommandIssued {
        CommandIssuedPlay,
        CommandIssuedPause,
        CommandIssuedNext,
        CommandIssuedPrevious
    }
}
