/*
 * Tests TurbonetEngine against a local JDK HttpServer with two paths: /hello answers "hello world"
 * at once, while /silent waits three seconds and then replies with no body, so client timeouts
 * fire first. start() issues a GET whose callback reads and discards the body and queues only the
 * outcome, "succeeded", "canceled" or the CronetException; get() waits up to ten seconds for it.
 * Tests that build an engine shut it down themselves, and the builder-level tests for proxy
 * properties and provider ordering need no server.
 */
package com.baidu.turbonet.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Executor mExecutor = Executors.newCachedThreadPool();
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // With its own pool the server runs handlers on worker threads, so a handler sleeping in
        // /silent does not hold up other exchanges.
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/hello", ex -> {
            byte[] body = "hello world".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        mServer.createContext("/silent", ex -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // The client has given up by now.
            }
            // A length of -1 sends the status with no body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    /** Runs a GET to the end; returns "succeeded", "canceled" or the exception. */
    private UrlRequest start(TurbonetEngine engine, String path, LinkedBlockingQueue<Object> end) {
        UrlRequest request = engine.newUrlRequestBuilder(url(path), new UrlRequest.Callback() {
            // Redirects are ignored; neither handler redirects.
            @Override
            public void onRedirectReceived(UrlRequest r, UrlResponseInfo i, String location) {}

            @Override
            public void onResponseStarted(UrlRequest r, UrlResponseInfo i) {
                // The 64-byte buffer starts the read loop; onReadCompleted clears and refills it
                // until the body ends, so only the outcome is kept.
                r.read(ByteBuffer.allocateDirect(64));
            }

            @Override
            public void onReadCompleted(UrlRequest r, UrlResponseInfo i, ByteBuffer b) {
                b.clear();
                r.read(b);
            }

            @Override
            public void onSucceeded(UrlRequest r, UrlResponseInfo i) {
                end.add("succeeded");
            }

            @Override
            public void onFailed(UrlRequest r, UrlResponseInfo i, CronetException e) {
                end.add(e);
            }

            @Override
            public void onCanceled(UrlRequest r, UrlResponseInfo i) {
                end.add("canceled");
            }
        }, mExecutor).build();
        // The request is started before it is returned, so a caller can cancel it while it runs.
        request.start();
        return request;
    }

    private Object get(TurbonetEngine engine, String path) throws InterruptedException {
        LinkedBlockingQueue<Object> end = new LinkedBlockingQueue<>();
        start(engine, path, end);
        // Yields null if no outcome arrives within ten seconds, which makes the caller's assertion
        // fail.
        return end.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void buildVersionAndShutdown() throws Exception {
        // setRequestTimeout(1) is far below the /silent handler's three-second delay, so that
        // request ends with ERROR_TIMED_OUT.
        TurbonetEngine engine = new TurbonetEngine.Builder(mContext).setRequestTimeout(1).build();
        assertTrue(engine.getVersionString().startsWith("TurboNet/1.6.0.0@"));
        assertNotEquals("", engine.getTurboNetVersion());
        // The request timeout set on the builder reaches the native side through the dictionary.
        assertEquals(NetworkException.ERROR_TIMED_OUT,
                ((NetworkException) get(engine, "/silent")).getErrorCode());
        engine.shutdown();
        // A second shutdown is rejected with IllegalStateException.
        try {
            engine.shutdown();
            fail();
        } catch (IllegalStateException expected) {
        }
        // After shutdown these fail in the engine, before the native side is called.
        TurbonetEngine.AppState background = TurbonetEngine.AppState.APP_STATE_BACKGROUND;
        // All three calls go through the same check, so each must fail with the same message.
        for (Runnable call : new Runnable[] {() -> engine.resolveHost("localhost", false, 3000),
                () -> engine.getNetworkQualityStats(null),
                () -> engine.notifyBdAppStatusChange(background)}) {
            assertEquals("Engine is shut down.",
                    assertThrows(IllegalStateException.class, call::run).getMessage());
        }
    }

    @Test
    public void shutdownWaitsForActiveRequests() throws Exception {
        TurbonetEngine engine = new TurbonetEngine.Builder(mContext).build();
        LinkedBlockingQueue<Object> end = new LinkedBlockingQueue<>();
        UrlRequest request = start(engine, "/silent", end);
        try {
            // Shutdown is refused while the /silent request is active and leaves the engine
            // usable: once cancel reports "canceled", the second shutdown goes through.
            engine.shutdown();
            fail();
        } catch (IllegalStateException expected) {
        }
        request.cancel();
        assertEquals("canceled", end.poll(10, TimeUnit.SECONDS));
        engine.shutdown();
    }

    @Test
    public void resolveHostAndLibraryHandles() {
        TurbonetEngine engine = new TurbonetEngine.Builder(mContext).build();
        List<String> addresses = Arrays.asList(engine.resolveHost("localhost", false, 3000).split(","));
        // localhost may resolve to the IPv4 loopback, the IPv6 one or both, so either is accepted.
        assertTrue(addresses.toString(), addresses.contains("127.0.0.1") || addresses.contains("::1"));
        // An invalid host name yields an empty string rather than an exception.
        assertEquals("", engine.resolveHost("-bad.com", false, 3000));
        assertNotEquals(0, engine.getTurboNetHandler());
        // The no-argument handle is nonzero, while an empty or nonexistent library path gives 0.
        assertEquals(0, engine.getTurboNetHandler(""));
        assertEquals(0, engine.getTurboNetHandler("/no/such/libturbonet.so"));
        engine.shutdown();
    }

    @Test
    public void netLogRecordsTheEngineWorkAndTuningCalls() throws Exception {
        File dir = Files.createTempDirectory("netlog").toFile();
        File file = new File(dir, "log.json");
        TurbonetEngine engine = new TurbonetEngine.Builder(mContext).build();
        // Logging starts before the request so that its request and response entries are captured.
        engine.startNetLogToFile(file.getPath(), false);
        assertEquals("succeeded", get(engine, "/hello"));
        engine.enableSpdyPingByHost("127.0.0.1", 20, 10);
        engine.disableSpdyPingByHost("127.0.0.1");
        engine.forceDisableQuic(true);
        engine.startAltQuicInterceptor();
        engine.setAltQuicInterceptorWhitelist("a.example");
        engine.shutdownAltQuicInterceptor();
        engine.enableCustomProxy(true);
        engine.enableMulConnect(true);
        engine.setRequestRulesByUrl("[]");
        engine.setRequestRulesByHost("{}");
        engine.setFirstPacketTimeoutMs(100);
        engine.setHandshakeTimeoutMs(100);
        engine.setAntiAvalancheConf(1);
        engine.setEdgeNodeChannelMode(1);
        engine.setEdgeNodeHttpDetectIntervalMs(10);
        engine.onlyTTFBRequestSwitchToEdgeNode(true);
        engine.setDualStackBdnsCachePolicy(1);
        engine.setDualStackBdnsServerIpPolicy(1);
        engine.setBdnsRequestTimeout(1);
        engine.setBdnsConnectTimeout(1);
        engine.notifyBdAppStatusChange(TurbonetEngine.AppState.APP_STATE_BACKGROUND);
        engine.uploadNetLog("tag");
        engine.uploadNativeRequestLog("/log", url("/"), 1, 0, 5, 1, 2, 3);
        engine.stopNetLog();
        String log = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Each tuning call leaves an entry under its name, notifyBdAppStatusChange as
        // onBdAppStatusChange. The closing quote after setAltQuicInterceptor matters: without it
        // the setAltQuicInterceptorWhitelist entry would contain that text and pass the check even
        // if the start and shutdown calls left no entry under the exact name.
        for (String call : new String[] {"\"request\"", "\"response\"", "enableSpdyPingByHost",
                     "disableSpdyPingByHost", "forceDisableQuic", "setAltQuicInterceptor\"",
                     "setAltQuicInterceptorWhitelist", "enableCustomProxy", "enableMulConnect",
                     "setRequestRulesByUrl", "setRequestRulesByHost", "setFirstPacketTimeoutMs",
                     "setHandshakeTimeoutMs", "setAntiAvalancheConf", "setEdgeNodeChannelMode",
                     "setEdgeNodeHttpDetectIntervalMs", "onlyTTFBRequestSwitchToEdgeNode",
                     "setDualStackBdnsCachePolicy", "setDualStackBdnsServerIpPolicy",
                     "setBdnsRequestTimeout", "setBdnsConnectTimeout", "onBdAppStatusChange",
                     "uploadNetLog", "uploadNativeRequestLog"}) {
            assertTrue(call, log.contains(call));
        }
        ((ExperimentalCronetEngine) engine).startNetLogToDisk(dir.getPath(), false, 1 << 20);
        assertEquals("succeeded", get(engine, "/hello"));
        // The disk log lands as netlog.json in the given directory and is read only after this
        // shutdown.
        engine.shutdown();
        assertTrue(new String(Files.readAllBytes(new File(dir, "netlog.json").toPath()),
                StandardCharsets.UTF_8).contains("\"response\""));
    }

    @Test
    public void preconnectOpensAConnectionAndTimeoutsApply() throws Exception {
        TurbonetEngine engine = new TurbonetEngine.Builder(mContext).build();
        try (ServerSocket server = new ServerSocket(0)) {
            // accept times out after ten seconds, so the test fails unless preconnectURL really
            // opens a TCP connection to this socket.
            server.setSoTimeout(10000);
            engine.preconnectURL("http://127.0.0.1:" + server.getLocalPort() + "/", 1, false);
            server.accept().close();
        }
        // A 300 ms read-packet timeout is well under /silent's three-second wait, so the request
        // times out.
        engine.setReadPacketTimeoutMs(300);
        assertEquals(NetworkException.ERROR_TIMED_OUT,
                ((NetworkException) get(engine, "/silent")).getErrorCode());
        engine.shutdown();
    }

    @Test
    public void networkQualityFollowsTheRequests() throws Exception {
        ExperimentalCronetEngine engine = (ExperimentalCronetEngine)
                new TurbonetEngine.Builder(mContext).enableNetworkQualityEstimator(true, "").build();
        LinkedBlockingQueue<Object> heard = new LinkedBlockingQueue<>();
        engine.addNetworkQualityListener(new NetworkQualityListener(mExecutor) {
            @Override
            public void onNetworkQualityObservation(int index) {
                heard.add(index);
            }

            @Override
            public void onNetworkQualityStats(String stats) {
                heard.add(stats);
            }
        });
        // Before any request there is no RTT estimate, and -1 is returned.
        assertEquals(-1, engine.getHttpRttMs());
        assertEquals("succeeded", get(engine, "/hello"));
        assertEquals(7, heard.poll(10, TimeUnit.SECONDS));
        assertTrue(engine.getHttpRttMs() >= 0 && engine.getTransportRttMs() >= 0);
        assertTrue(engine.getDownstreamThroughputKbps() >= 0);
        assertEquals(ExperimentalCronetEngine.EFFECTIVE_CONNECTION_TYPE_4G,
                engine.getEffectiveConnectionType());
        // Stats are delivered asynchronously to the listener passed in, which pushes the JSON text
        // onto the same queue.
        engine.getNetworkQualityStats(new NetworkQualityListener(mExecutor) {
            @Override
            public void onNetworkQualityObservation(int index) {}

            @Override
            public void onNetworkQualityStats(String stats) {
                heard.add(stats);
            }
        });
        JSONObject stats = new JSONObject((String) heard.poll(10, TimeUnit.SECONDS));
        // The stats' http_rtt_ms must match the getter's current value.
        assertEquals(engine.getHttpRttMs(), stats.getInt("http_rtt_ms"));
        // The observation's callback refreshes the TCP status after posting the listeners' tasks;
        // the stats reply comes only once that callback has returned.
        assertEquals(TurbonetEngine.TCPNetworkQualityStatus.NORMAL, engine.getTCPNetworkQualityStatus());
        // This stand-in speaks no QUIC, and says so.
        assertEquals(TurbonetEngine.QUICConnectStatus.UNREACHABLE, engine.getQUICConnectStatus());
        engine.shutdown();

        ExperimentalCronetEngine plain =
                (ExperimentalCronetEngine) new TurbonetEngine.Builder(mContext).build();
        // Without enableNetworkQualityEstimator, the RTT getter throws IllegalStateException.
        try {
            plain.getHttpRttMs();
            fail();
        } catch (IllegalStateException expected) {
        }
        plain.shutdown();
    }

    @Test
    public void dataTrafficListenersHearTheBytes() throws Exception {
        TurbonetEngine engine = new TurbonetEngine.Builder(mContext).build();
        LinkedBlockingQueue<Integer> bytes = new LinkedBlockingQueue<>();
        try {
            // Adding a listener before enableDataTrafficMonitor throws, even for null, so the
            // monitor has to be enabled first.
            engine.addDataTrafficListener(null);
            fail();
        } catch (IllegalStateException expected) {
        }
        engine.enableDataTrafficMonitor(mExecutor);
        engine.setDataTrafficThreshold(1, 1, 1);
        engine.addDataTrafficListener(new DataTrafficListener() {
            @Override
            public void onDataTrafficObservation(int used, int seconds) {
                bytes.add(used);
            }
        });
        assertEquals("succeeded", get(engine, "/hello"));
        // The count exceeds the 11-byte body, so it covers more than the response body alone.
        assertTrue(bytes.poll(10, TimeUnit.SECONDS) > "hello world".length());
        engine.shutdown();
    }

    @Test
    public void globalMetricsDeltasCountFinishedRequestsSinceTheLastCall() throws Exception {
        TurbonetEngine engine = new TurbonetEngine.Builder(mContext).build();
        // The first call discards whatever was counted earlier, so the next call covers only the
        // two requests below.
        engine.getGlobalMetricsDeltas();
        assertEquals("succeeded", get(engine, "/hello"));
        // With the server stopped the second request fails, adding one entry under Net.ErrorCodes
        // beside the single 200 response.
        mServer.stop(0);
        assertTrue(get(engine, "/hello") instanceof NetworkException);
        assertEquals("{\"Net.ErrorCodes\":{\"-102\":1},\"Net.HttpResponseCode\":{\"200\":1}}",
                new String(engine.getGlobalMetricsDeltas(), StandardCharsets.UTF_8));
        // Nothing has finished since the previous call, so the delta is an empty array.
        assertEquals(0, engine.getGlobalMetricsDeltas().length);
        engine.shutdown();
    }

    @Test
    public void setProxyForAppSetsAndClearsProperties() {
        TurbonetEngine.Builder builder = new TurbonetEngine.Builder(mContext);
        // An HTTP proxy sets both the http.* and https.* properties, as the mixed checks show.
        builder.setProxyForApp(Proxy.Type.HTTP, "proxy.example", 8080);
        assertEquals("proxy.example", System.getProperty("https.proxyHost"));
        assertEquals("8080", System.getProperty("http.proxyPort"));
        // A SOCKS proxy leaves the HTTP properties as they were.
        builder.setProxyForApp(Proxy.Type.SOCKS, "other.example", 1);
        assertEquals("proxy.example", System.getProperty("http.proxyHost"));
        // DIRECT clears them again; system properties are JVM-wide, so the test ends with them
        // unset.
        builder.setProxyForApp(Proxy.Type.DIRECT, null, 0);
        assertNull(System.getProperty("http.proxyHost"));
        assertNull(System.getProperty("https.proxyPort"));
    }

    private static CronetProvider provider(String name, String version, boolean enabled) {
        // Returns a provider with a fixed name, version and enabled flag; createBuilder returns
        // null, and the tests here never call it.
        return new CronetProvider(RuntimeEnvironment.getApplication()) {
            @Override
            public TurbonetEngine.Builder createBuilder() {
                return null;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getVersion() {
                return version;
            }

            @Override
            public boolean isEnabled() {
                return enabled;
            }
        };
    }

    @Test
    public void providersAreFilteredAndOrdered() {
        CronetProvider fallback = provider("Fallback-Cronet-Provider", "99.0", true);
        CronetProvider older = provider("A", "30.9", true);
        CronetProvider newer = provider("B", "30.10", true);
        List<CronetProvider> providers = new ArrayList<>(Arrays.asList(
                fallback, older, provider("C", "40.0", false), newer));
        // Disabled C is dropped; versions compare numerically per component, so 30.10 ranks above
        // 30.9, and the provider named Fallback-Cronet-Provider goes last despite its higher 99.0.
        assertEquals(Arrays.asList(newer, older, fallback),
                TurbonetEngine.Builder.getEnabledCronetProviders(mContext, providers));
        try {
            // A list with no enabled provider makes the call throw.
            TurbonetEngine.Builder.getEnabledCronetProviders(mContext,
                    new ArrayList<>(Arrays.asList(provider("C", "1", false))));
            fail();
        } catch (RuntimeException expected) {
        }
        // An extra component makes "30.0.1" greater than "30.0", while a trailing dot adds
        // nothing, so "30.0." equals "30.0".
        assertEquals(1, TurbonetEngine.Builder.compareVersions("30.0.1", "30.0"));
        assertEquals(0, TurbonetEngine.Builder.compareVersions("30.0", "30.0."));
        try {
            // A non-numeric component is rejected with IllegalArgumentException.
            TurbonetEngine.Builder.compareVersions("30.x", "30.1");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Exactly one provider is found in this test environment.
        assertEquals(1, CronetProvider.getAllProviders(mContext).size());
    }
}
