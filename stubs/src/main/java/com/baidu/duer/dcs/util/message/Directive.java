// Stand-in for the voice-assistant SDK's directive: what the cloud tells the device to do.
package com.baidu.duer.dcs.util.message;

public final class Directive {
    private final String name;
    private final Object payload;

    public Directive(String name, Object payload) {
        this.name = name;
        this.payload = payload;
    }

    public String getName() {
        return name;
    }

    public Object getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return name + "(" + payload + ")";
    }
}
