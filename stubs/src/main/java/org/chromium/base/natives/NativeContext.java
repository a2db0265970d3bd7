// Part of the stand-in for the native network library (see GEN_JNI): a request context's config
// and adapter. It keeps the settings it is handed, does HTTP through OkHttp and DNS through
// java.net.InetAddress, writes its NetLog, and computes network quality and data traffic from
// the requests it serves, reporting them to the Java context as native code would. It counts
// finished requests by HTTP status and net error for getHistogramDeltas.
package org.chromium.base.natives;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeContext {
    static final String VERSION = "1.6.0.0-java";
    private static final String FALLBACK_SETTING = "turbonet.native.fallback";
    private static final String X509_UTIL = "com.baidu.turbonet.net.X509Util";

    /** What createRequestContextConfig and the apply calls gather before the adapter exists. */
    static final class Config {
        String userAgent;
        boolean quicEnabled;
        boolean http2Enabled;
        String baiduConfiguration;
        JSONObject dict = new JSONObject();
    }

    final Config config;
    Object caller;
    final Map<String, String> settings = new ConcurrentHashMap<>();
    final ExecutorService networkThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "TurboNetNetwork");
        t.setDaemon(true);
        return t;
    });
    final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "TurboNetWorker");
        t.setDaemon(true);
        return t;
    });
    private final OkHttpClient mClient;
    private final List<Socket> mPreconnected = Collections.synchronizedList(new ArrayList<>());
    /** Tasks posted before init, which run after the network thread's init, as native ones do. */
    private List<Runnable> mWaitingForInit = new ArrayList<>();

    private Writer mNetLog;
    private File mNetLogFile;
    private long mNetLogMaxSize;

    private boolean mProvideQuality;
    private int mHttpRttMs = -1;
    private int mTransportRttMs = -1;
    private int mThroughputKbps = -1;
    private int mEffectiveConnectionType;
    private int mRequestCount;

    private boolean mTrafficMonitor;
    private boolean mProvideTraffic;
    private long mTrafficBytes;
    private long mTrafficStartMs = System.currentTimeMillis();
    private long mTrafficThresholdBytes;

    /** Finished requests by HTTP status and by net error since the last take, process-wide. */
    private static final Map<String, Map<String, Integer>> sHistogramDeltas = new TreeMap<>();

    NativeContext(Config config) {
        this.config = config;
        mClient = new OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .protocols(config.http2Enabled
                        ? Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1)
                        : Collections.singletonList(Protocol.HTTP_1_1))
                .build();
    }

    static NativeContext of(long adapter) {
        return NativeObjects.get(adapter);
    }

    void init(Object javaContext) {
        caller = javaContext;
        networkThread.execute(() -> {
            NativeObjects.call(caller, "initNetworkThread", Boolean.getBoolean(FALLBACK_SETTING));
            if (config.quicEnabled) {
                NativeObjects.call(caller, "updateQUICConnectStatus", 2);
            }
        });
        synchronized (this) {
            for (Runnable r : mWaitingForInit) {
                networkThread.execute(r);
            }
            mWaitingForInit = null;
        }
    }

    /** This library speaks no QUIC, so any probe finds it unreachable (status 2). */
    void reportQuicUnreachable() {
        post(() -> NativeObjects.call(caller, "updateQUICConnectStatus", 2));
    }

    /** Runs r on the network thread once init has; after destroy() nothing more is called back. */
    void post(Runnable r) {
        synchronized (this) {
            if (mWaitingForInit != null) {
                mWaitingForInit.add(r);
                return;
            }
        }
        try {
            networkThread.execute(r);
        } catch (RejectedExecutionException e) {
            // Destroyed: the Java side expects no more callbacks.
        }
    }

    void destroy() {
        stopNetLog();
        synchronized (mPreconnected) {
            for (Socket s : mPreconnected) {
                closeQuietly(s);
            }
            mPreconnected.clear();
        }
        workers.shutdownNow();
        networkThread.shutdown();
        mClient.connectionPool().evictAll();
    }

    /** Keeps a tuning call's values and logs them. */
    void keep(String name, Object... values) {
        StringBuilder joined = new StringBuilder();
        for (Object v : values) {
            joined.append(joined.length() == 0 ? "" : ",").append(v);
        }
        settings.put(name, joined.toString());
        log(name, "values", joined.toString());
    }

    int intSetting(String name) {
        String v = settings.get(name);
        return v == null ? 0 : Integer.parseInt(v);
    }

    /** A client for one request: its timeouts, the engine's HTTPS trust and an address override. */
    OkHttpClient client(int callTimeoutMs, int connectTimeoutMs, int readTimeoutMs,
            String destinationAddress, EventListener listener) {
        OkHttpClient.Builder b = mClient.newBuilder().eventListener(listener);
        if (callTimeoutMs <= 0) {
            callTimeoutMs = config.dict.optJSONObject("misc") == null ? 0
                    : config.dict.optJSONObject("misc").optInt("request_timeout") * 1000;
        }
        b.callTimeout(callTimeoutMs, TimeUnit.MILLISECONDS);
        connectTimeoutMs = connectTimeoutMs > 0 ? connectTimeoutMs : intSetting("setHandshakeTimeoutMs");
        if (connectTimeoutMs > 0) b.connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS);
        readTimeoutMs = readTimeoutMs > 0 ? readTimeoutMs
                : Math.max(intSetting("setFirstPacketTimeoutMs"), intSetting("setReadPacketTimeoutMs"));
        if (readTimeoutMs > 0) b.readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS);
        if (destinationAddress != null && !destinationAddress.isEmpty()) {
            b.dns(host -> Collections.singletonList(InetAddress.getByName(destinationAddress)));
        }
        try {
            Class<?> x509 = Class.forName(X509_UTIL);
            X509TrustManager tm = (X509TrustManager) NativeObjects.call(x509, "getCustomTrustManager");
            HostnameVerifier verifier = (HostnameVerifier) NativeObjects.call(x509, "getHostnameVerifier");
            if (tm != null) {
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, new TrustManager[] {tm}, null);
                b.sslSocketFactory(ssl.getSocketFactory(), tm);
            }
            if (verifier != null) b.hostnameVerifier(verifier);
        } catch (ClassNotFoundException e) {
            // No Java side trust settings: the platform's own apply.
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return b.build();
    }

    /** Opens count connections to the URL's host and keeps them for later use. */
    void preconnect(String url, int count) {
        workers.execute(() -> {
            URI uri = URI.create(url);
            int port = uri.getPort() != -1 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80;
            for (int i = 0; i < Math.max(1, count); i++) {
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(uri.getHost(), port), 10000);
                    mPreconnected.add(socket);
                    log("preconnect", "url", url, "socket", String.valueOf(socket.getLocalPort()));
                } catch (IOException e) {
                    closeQuietly(socket);
                    log("preconnect_failed", "url", url, "error", e.toString());
                }
            }
        });
    }

    void resolve(Object result, String host) {
        post(() -> {
            StringBuilder out = new StringBuilder();
            try {
                for (InetAddress a : InetAddress.getAllByName(host)) {
                    out.append(out.length() == 0 ? "" : ",").append(a.getHostAddress());
                }
            } catch (IOException e) {
                log("resolve_failed", "host", host, "error", e.toString());
            }
            log("resolve", "host", host, "result", out.toString());
            NativeObjects.call(caller, "onResolveComplete", result, out.toString());
        });
    }

    // NetLog.

    synchronized boolean startNetLog(File file, long maxSize) {
        try {
            Writer w = new FileWriter(file, false);
            stopNetLog();
            mNetLog = w;
            mNetLogFile = file;
            mNetLogMaxSize = maxSize;
            log("netlog_started", "file", file.getPath());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    synchronized void stopNetLog() {
        if (mNetLog != null) {
            try {
                mNetLog.close();
            } catch (IOException e) {
                // The log is given up either way.
            }
            mNetLog = null;
        }
    }

    /** Writes one event, with name/value pairs, as a JSON line while the NetLog is on. */
    synchronized void log(String type, String... params) {
        if (mNetLog == null) return;
        if (mNetLogMaxSize > 0 && mNetLogFile.length() >= mNetLogMaxSize) return;
        try {
            JSONObject p = new JSONObject();
            for (int i = 0; i + 1 < params.length; i += 2) {
                p.put(params[i], params[i + 1]);
            }
            JSONObject event = new JSONObject();
            event.put("time", System.currentTimeMillis());
            event.put("type", type);
            event.put("params", p);
            mNetLog.write(event.toString());
            mNetLog.write('\n');
            mNetLog.flush();
        } catch (IOException | JSONException e) {
            // A NetLog write failure does not fail the work it describes.
        }
    }

    // Network quality and data traffic, computed from finished requests.

    boolean estimatorEnabled() {
        JSONObject nq = config.dict.optJSONObject("nq");
        return nq != null && nq.optBoolean("network_quality_enabled");
    }

    synchronized void provideQualityObservations(boolean provide) {
        mProvideQuality = provide;
    }

    synchronized void enableTrafficMonitor() {
        mTrafficMonitor = true;
    }

    synchronized void provideTrafficObservations(boolean provide) {
        mProvideTraffic = provide;
    }

    synchronized void setTrafficThreshold(int thresholdBytes) {
        mTrafficThresholdBytes = thresholdBytes;
    }

    /** Counts a finished request: sample is its HTTP status, or its net error when it has none. */
    static void countFinished(int sample) {
        synchronized (sHistogramDeltas) {
            sHistogramDeltas.computeIfAbsent(sample > 0 ? "Net.HttpResponseCode" : "Net.ErrorCodes",
                    name -> new TreeMap<>()).merge(String.valueOf(sample), 1, Integer::sum);
        }
    }

    /** The counts since the previous call as UTF-8 JSON, or nothing when there are none. */
    static byte[] takeHistogramDeltas() {
        synchronized (sHistogramDeltas) {
            if (sHistogramDeltas.isEmpty()) return new byte[0];
            byte[] deltas =
                    new JSONObject(sHistogramDeltas).toString().getBytes(StandardCharsets.UTF_8);
            sHistogramDeltas.clear();
            return deltas;
        }
    }

    /**
     * Takes a finished request's measurements: its HTTP status or net error, its connect time
     * (-1 on a reused connection), its time to first byte, its body bytes per millisecond of
     * reading, and its bytes on the wire; connected is false when no connection could be made.
     */
    void onRequestFinished(int sample, boolean connected, long connectMs, long ttfbMs,
            long bodyBytes, long bodyMs, long wireBytes) {
        countFinished(sample);
        final List<Runnable> reports = new ArrayList<>();
        synchronized (this) {
            mRequestCount++;
            if (estimatorEnabled() && connected && ttfbMs >= 0) {
                mHttpRttMs = (int) ttfbMs;
                if (connectMs >= 0) mTransportRttMs = (int) connectMs;
                if (bodyBytes > 0) mThroughputKbps = (int) (bodyBytes * 8 / Math.max(1, bodyMs));
                int ect = mHttpRttMs > 2010 ? 2 : mHttpRttMs > 1420 ? 3 : mHttpRttMs > 272 ? 4 : 5;
                final int http = mHttpRttMs, transport = mTransportRttMs, kbps = mThroughputKbps;
                reports.add(() -> NativeObjects.call(
                        caller, "onRTTOrThroughputEstimatesComputed", http, transport, kbps));
                if (ect != mEffectiveConnectionType) {
                    mEffectiveConnectionType = ect;
                    reports.add(() -> NativeObjects.call(caller, "onEffectiveConnectionTypeChanged", ect));
                }
            }
            if (mProvideQuality) {
                // 7 connected, 3 bad (first byte after more than a second), 4 offline.
                int index = !connected ? 4 : ttfbMs > 1000 ? 3 : 7;
                reports.add(() -> NativeObjects.call(caller, "onNetworkQualityObservation", index));
            }
            if (mTrafficMonitor && mProvideTraffic) {
                mTrafficBytes += wireBytes;
                if (mTrafficBytes > 0 && mTrafficBytes >= mTrafficThresholdBytes) {
                    final int bytes = (int) mTrafficBytes;
                    final int seconds = (int) ((System.currentTimeMillis() - mTrafficStartMs) / 1000);
                    mTrafficBytes = 0;
                    mTrafficStartMs = System.currentTimeMillis();
                    reports.add(() -> NativeObjects.call(caller, "onDataTrafficObservation", bytes, seconds));
                }
            }
        }
        for (Runnable r : reports) {
            post(r);
        }
    }

    void networkQualityStats(Object listener) {
        String stats;
        synchronized (this) {
            try {
                stats = new JSONObject()
                        .put("http_rtt_ms", mHttpRttMs)
                        .put("transport_rtt_ms", mTransportRttMs)
                        .put("downstream_throughput_kbps", mThroughputKbps)
                        .put("effective_connection_type", mEffectiveConnectionType)
                        .put("request_count", mRequestCount)
                        .toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        post(() -> NativeObjects.call(caller, "onGetNetworkQualityStatsComplete", listener, stats));
    }

    static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // Nothing left to do with it.
        }
    }
}
