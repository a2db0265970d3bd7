// Stand-in for the voice-assistant SDK's form module: the events of the player's on-screen buttons,
// each with the token of what the player shows.
package com.baidu.duer.dcs.devicemodule.form;

import com.baidu.duer.dcs.util.message.Event;

public final class Form {
    private Form() {}

    public static Event nextButtonClicked(String token) {
        return new Event("nextButtonClicked", token);
    }

    public static Event previousButtonClicked(String token) {
        return new Event("previousButtonClicked", token);
    }

    public static Event playPauseButtonClicked(String token) {
        return new Event("playPauseButtonClicked", token);
    }
}
