// Stand-in for the voice-assistant SDK's configuration, as the app provides it.
package com.baidu.duer.dcs.api.config;

public interface SdkConfigProvider {
    String clientId();

    int pid();

    /** Recognition only: the recognized text is not taken as a request to the assistant. */
    boolean asrOnly();

    boolean longSpeech();
}
