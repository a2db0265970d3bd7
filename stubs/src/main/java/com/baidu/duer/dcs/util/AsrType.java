// Stand-in for the voice-assistant SDK's kind of speech recognition: AUTO ends a voice request by
// itself when the speech ends.
package com.baidu.duer.dcs.util;

public enum AsrType {
    AUTO
}
