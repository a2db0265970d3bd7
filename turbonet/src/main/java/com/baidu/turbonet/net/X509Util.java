package com.baidu.turbonet.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.X509TrustManager;

import org.chromium.base.annotations.CalledByNative;
import org.chromium.base.annotations.JNINamespace;

/**
 * Holds the trust manager and hostname verifier that the native stack uses for HTTPS; null means
 * the platform's own.
 */
@JNINamespace("net")
public class X509Util {
    private static volatile X509TrustManager sCustomTrustManager;
    private static volatile HostnameVerifier sHostnameVerifier;

    public static void setCustomTrustManager(X509TrustManager trustManager) {
        sCustomTrustManager = trustManager;
    }

    public static void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        sHostnameVerifier = hostnameVerifier;
    }

    @CalledByNative
    static X509TrustManager getCustomTrustManager() {
        return sCustomTrustManager;
    }

    @CalledByNative
    static HostnameVerifier getHostnameVerifier() {
        return sHostnameVerifier;
    }
}
