/*
 * Tests the engine's interception of java.net URL connections. startInterceptor builds an engine
 * with the UA user agent and installs the process-wide URLConnectionInterceptor, after which URLs
 * opened the ordinary way come back as ProxyURLConnection. The local server at / records each
 * request in mSeen as "method|User-Agent|X-Test|body" and answers "hello " plus the path, with 404
 * for /missing; finding UA in an entry shows that the engine, not the platform stack, sent the
 * request. tearDown resets the global state the tests change: the interceptor, ProxyConfig's
 * library type, the fallback property and the engine.
 */
package com.baidu.turbonet.net;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.os.Build;

import com.baidu.turbonet.net.impl.CronetLibraryLoader;
import com.baidu.turbonet.net.impl.TurbonetContext;
import com.baidu.turbonet.net.intercept.urlconnection.URLConnectionInterceptor;
import com.baidu.turbonet.net.proxy.ProxyConfig;
import com.baidu.turbonet.net.proxy.ProxyInputStream;
import com.baidu.turbonet.net.proxy.ProxyStreamListener;
import com.baidu.turbonet.net.proxy.ProxyURLConnection;
import com.baidu.turbonet.net.urlconnection.CronetHttpURLConnection;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class URLConnectionTest {
    private static final String UA = "urlconn-test-agent";
    private final BlockingQueue<String> mSeen = new LinkedBlockingQueue<>();
    private HttpServer mServer;
    private TurbonetEngine mEngine;
    private String mBase;

    @Before
    public void setUp() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", ex -> {
            mSeen.add(ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("User-Agent")
                    + "|" + ex.getRequestHeaders().getFirst("X-Test") + "|"
                    + new String(ex.getRequestBody().readAllBytes(), UTF_8));
            String path = ex.getRequestURI().getPath();
            byte[] out = ("hello " + path).getBytes(UTF_8);
            ex.getResponseHeaders().add("X-Reply", "yes");
            ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        URLConnectionInterceptor.getInstance().stopInterceptor();
        ProxyConfig.TURBONET.setLibType(ProxyConfig.LibType.TURBONET);
        System.clearProperty("turbonet.native.fallback");
        if (mEngine != null) mEngine.shutdown();
        mServer.stop(0);
    }

    private void startInterceptor() {
        mEngine = new TurbonetEngine.Builder(RuntimeEnvironment.getApplication()).setUserAgent(UA).build();
        URLConnectionInterceptor.getInstance().startInterceptor(new TurbonetContext(mEngine));
    }

    private HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL(mBase + path).openConnection();
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), UTF_8);
    }

    private String seen() throws InterruptedException {
        return mSeen.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void getGoesThroughEngine() throws Exception {
        startInterceptor();
        HttpURLConnection c = open("/a");
        assertTrue(c instanceof ProxyURLConnection);
        assertEquals(200, c.getResponseCode());
        assertEquals("OK", c.getResponseMessage());
        assertEquals("yes", c.getHeaderField("x-reply"));
        assertEquals("hello /a", read(c.getInputStream()));
        // The missing X-Test header shows as null, and a GET sends an empty body.
        assertEquals("GET|" + UA + "|null|", seen());
    }

    @Test
    public void postSendsMethodHeaderAndBody() throws Exception {
        startInterceptor();
        HttpURLConnection c = open("/p");
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Test", "v1");
        // setDoOutput(true) is required before getOutputStream may be used.
        c.setDoOutput(true);
        c.getOutputStream().write("payload".getBytes(UTF_8));
        assertEquals(200, c.getResponseCode());
        assertEquals("hello /p", read(c.getInputStream()));
        assertEquals("POST|" + UA + "|v1|payload", seen());
    }

    @Test
    public void errorStatusAndRefusedConnection() throws Exception {
        startInterceptor();
        HttpURLConnection c = open("/missing");
        assertEquals(404, c.getResponseCode());
        // As on the platform, a 404 makes getInputStream throw FileNotFoundException while the
        // body stays readable through getErrorStream.
        assertThrows(FileNotFoundException.class, c::getInputStream);
        assertEquals("hello /missing", read(c.getErrorStream()));
        // Binding on loopback and closing at once leaves a port that refuses connections.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        HttpURLConnection r = (HttpURLConnection)
                new URL("http://127.0.0.1:" + closed.getLocalPort() + "/").openConnection();
        // The refused connection surfaces as an IOException from getResponseCode.
        assertThrows(IOException.class, r::getResponseCode);
    }

    @Test
    public void noProxyOpensEngineConnection() throws Exception {
        startInterceptor();
        // An explicit NO_PROXY skips the proxy wrapper and yields the engine's own connection,
        // which still sends UA.
        URLConnection c = new URL(mBase + "/np").openConnection(Proxy.NO_PROXY);
        assertTrue(c instanceof CronetHttpURLConnection);
        assertEquals("hello /np", read(c.getInputStream()));
        assertEquals("GET|" + UA + "|null|", seen());
    }

    @Test
    public void nativeFallbackServesThroughPlatform() throws Exception {
        // Set before startInterceptor builds the engine, and cleared again in tearDown.
        System.setProperty("turbonet.native.fallback", "true");
        startInterceptor();
        // initNetworkThread is posted from the init thread to the network thread, which answers
        // resolveHost after it.
        CountDownLatch init = new CountDownLatch(1);
        CronetLibraryLoader.postToInitThread(init::countDown);
        assertTrue(init.await(10, TimeUnit.SECONDS));
        // The result is unused; the call only waits for the network thread to pass initialization,
        // so isUseNativeLib is read after that.
        mEngine.resolveHost("localhost", false, 5000);
        assertTrue(mEngine.isUseNativeLib());

        File log = File.createTempFile("netlog", ".json");
        mEngine.startNetLogToFile(log.getPath(), false);
        InputStream in = open("/n").getInputStream();
        assertTrue(in instanceof ProxyInputStream);
        assertEquals("hello /n", read(in));
        mEngine.stopNetLog();
        // The server did not see UA, so with the fallback the platform stack sent this request.
        assertFalse(seen().contains(UA));
        String values = null;
        // Each line of the file is parsed as one JSON object, and the values of the last
        // uploadNativeRequestLog entry are kept.
        for (String line : Files.readAllLines(log.toPath())) {
            JSONObject e = new JSONObject(line);
            if (e.getString("type").equals("uploadNativeRequestLog")) {
                values = e.getJSONObject("params").getString("values");
            }
        }
        log.delete();
        // The record is checked only by its fixed start (URL, method, 0, status 200) and its last
        // two fields, so the fields in between may vary.
        assertTrue(values, values.startsWith(mBase + "/n,GET,0,200,") && values.endsWith(",8,0"));

        // A factory that cannot find the platform's handlers gives no platform connection.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 23 only while the factory is created and is restored in finally, so
        // the rest of the run sees the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        URLStreamHandlerFactory bare;
        try {
            bare = mEngine.createURLStreamHandlerFactory();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The URL uses that factory's handler directly; the request goes through the engine, as UA
        // at the server shows, and isUseNativeLib then reports false.
        URL url = new URL(null, mBase + "/t", bare.createURLStreamHandler("http"));
        assertEquals("hello /t", read(url.openConnection().getInputStream()));
        assertFalse(mEngine.isUseNativeLib());
        assertEquals("GET|" + UA + "|null|", seen());
    }

    @Test
    public void stopRestoresPlatformHandlers() throws Exception {
        startInterceptor();
        // Starting the interceptor a second time is tolerated, and a single stop afterwards still
        // restores the platform handlers.
        URLConnectionInterceptor.getInstance().startInterceptor(new TurbonetContext(mEngine));
        assertTrue(open("/") instanceof ProxyURLConnection);
        URLConnectionInterceptor.getInstance().stopInterceptor();
        assertFalse(open("/") instanceof ProxyURLConnection);
    }

    @Test
    public void proxyInputStreamReportsHowReadingEnded() throws Exception {
        List<String> events = new ArrayList<>();
        ProxyStreamListener listener = new ProxyStreamListener() {
            @Override public void onComplete(long n) { events.add("complete " + n); }
            @Override public void onCancelled(long n) { events.add("cancelled " + n); }
            @Override public void onError(Exception e, long n) { events.add("error " + n); }
        };
        InputStream whole = new ProxyInputStream(new ByteArrayInputStream(new byte[5]) {
            @Override public void close() { events.add("closed"); }
        }, listener);
        // Reading to the end reports complete with all 5 bytes; the later close reaches the
        // wrapped stream and reports nothing more.
        whole.readAllBytes();
        whole.close();
        InputStream part = new ProxyInputStream(new ByteArrayInputStream(new byte[5]), listener);
        // Closing after 2 of 5 bytes reports cancelled with the 2 bytes read.
        part.read(new byte[2]);
        part.close();
        InputStream bad = new ProxyInputStream(new InputStream() {
            @Override public int read() throws IOException { throw new IOException("boom"); }
        }, listener);
        // A failing read reports error with 0 bytes and still rethrows the IOException to the
        // caller.
        assertThrows(IOException.class, bad::read);
        assertEquals(Arrays.asList("complete 5", "closed", "cancelled 2", "error 0"), events);
    }

    @Test
    public void factoryAnswersOnlyHttpAndHttps() {
        mEngine = new TurbonetEngine.Builder(RuntimeEnvironment.getApplication()).build();
        URLStreamHandlerFactory f = mEngine.createURLStreamHandlerFactory();
        assertNotNull(f.createURLStreamHandler("http"));
        assertNotNull(f.createURLStreamHandler("https"));
        // ftp gets no handler.
        assertNull(f.createURLStreamHandler("ftp"));
    }
}
