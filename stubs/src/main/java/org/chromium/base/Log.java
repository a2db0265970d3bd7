// Stand-in for the native library's base logging class: forwards to android.util.Log.
package org.chromium.base;

/**
 * Forwards straight to android.util.Log; unlike Chromium's Log, no overload takes format
 * arguments.
 */
public final class Log {
    private Log() {}

    public static boolean isLoggable(String tag, int level) {
        return android.util.Log.isLoggable(tag, level);
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable tr) {
        android.util.Log.e(tag, message, tr);
    }
}
