/*
 * Builds a user agent string from the app's package name and version, the Android release, the
 * default locale, the device model and build id, and the engine version.
 */
package com.baidu.turbonet.net.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

/**
 * Builds the default user agent from the app and the device.
 */
public final class UserAgent {
    private UserAgent() {}

    /** For example "com.example.app/1.0 (Linux; U; Android 15; en-us; Pixel Build/AP3A) TurboNet/1.6.0.0". */
    public static String from(Context context) {
        String versionName = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A null versionName leaves the version empty, giving "pkg/ (Linux; ...".
            if (info.versionName != null) {
                versionName = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot look up its own info is treated as a broken state, not as an
            // input error.
            throw new IllegalStateException("Cannot determine package version", e);
        }
        Locale locale = Locale.getDefault();
        return context.getPackageName() + "/" + versionName
                + " (Linux; U; Android " + Build.VERSION.RELEASE + "; "
                + locale.getLanguage().toLowerCase(Locale.US) + "-"
                + locale.getCountry().toLowerCase(Locale.US) + "; " + Build.MODEL
                + " Build/" + Build.ID + ") TurboNet/" + ImplVersion.getTurbonetVersion();
    }
}
