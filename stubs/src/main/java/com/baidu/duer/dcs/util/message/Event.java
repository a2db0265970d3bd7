// Stand-in for the voice-assistant SDK's event: what the device tells the cloud.
package com.baidu.duer.dcs.util.message;

public final class Event {
    private final String name;
    private final String payload;

    public Event(String name, String payload) {
        this.name = name;
        this.payload = payload;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + "(" + payload + ")";
    }
}
