// Stand-in for the payload of the voice-assistant SDK's HandleAsrResult directive: the text
// recognized so far and whether it is a partial result ("PARTIAL") or the last one ("FINAL").
package com.baidu.duer.dcs.util.devicemodule.asr.message;

public final class HandleAsrResultPayload {
    private final String content;
    private final String type;

    public HandleAsrResultPayload(String content, String type) {
        this.content = content;
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + " " + content;
    }
}
