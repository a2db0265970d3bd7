/*
 * Supplies the library version string, either alone or followed by an at sign and the LAST_CHANGE
 * value.
 */
package com.baidu.turbonet.net.impl;

/**
 * Version of this library.
 */
public class ImplVersion {
    private static final String TURBONET_VERSION = "1.6.0.0";
    private static final String LAST_CHANGE = "aaf9366";

    public static String getTurbonetVersion() {
        return TURBONET_VERSION;
    }

    public static String getTurbonetVersionWithLastChange() {
        return TURBONET_VERSION + "@" + LAST_CHANGE;
    }
}
