// Stand-in for the voice-assistant SDK's error codes of a failed event.
package com.baidu.duer.dcs.util;

public enum DcsErrorCode {
    SDK_RELEASED
}
