// Stand-in for the voice-assistant SDK's helpers: telling a fast double click.
package com.baidu.duer.dcs.util.util;

import android.os.SystemClock;

public final class CommonUtil {
    private static final long DOUBLE_CLICK_MILLIS = 500;
    private static long lastClickTime = -DOUBLE_CLICK_MILLIS;

    private CommonUtil() {}

    /** True when this click comes less than 500 ms after the previous one. */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = now - lastClickTime < DOUBLE_CLICK_MILLIS;
        lastClickTime = now;
        return fast;
    }

    /** For tests, whose clock starts anew: forgets the previous click. */
    public static synchronized void resetFastDoubleClick() {
        lastClickTime = -DOUBLE_CLICK_MILLIS;
    }
}
