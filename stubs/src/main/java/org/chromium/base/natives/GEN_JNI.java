// Stand-in for the engine's native network library, which cannot be had here. Each static
// method is one native entry point that a *Jni class of the engine calls; the objects it hands
// out are kept behind long handles (NativeObjects), and it calls the engine's @CalledByNative
// methods back by reflection, as native code does through JNI. HTTP and WebSocket work goes to
// OkHttp and DNS to java.net.InetAddress (never java.net.URL, whose handlers the engine's
// URLConnection interceptor replaces). The tuning calls are kept and written to the NetLog.
package org.chromium.base.natives;

import java.io.File;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles given out here are keys in the NativeObjects table, not addresses of native objects as
 * in the real library; each create call puts an object there and its destroy call removes it, so
 * every other call on a handle must come between the two.
 */
public final class GEN_JNI {
    /**
     * Fixed at false here, whereas Chromium's generated GEN_JNI keeps TESTING_ENABLED and
     * REQUIRE_MOCK as plain statics that tests switch on, so tests cannot turn mocking on through
     * these fields.
     */
    public static final boolean TESTING_ENABLED = false;
    public static final boolean REQUIRE_MOCK = false;

    private static volatile int sMinLogLevel;
    private static long sLibraryHandle;

    private GEN_JNI() {}

    /** Handle of this library for a null path, else of the library file at soPath, or 0. */
    public static synchronized long com_baidu_turbonet_net_impl_CronetLibraryLoader_getTurboNetHandler(String soPath) {
        // A null path gets the same shared handle after the first call; any other path gets a new
        // handle per call if it names a readable file, else 0, and the file is only checked and
        // stored, never loaded.
        if (soPath == null) {
            if (sLibraryHandle == 0) sLibraryHandle = NativeObjects.put(GEN_JNI.class);
            return sLibraryHandle;
        }
        File library = new File(soPath);
        return library.isFile() && library.canRead() ? NativeObjects.put(library) : 0;
    }

    // CronetUrlRequestContext entry points.

    public static long com_baidu_turbonet_net_impl_CronetUrlRequestContext_createRequestContextConfig(String userAgent, String storagePath, boolean quicEnabled, String quicUserAgentId, boolean http2Enabled, boolean brotliEnabled, boolean disableCache, int httpCacheMode, long httpCacheMaxSize, String experimentalOptions, long mockCertVerifier, boolean enableNetworkQualityEstimator, boolean bypassPublicKeyPinningForLocalTrustAnchors, int networkThreadPriority) {
        // Only the user agent and the QUIC and HTTP/2 switches are kept; the storage path, cache,
        // Brotli, certificate verifier, quality estimator, pinning bypass and thread priority
        // arguments are ignored here, though the native library configures itself from them.
        NativeContext.Config config = new NativeContext.Config();
        config.userAgent = userAgent;
        config.quicEnabled = quicEnabled;
        config.http2Enabled = http2Enabled;
        return NativeObjects.put(config);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_applyBaiduConfiguration(long urlRequestContextConfig, String jsonConfig) {
        NativeContext.Config config = NativeObjects.get(urlRequestContextConfig);
        config.baiduConfiguration = jsonConfig;
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_applyBaiduConfigDictionary(long urlRequestContextConfig, String jsonConfig) {
        NativeContext.Config config = NativeObjects.get(urlRequestContextConfig);
        try {
            config.dict = new JSONObject(jsonConfig);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad config dictionary: " + jsonConfig, e);
        }
    }

    public static long com_baidu_turbonet_net_impl_CronetUrlRequestContext_createRequestContextAdapter(long urlRequestContextConfig) {
        NativeContext.Config config = NativeObjects.remove(urlRequestContextConfig);
        return config == null ? 0 : NativeObjects.put(new NativeContext(config));
    }

    public static int com_baidu_turbonet_net_impl_CronetUrlRequestContext_setMinLogLevel(int loggingLevel) {
        int previous = sMinLogLevel;
        sMinLogLevel = loggingLevel;
        return previous;
    }

    public static byte[] com_baidu_turbonet_net_impl_CronetUrlRequestContext_getHistogramDeltas() {
        return NativeContext.takeHistogramDeltas();
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_destroy(long jUrlRequestContextAdapter, Object caller) {
        NativeContext context = NativeObjects.remove(jUrlRequestContextAdapter);
        context.destroy();
    }

    public static boolean com_baidu_turbonet_net_impl_CronetUrlRequestContext_startNetLogToFile(long jUrlRequestContextAdapter, Object caller, String fileName, boolean logAll) {
        // logAll is ignored, so the same events are logged whatever the caller asks for, and the
        // size limit passed on is fixed at 0.
        return NativeContext.of(jUrlRequestContextAdapter).startNetLog(new File(fileName), 0);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_startNetLogToDisk(long jUrlRequestContextAdapter, Object caller, String dirPath, boolean logAll, int maxSize) {
        // logAll is ignored here too, and the file inside dirPath is always named netlog.json.
        NativeContext.of(jUrlRequestContextAdapter).startNetLog(new File(dirPath, "netlog.json"), maxSize);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_stopNetLog(long jUrlRequestContextAdapter, Object caller) {
        NativeContext context = NativeContext.of(jUrlRequestContextAdapter);
        context.stopNetLog();
        context.networkThread.execute(() -> NativeObjects.call(caller, "stopNetLogCompleted"));
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_enableSpdyPingByHost(long jUrlRequestContextAdapter, Object caller, String host, int interval, int timeout) {
        NativeContext.of(jUrlRequestContextAdapter).keep("enableSpdyPingByHost", host, interval, timeout);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_disableSpdyPingByHost(long jUrlRequestContextAdapter, Object caller, String host) {
        NativeContext.of(jUrlRequestContextAdapter).keep("disableSpdyPingByHost", host);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_uploadNetLog(long jUrlRequestContextAdapter, Object caller, String logPath) {
        NativeContext.of(jUrlRequestContextAdapter).keep("uploadNetLog", logPath);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_uploadNativeRequestLog(long jUrlRequestContextAdapter, Object caller, String url, String method, int errorCode, int statusCode, long beginTimeMs, long endTimeMs, long byteCount, long hopCount) {
        NativeContext.of(jUrlRequestContextAdapter).keep("uploadNativeRequestLog", url, method, errorCode, statusCode, beginTimeMs, endTimeMs, byteCount, hopCount);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_preconnectURL(long jUrlRequestContextAdapter, Object caller, String url, int count, boolean forceQuic) {
        NativeContext context = NativeContext.of(jUrlRequestContextAdapter);
        context.keep("preconnectURL", url, count, forceQuic);
        context.preconnect(url, count);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_detectQuicConnectStatusByPreconnect(long jUrlRequestContextAdapter, Object caller) {
        NativeContext context = NativeContext.of(jUrlRequestContextAdapter);
        context.keep("detectQuicConnectStatusByPreconnect");
        context.reportQuicUnreachable();
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_forceDisableQuic(long jUrlRequestContextAdapter, Object caller, boolean forceDisableQuic) {
        NativeContext.of(jUrlRequestContextAdapter).keep("forceDisableQuic", forceDisableQuic);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_setAltQuicInterceptor(long jUrlRequestContextAdapter, Object caller, boolean enable) {
        NativeContext.of(jUrlRequestContextAdapter).keep("setAltQuicInterceptor", enable);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_setAltQuicInterceptorWhitelist(long jUrlRequestContextAdapter, Object caller, String hosts) {
        NativeContext.of(jUrlRequestContextAdapter).keep("setAltQuicInterceptorWhitelist", hosts);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_enableCustomProxy(long jUrlRequestContextAdapter, Object caller, boolean enable) {
        NativeContext.of(jUrlRequestContextAdapter).keep("enableCustomProxy", enable);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_setDualStackBdnsCachePolicy(long jUrlRequestContextAdapter, Object caller, int dualStackPolicy) {
        NativeContext.of(jUrlRequestContextAdapter).keep("setDualStackBdnsCachePolicy", dualStackPolicy);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_setDualStackBdnsServerIpPolicy(long jUrlRequestContextAdapter, Object caller, int dualStackPolicy) {
        NativeContext.of(jUrlRequestContextAdapter).keep("setDualStackBdnsServerIpPolicy", dualStackPolicy);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_setBdnsRequestTimeout(long jUrlRequestContextAdapter, Object caller, int timeout) {
        NativeContext.of(jUrlRequestContextAdapter).keep("setBdnsRequestTimeout", timeout);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_setBdnsConnectTimeout(long jUrlRequestContextAdapter, Object caller, int connectTimeout) {
        NativeContext.of(jUrlRequestContextAdapter).keep("setBdnsConnectTimeout", connectTimeout);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_initRequestContextOnInitThread(long jUrlRequestContextAdapter, Object caller) {
        NativeContext.of(jUrlRequestContextAdapter).init(caller);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_enableDataTrafficMonitor(long jUrlRequestContextAdapter, Object caller) {
        NativeContext.of(jUrlRequestContextAdapter).enableTrafficMonitor();
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_provideDataTrafficObservations(long jUrlRequestContextAdapter, Object caller, boolean enabled) {
        NativeContext.of(jUrlRequestContextAdapter).provideTrafficObservations(enabled);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_setDataTrafficThreshold(long jUrlRequestContextAdapter, Object caller, int type, int minutes, int threshold) {
        NativeContext context = NativeContext.of(jUrlRequestContextAdapter);
        context.keep("setDataTrafficThreshold", type, minutes, threshold);
        // Only the threshold reaches the traffic monitor; type and minutes are just recorded.
        context.setTrafficThreshold(threshold);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_provideNetworkQualityObservations(long jUrlRequestContextAdapter, Object caller, boolean enabled) {
        NativeContext.of(jUrlRequestContextAdapter).provideQualityObservations(enabled);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_setRequestRulesByUrl(long jUrlRequestContextAdapter, Object caller, String jsonArrayUrl) {
        NativeContext.of(jUrlRequestContextAdapter).keep("setRequestRulesByUrl", jsonArrayUrl);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_setRequestRulesByHost(long jUrlRequestContextAdapter, Object caller, String jsonObjectHost) {
        NativeContext.of(jUrlRequestContextAdapter).keep("setRequestRulesByHost", jsonObjectHost);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_setFirstPacketTimeoutMs(long jUrlRequestContextAdapter, Object caller, int firstPacketTimeoutMs) {
        NativeContext.of(jUrlRequestContextAdapter).keep("setFirstPacketTimeoutMs", firstPacketTimeoutMs);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_setHandshakeTimeoutMs(long jUrlRequestContextAdapter, Object caller, int handshakeTimeoutMs) {
        NativeContext.of(jUrlRequestContextAdapter).keep("setHandshakeTimeoutMs", handshakeTimeoutMs);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_setReadPacketTimeoutMs(long jUrlRequestContextAdapter, Object caller, int readPacketTimeout) {
        NativeContext.of(jUrlRequestContextAdapter).keep("setReadPacketTimeoutMs", readPacketTimeout);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_setAntiAvalancheConf(long jUrlRequestContextAdapter, Object caller, int conf) {
        NativeContext.of(jUrlRequestContextAdapter).keep("setAntiAvalancheConf", conf);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_setEdgeNodeChannelMode(long jUrlRequestContextAdapter, Object caller, int mode) {
        NativeContext.of(jUrlRequestContextAdapter).keep("setEdgeNodeChannelMode", mode);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_setEdgeNodeHttpDetectIntervalMs(long jUrlRequestContextAdapter, Object caller, int detectInterval) {
        NativeContext.of(jUrlRequestContextAdapter).keep("setEdgeNodeHttpDetectIntervalMs", detectInterval);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_onlyTTFBRequestSwitchToEdgeNode(long jUrlRequestContextAdapter, Object caller, boolean switchEdge) {
        NativeContext.of(jUrlRequestContextAdapter).keep("onlyTTFBRequestSwitchToEdgeNode", switchEdge);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_onBdAppStatusChange(long jUrlRequestContextAdapter, Object caller, int status) {
        NativeContext.of(jUrlRequestContextAdapter).keep("onBdAppStatusChange", status);
    }

    public static String com_baidu_turbonet_net_impl_CronetUrlRequestContext_getTurboNetVersion() {
        return NativeContext.VERSION;
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_resolveHost(long jUrlRequestContextAdapter, Object caller, Object result, String host, boolean cacheOnly) {
        // cacheOnly is ignored, so the lookup runs the same way whether or not the caller asked
        // for cached results only.
        NativeContext.of(jUrlRequestContextAdapter).resolve(result, host);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_enableMulConnect(long jUrlRequestContextAdapter, Object caller, boolean enable) {
        NativeContext.of(jUrlRequestContextAdapter).keep("enableMulConnect", enable);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequestContext_getNetworkQualityStats(long jUrlRequestContextAdapter, Object caller, Object listener) {
        NativeContext.of(jUrlRequestContextAdapter).networkQualityStats(listener);
    }

    // CronetUrlRequest and CronetUploadDataStream entry points.

    public static long com_baidu_turbonet_net_impl_CronetUrlRequest_createRequestAdapter(Object caller, long urlRequestContextAdapter, String url, int priority, boolean disableCache, boolean disableConnectionMigration, boolean trafficStatsTagSet, int trafficStatsTag, boolean trafficStatsUidSet, int trafficStatsUid, int idempotency) {
        // The priority, cache, connection migration, traffic-stats tag and uid, and idempotency
        // arguments are dropped; the request keeps only its context, caller and URL.
        return NativeObjects.put(new NativeUrlRequest(NativeContext.of(urlRequestContextAdapter), caller, url));
    }

    public static boolean com_baidu_turbonet_net_impl_CronetUrlRequest_setHttpMethod(long nativePtr, Object caller, String method) {
        return NativeObjects.<NativeUrlRequest>get(nativePtr).setHttpMethod(method);
    }

    public static boolean com_baidu_turbonet_net_impl_CronetUrlRequest_addRequestHeader(long nativePtr, Object caller, String name, String value) {
        return NativeObjects.<NativeUrlRequest>get(nativePtr).addHeader(name, value);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequest_setRequestOptions(long nativePtr, Object caller, int timeoutMs, int tcpConnectTimeoutMs, int responseHeaderRecvTimeoutMs, int responseBodyReadTimeoutMs, String destinationAddress, String requestTag, boolean autoUngzip) {
        NativeObjects.<NativeUrlRequest>get(nativePtr).setOptions(timeoutMs, tcpConnectTimeoutMs, responseHeaderRecvTimeoutMs, responseBodyReadTimeoutMs, destinationAddress, requestTag, autoUngzip);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequest_start(long nativePtr, Object caller) {
        NativeObjects.<NativeUrlRequest>get(nativePtr).start();
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequest_followDeferredRedirect(long nativePtr, Object caller) {
        NativeObjects.<NativeUrlRequest>get(nativePtr).followRedirect();
    }

    public static boolean com_baidu_turbonet_net_impl_CronetUrlRequest_readData(long nativePtr, Object caller, ByteBuffer byteBuffer, int position, int capacity) {
        // Fixed at true, so a read is always reported as started whatever the buffer, unlike the
        // native call, which can answer false.
        NativeObjects.<NativeUrlRequest>get(nativePtr).read(byteBuffer, position, capacity);
        return true;
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequest_destroy(long nativePtr, Object caller, boolean sendOnCanceled) {
        NativeObjects.<NativeUrlRequest>remove(nativePtr).destroy(sendOnCanceled);
    }

    public static void com_baidu_turbonet_net_impl_CronetUrlRequest_getStatus(long nativePtr, Object caller, Object listener) {
        NativeObjects.call(caller, "onStatus", listener, NativeObjects.<NativeUrlRequest>get(nativePtr).loadState());
    }

    public static int com_baidu_turbonet_net_impl_CronetUrlRequest_synGetStatus(long nativePtr, Object caller) {
        return NativeObjects.<NativeUrlRequest>get(nativePtr).loadState();
    }

    public static long com_baidu_turbonet_net_impl_CronetUploadDataStream_attachUploadDataToRequest(Object caller, long urlRequestAdapter, long length) {
        NativeUrlRequest request = NativeObjects.get(urlRequestAdapter);
        request.mUpload = new NativeUrlRequest.Upload(caller, length, request);
        request.mUpload.mHandle = NativeObjects.put(request.mUpload);
        return request.mUpload.mHandle;
    }

    public static void com_baidu_turbonet_net_impl_CronetUploadDataStream_onReadSucceeded(long nativePtr, Object caller, int bytesRead, boolean finalChunk) {
        NativeObjects.<NativeUrlRequest.Upload>get(nativePtr).answer(bytesRead, finalChunk);
    }

    public static void com_baidu_turbonet_net_impl_CronetUploadDataStream_onRewindSucceeded(long nativePtr, Object caller) {
        NativeObjects.<NativeUrlRequest.Upload>get(nativePtr).answer(0, false);
    }

    // BidirectionalStream entry points.

    public static long com_baidu_turbonet_net_impl_CronetBidirectionalStream_createBidirectionalStream(Object caller, long urlRequestContextAdapter, boolean sendRequestHeadersAutomatically) {
        return NativeObjects.put(new NativeBidirectionalStream(NativeContext.of(urlRequestContextAdapter), caller, sendRequestHeadersAutomatically));
    }

    public static int com_baidu_turbonet_net_impl_CronetBidirectionalStream_start(long nativePtr, Object caller, String url, int priority, String method, String[] headers, boolean endOfStream) {
        // The priority argument is ignored.
        return NativeObjects.<NativeBidirectionalStream>get(nativePtr).start(url, method, headers, endOfStream);
    }

    public static void com_baidu_turbonet_net_impl_CronetBidirectionalStream_sendRequestHeaders(long nativePtr, Object caller) {
        NativeObjects.<NativeBidirectionalStream>get(nativePtr).begin();
    }

    public static boolean com_baidu_turbonet_net_impl_CronetBidirectionalStream_readData(long nativePtr, Object caller, ByteBuffer byteBuffer, int position, int limit) {
        NativeObjects.<NativeBidirectionalStream>get(nativePtr).read(byteBuffer, position, limit);
        // Fixed at true, like readData of requests.
        return true;
    }

    public static boolean com_baidu_turbonet_net_impl_CronetBidirectionalStream_writevData(long nativePtr, Object caller, ByteBuffer[] buffers, int[] positions, int[] limits, boolean endOfStream) {
        NativeObjects.<NativeBidirectionalStream>get(nativePtr).writev(buffers, positions, limits, endOfStream);
        // Fixed at true, so a write is always reported as started.
        return true;
    }

    public static void com_baidu_turbonet_net_impl_CronetBidirectionalStream_destroy(long nativePtr, Object caller, boolean sendOnCanceled) {
        NativeObjects.<NativeBidirectionalStream>remove(nativePtr).destroy(sendOnCanceled);
    }

    // WebSocket entry points.

    public static long com_baidu_turbonet_net_impl_CronetWebSocket_createWebSocketAdapter(Object caller, long urlRequestContextAdapter, String url, String firstPartyForCookies, String headers, String[] subProtocols, int handshakeTimeoutMs) {
        return NativeObjects.put(new NativeWebSocket(NativeContext.of(urlRequestContextAdapter), caller, url, firstPartyForCookies, headers, subProtocols, handshakeTimeoutMs));
    }

    public static void com_baidu_turbonet_net_impl_CronetWebSocket_sendString(long nativePtr, Object caller, String data) {
        NativeObjects.<NativeWebSocket>get(nativePtr).sendString(data);
    }

    public static void com_baidu_turbonet_net_impl_CronetWebSocket_sendByteArray(long nativePtr, Object caller, byte[] data) {
        NativeObjects.<NativeWebSocket>get(nativePtr).sendByteArray(data);
    }

    public static void com_baidu_turbonet_net_impl_CronetWebSocket_close(long nativePtr, Object caller, int code, String reason) {
        NativeObjects.<NativeWebSocket>get(nativePtr).close(code, reason);
    }

    public static void com_baidu_turbonet_net_impl_CronetWebSocket_setReadTimeout(long nativePtr, Object caller, int timeoutMs) {
        NativeObjects.<NativeWebSocket>get(nativePtr).setReadTimeout(timeoutMs);
    }

    public static void com_baidu_turbonet_net_impl_CronetWebSocket_cancelReadTimeout(long nativePtr, Object caller) {
        NativeObjects.<NativeWebSocket>get(nativePtr).setReadTimeout(0);
    }

    public static void com_baidu_turbonet_net_impl_CronetWebSocket_destroy(long nativePtr, Object caller) {
        NativeObjects.<NativeWebSocket>remove(nativePtr).destroy();
    }
}
