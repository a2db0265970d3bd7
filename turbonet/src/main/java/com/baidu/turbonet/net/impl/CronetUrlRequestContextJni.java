/*
 * Forwards each call of the CronetUrlRequestContext.Natives interface, unchanged, to the matching
 * static entry point on GEN_JNI, and hands back whatever that entry point returns. Callers get an
 * implementation through get(). When testing is enabled, get() returns the instance installed
 * through TEST_HOOKS, so a test must install its mock before calling get(). Otherwise get() checks
 * that the native library is loaded and creates a new forwarder. Data moves in stages:
 * createRequestContextConfig yields a long config handle, which the apply methods and
 * createRequestContextAdapter take. That call yields the adapter handle, which most of the
 * remaining methods take as their first argument, together with the calling context.
 */
package com.baidu.turbonet.net.impl;

import com.baidu.turbonet.net.NetworkQualityListener;

import org.chromium.base.JniStaticTestMocker;
import org.chromium.base.NativeLibraryLoadedStatus;
import org.chromium.base.annotations.CheckDiscard;
import org.chromium.base.natives.GEN_JNI;

/**
 * The class has no instance fields, so every instance behaves the same, and get() allocating a new
 * one per call changes nothing but the object identity.
 */
@CheckDiscard("crbug.com/993421")
final class CronetUrlRequestContextJni implements CronetUrlRequestContext.Natives {
    /**
     * Shared by every caller of get() in the process. It stays null until TEST_HOOKS sets it, and
     * while it is null get() does not use a mock. Nothing in this class resets it, so a mock stays
     * in effect until a test replaces it.
     */
    private static CronetUrlRequestContext.Natives testInstance;
    /**
     * Only entry point for installing a mock, and only usable when GEN_JNI.TESTING_ENABLED is
     * true.
     */
    public static final JniStaticTestMocker<CronetUrlRequestContext.Natives> TEST_HOOKS = new JniStaticTestMocker<CronetUrlRequestContext.Natives>() {
        public void setInstanceForTesting(CronetUrlRequestContext.Natives instance) {
            // Failing here keeps a mock from silently replacing the native implementation in a
            // build where testing is off, where get() would never consult it.
            if (!GEN_JNI.TESTING_ENABLED) {
                throw new RuntimeException("Tried to set a JNI mock when mocks aren't enabled!");
            }
            // Overwrites any earlier mock. Passing null removes it, so the next get() falls back
            // to the native path, or throws if GEN_JNI.REQUIRE_MOCK is set.
            testInstance = instance;
        }
    };

    /**
     * All fourteen arguments are passed by position, and several neighbours share a type (the
     * booleans, the strings, the two longs). Swapping two of them would still compile but would
     * send the wrong settings across, so this order must match the native signature exactly. The
     * returned long is the config handle later given to applyBaiduConfiguration,
     * applyBaiduConfigDictionary and createRequestContextAdapter.
     */
    public long createRequestContextConfig(String userAgent, String storagePath, boolean quicEnabled, String quicUserAgentId, boolean http2Enabled, boolean brotliEnabled, boolean disableCache, int httpCacheMode, long httpCacheMaxSize, String experimentalOptions, long mockCertVerifier, boolean enableNetworkQualityEstimator, boolean bypassPublicKeyPinningForLocalTrustAnchors, int networkThreadPriority) {
        return GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_createRequestContextConfig(userAgent, storagePath, quicEnabled, quicUserAgentId, http2Enabled, brotliEnabled, disableCache, httpCacheMode, httpCacheMaxSize, experimentalOptions, mockCertVerifier, enableNetworkQualityEstimator, bypassPublicKeyPinningForLocalTrustAnchors, networkThreadPriority);
    }

    /**
     * Takes the handle returned by createRequestContextConfig together with a JSON string, and
     * returns nothing, so any parsing result is not visible on the Java side.
     */
    public void applyBaiduConfiguration(long urlRequestContextConfig, String jsonConfig) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_applyBaiduConfiguration(urlRequestContextConfig, jsonConfig);
    }

    /**
     * Same shape as applyBaiduConfiguration: a config handle plus a JSON string, with no result
     * returned to Java.
     */
    public void applyBaiduConfigDictionary(long urlRequestContextConfig, String jsonConfig) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_applyBaiduConfigDictionary(urlRequestContextConfig, jsonConfig);
    }

    /**
     * Turns a config handle into an adapter handle. That returned long is what the later methods
     * receive as jUrlRequestContextAdapter.
     */
    public long createRequestContextAdapter(long urlRequestContextConfig) {
        return GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_createRequestContextAdapter(urlRequestContextConfig);
    }

    /**
     * Takes and returns a plain int, relayed unchanged from native code.
     */
    public int setMinLogLevel(int loggingLevel) {
        return GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_setMinLogLevel(loggingLevel);
    }

    /**
     * Takes no handle, so it does not depend on any particular request context; the byte array
     * comes straight from native code.
     */
    public byte[] getHistogramDeltas() {
        return GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_getHistogramDeltas();
    }

    /**
     * Takes both the adapter handle and the Java context object. The handle and caller are passed
     * through untouched, so the caller decides when to stop using them afterwards.
     */
    public void destroy(long jUrlRequestContextAdapter, CronetUrlRequestContext caller) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_destroy(jUrlRequestContextAdapter, caller);
    }

    /**
     * Only the file variant reports a boolean result; startNetLogToDisk and stopNetLog return
     * nothing.
     */
    public boolean startNetLogToFile(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, String fileName, boolean logAll) {
        return GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_startNetLogToFile(jUrlRequestContextAdapter, caller, fileName, logAll);
    }

    /**
     * maxSize is an int passed through as given; no range check happens on this side.
     */
    public void startNetLogToDisk(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, String dirPath, boolean logAll, int maxSize) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_startNetLogToDisk(jUrlRequestContextAdapter, caller, dirPath, logAll, maxSize);
    }

    public void stopNetLog(long jUrlRequestContextAdapter, CronetUrlRequestContext caller) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_stopNetLog(jUrlRequestContextAdapter, caller);
    }

    /**
     * interval and timeout are plain ints forwarded unchanged; their unit is not fixed by this
     * class.
     */
    public void enableSpdyPingByHost(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, String host, int interval, int timeout) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_enableSpdyPingByHost(jUrlRequestContextAdapter, caller, host, interval, timeout);
    }

    public void disableSpdyPingByHost(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, String host) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_disableSpdyPingByHost(jUrlRequestContextAdapter, caller, host);
    }

    public void uploadNetLog(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, String logPath) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_uploadNetLog(jUrlRequestContextAdapter, caller, logPath);
    }

    /**
     * Ten positional arguments, including four longs in a row (begin time, end time, byte count,
     * hop count). A swap among those would still compile, so the order must match the native side.
     */
    public void uploadNativeRequestLog(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, String url, String method, int errorCode, int statusCode, long beginTimeMs, long endTimeMs, long byteCount, long hopCount) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_uploadNativeRequestLog(jUrlRequestContextAdapter, caller, url, method, errorCode, statusCode, beginTimeMs, endTimeMs, byteCount, hopCount);
    }

    /**
     * count and forceQuic are forwarded as given, with no validation here.
     */
    public void preconnectURL(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, String url, int count, boolean forceQuic) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_preconnectURL(jUrlRequestContextAdapter, caller, url, count, forceQuic);
    }

    public void detectQuicConnectStatusByPreconnect(long jUrlRequestContextAdapter, CronetUrlRequestContext caller) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_detectQuicConnectStatusByPreconnect(jUrlRequestContextAdapter, caller);
    }

    public void forceDisableQuic(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, boolean forceDisableQuic) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_forceDisableQuic(jUrlRequestContextAdapter, caller, forceDisableQuic);
    }

    public void setAltQuicInterceptor(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, boolean enable) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_setAltQuicInterceptor(jUrlRequestContextAdapter, caller, enable);
    }

    /**
     * hosts is a single string, forwarded as one value rather than split on the Java side.
     */
    public void setAltQuicInterceptorWhitelist(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, String hosts) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_setAltQuicInterceptorWhitelist(jUrlRequestContextAdapter, caller, hosts);
    }

    public void enableCustomProxy(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, boolean enable) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_enableCustomProxy(jUrlRequestContextAdapter, caller, enable);
    }

    /**
     * The cache policy and the server IP policy setters share the same int parameter type, so
     * callers must pick the right method rather than rely on the type.
     */
    public void setDualStackBdnsCachePolicy(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, int dualStackPolicy) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_setDualStackBdnsCachePolicy(jUrlRequestContextAdapter, caller, dualStackPolicy);
    }

    public void setDualStackBdnsServerIpPolicy(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, int dualStackPolicy) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_setDualStackBdnsServerIpPolicy(jUrlRequestContextAdapter, caller, dualStackPolicy);
    }

    public void setBdnsRequestTimeout(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, int timeout) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_setBdnsRequestTimeout(jUrlRequestContextAdapter, caller, timeout);
    }

    public void setBdnsConnectTimeout(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, int connectTimeout) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_setBdnsConnectTimeout(jUrlRequestContextAdapter, caller, connectTimeout);
    }

    /**
     * Like every adapter-level call here, it forwards the adapter handle from
     * createRequestContextAdapter along with caller.
     */
    public void initRequestContextOnInitThread(long jUrlRequestContextAdapter, CronetUrlRequestContext caller) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_initRequestContextOnInitThread(jUrlRequestContextAdapter, caller);
    }

    public void enableDataTrafficMonitor(long jUrlRequestContextAdapter, CronetUrlRequestContext caller) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_enableDataTrafficMonitor(jUrlRequestContextAdapter, caller);
    }

    public void provideDataTrafficObservations(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, boolean enabled) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_provideDataTrafficObservations(jUrlRequestContextAdapter, caller, enabled);
    }

    /**
     * type, minutes and threshold are three ints in a row, forwarded by position.
     */
    public void setDataTrafficThreshold(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, int type, int minutes, int threshold) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_setDataTrafficThreshold(jUrlRequestContextAdapter, caller, type, minutes, threshold);
    }

    public void provideNetworkQualityObservations(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, boolean enabled) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_provideNetworkQualityObservations(jUrlRequestContextAdapter, caller, enabled);
    }

    /**
     * Takes a JSON array string of URLs; setRequestRulesByHost takes a JSON object string instead.
     */
    public void setRequestRulesByUrl(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, String jsonArrayUrl) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_setRequestRulesByUrl(jUrlRequestContextAdapter, caller, jsonArrayUrl);
    }

    public void setRequestRulesByHost(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, String jsonObjectHost) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_setRequestRulesByHost(jUrlRequestContextAdapter, caller, jsonObjectHost);
    }

    /**
     * The three timeout setters that follow all take an int; the parameter names of the first two
     * carry Ms, while setReadPacketTimeoutMs's own parameter does not.
     */
    public void setFirstPacketTimeoutMs(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, int firstPacketTimeoutMs) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_setFirstPacketTimeoutMs(jUrlRequestContextAdapter, caller, firstPacketTimeoutMs);
    }

    public void setHandshakeTimeoutMs(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, int handshakeTimeoutMs) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_setHandshakeTimeoutMs(jUrlRequestContextAdapter, caller, handshakeTimeoutMs);
    }

    public void setReadPacketTimeoutMs(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, int readPacketTimeout) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_setReadPacketTimeoutMs(jUrlRequestContextAdapter, caller, readPacketTimeout);
    }

    public void setAntiAvalancheConf(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, int conf) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_setAntiAvalancheConf(jUrlRequestContextAdapter, caller, conf);
    }

    public void setEdgeNodeChannelMode(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, int mode) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_setEdgeNodeChannelMode(jUrlRequestContextAdapter, caller, mode);
    }

    public void setEdgeNodeHttpDetectIntervalMs(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, int detectInterval) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_setEdgeNodeHttpDetectIntervalMs(jUrlRequestContextAdapter, caller, detectInterval);
    }

    public void onlyTTFBRequestSwitchToEdgeNode(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, boolean switchEdge) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_onlyTTFBRequestSwitchToEdgeNode(jUrlRequestContextAdapter, caller, switchEdge);
    }

    public void onBdAppStatusChange(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, int status) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_onBdAppStatusChange(jUrlRequestContextAdapter, caller, status);
    }

    /**
     * Static-style call with no handle: the version string comes from native code regardless of
     * context.
     */
    public String getTurboNetVersion() {
        return GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_getTurboNetVersion();
    }

    /**
     * Returns void, so any answer reaches Java only through the result object or other side
     * effects on the native side.
     */
    public void resolveHost(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, CronetUrlRequestContext.ResolveResult result, String host, boolean cacheOnly) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_resolveHost(jUrlRequestContextAdapter, caller, result, host, cacheOnly);
    }

    public void enableMulConnect(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, boolean enable) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_enableMulConnect(jUrlRequestContextAdapter, caller, enable);
    }

    /**
     * Also void; the stats can only come back through the listener that is passed in.
     */
    public void getNetworkQualityStats(long jUrlRequestContextAdapter, CronetUrlRequestContext caller, NetworkQualityListener listener) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_getNetworkQualityStats(jUrlRequestContextAdapter, caller, listener);
    }

    /**
     * Resolution order: an installed mock comes first, then a hard failure if mocks are required,
     * then the real native path. Outside testing, the first two checks are skipped.
     */
    public static CronetUrlRequestContext.Natives get() {
        if (GEN_JNI.TESTING_ENABLED) {
            if (testInstance != null) {
                return testInstance;
            }
            // With REQUIRE_MOCK set, a missing mock is an error rather than a silent fall-through
            // to native code.
            if (GEN_JNI.REQUIRE_MOCK) {
                throw new UnsupportedOperationException("No mock found for the native implementation for com.baidu.turbonet.net.impl.CronetUrlRequestContext.Natives. The current configuration requires all native implementations to have a mock instance.");
            }
        }
        // Runs before the forwarder is created, on every non-mock path, including testing builds
        // that have no mock and do not require one.
        NativeLibraryLoadedStatus.checkLoaded(false);
        // A fresh forwarder each time; since it holds no state, callers may keep it or fetch a new
        // one.
        return new CronetUrlRequestContextJni();
    }
}
