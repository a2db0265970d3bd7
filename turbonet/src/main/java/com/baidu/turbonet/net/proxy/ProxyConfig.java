package com.baidu.turbonet.net.proxy;

/**
 * Which library serves the app's HTTP: the engine (TURBONET) or the platform's own (NATIVE), after
 * the native side reported a fallback. One instance is shared by the engine and the URL stream
 * handlers it creates.
 */
public class ProxyConfig {
    public enum LibType {
        TURBONET,
        NATIVE
    }

    public static final ProxyConfig TURBONET = new ProxyConfig(LibType.TURBONET);

    private volatile LibType mLibType;

    public ProxyConfig(LibType libType) {
        mLibType = libType;
    }

    public LibType libType() {
        return mLibType;
    }

    public void setLibType(LibType libType) {
        mLibType = libType;
    }

    public boolean isUseNativeLib() {
        return mLibType == LibType.NATIVE;
    }
}
