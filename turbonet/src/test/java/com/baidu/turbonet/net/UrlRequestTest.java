/*
 * Tests the URL request API of the engine against an in-process JDK HTTP server on a loopback port
 * chosen by the OS. setUp registers handlers for /hello, /redirect, /silent and /gzip, and builds
 * an engine with a fixed user agent. Each test builds requests with a Reader callback on the
 * single-thread mExecutor and then blocks on that reader's event queue. Results reach the test
 * thread only through blocking queues: the reader's mEvents holds the outcome, and mSeen holds
 * what the /hello handler received. tearDown shuts down the engine, the server and the executor
 * after each test.
 */
package com.baidu.turbonet.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlRequestTest {
    private HttpServer mServer;
    private TurbonetEngine mEngine;
    /**
     * One thread runs all request callbacks, upload reads and finished-listener calls, one at a
     * time in submission order.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Filled by the /hello handler on server threads and drained by tests with timed polls, one
     * line per request such as "GET TestAgent/1.0 42 ".
     */
    private final LinkedBlockingQueue<String> mSeen = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, which url() reads back from getAddress. Backlog 0
        // selects the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets /silent sleep without holding up other handlers, which the tag test
        // needs while a /silent request is pending.
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/hello", ex -> {
            // The body is read fully before replying. For a GET it is empty, so the recorded line
            // ends in a space.
            byte[] in = ex.getRequestBody().readAllBytes();
            // getFirst gives null for an absent header, and string concatenation prints it as
            // null, as the PUT test expects.
            mSeen.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("User-Agent")
                    + " " + ex.getRequestHeaders().getFirst("X-Test") + " "
                    + new String(in, StandardCharsets.UTF_8));
            reply(ex, 200, "hello world".getBytes(StandardCharsets.UTF_8));
        });
        mServer.createContext("/redirect", ex -> {
            // The Location is relative, yet the client reports the absolute url("/hello") as the
            // redirect target.
            ex.getResponseHeaders().add("Location", "/hello");
            reply(ex, 302, new byte[0]);
        });
        mServer.createContext("/silent", ex -> {
            try {
                // Sleeps three seconds, longer than the client waits in the timeout and cancel
                // tests.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // The client has given up by now.
            }
            reply(ex, 200, new byte[0]);
        });
        mServer.createContext("/gzip", ex -> {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            // Closing the GZIP stream writes its trailer, so toByteArray below sees the complete
            // compressed body only after this block.
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write("zipped".getBytes(StandardCharsets.UTF_8));
            }
            // Marks the body as gzip. The client ungzips it unless disableResponseAutoUngzip was
            // set.
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
            reply(ex, 200, zipped.toByteArray());
        });
        mServer.start();
        mEngine = new TurbonetEngine.Builder(RuntimeEnvironment.getApplication())
                .setUserAgent("TestAgent/1.0").build();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, int code, byte[] body)
            throws IOException {
        // For the JDK server, -1 means no body and 0 would mean chunked with unknown length, so an
        // empty array gives a bodiless reply.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        // Closing the response stream completes the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void tearDown() {
        mEngine.shutdown();
        mServer.stop(0);
        // shutdownNow also interrupts any callback still running on the executor.
        mExecutor.shutdownNow();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    /** Reads the whole body; the queue gets "redirect URL", "succeeded", "canceled" or the exception. */
    static class Reader extends UrlRequest.Callback {
        /**
         * Accumulates the bytes of every onReadCompleted call. Tests read it only after taking
         * "succeeded" from mEvents.
         */
        final ByteArrayOutputStream mBody = new ByteArrayOutputStream();
        final LinkedBlockingQueue<Object> mEvents = new LinkedBlockingQueue<>();
        /**
         * Clearing it stops redirects from being followed. Every test here keeps the default.
         */
        boolean mFollow = true;
        /**
         * Written on the executor thread and read by the test thread after a queue hand-off, which
         * makes the write visible.
         */
        UrlResponseInfo mInfo;

        @Override
        public void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newLocation) {
            mEvents.add("redirect " + newLocation);
            if (mFollow) request.followRedirect();
        }

        @Override
        public void onResponseStarted(UrlRequest request, UrlResponseInfo info) throws Exception {
            mInfo = info;
            // A 4-byte direct buffer forces several reads: "hello world" (11 bytes) needs at least
            // three, of up to 4, 4 and 3 bytes.
            request.read(ByteBuffer.allocateDirect(4));
        }

        @Override
        public void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer buffer)
                throws Exception {
            // The engine wrote into the range up to position. flip makes exactly that range
            // readable.
            buffer.flip();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            mBody.write(bytes, 0, bytes.length);
            // clear lets the same 4-byte buffer be reused. Without it the buffer would remain full
            // and take no more bytes.
            buffer.clear();
            // Each completed read requests another, until a terminal callback arrives instead.
            request.read(buffer);
        }

        @Override
        public void onSucceeded(UrlRequest request, UrlResponseInfo info) {
            mEvents.add("succeeded");
        }

        @Override
        public void onFailed(UrlRequest request, UrlResponseInfo info, CronetException e) {
            // The exception itself is queued, so tests cast next() to NetworkException or
            // CallbackException.
            mEvents.add(e);
        }

        @Override
        public void onCanceled(UrlRequest request, UrlResponseInfo info) {
            mEvents.add("canceled");
        }

        Object next() throws InterruptedException {
            // Returns null after 10 seconds with no event, so an assertion fails instead of the
            // test hanging.
            return mEvents.poll(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Starts the built request and hands back the same reader to wait on. The UrlRequest object is
     * not kept.
     */
    private Reader run(UrlRequest.Builder builder, Reader reader) {
        builder.build().start();
        return reader;
    }

    @Test
    public void getReadsStatusHeadersAndWholeBody() throws Exception {
        Reader reader = new Reader();
        UrlRequest request = mEngine.newUrlRequestBuilder(url("/hello"), reader, mExecutor)
                .addHeader("X-Test", "42").build();
        request.start();
        // Waits for the terminal event first, because mBody and mInfo are complete only after it.
        assertEquals("succeeded", reader.next());
        assertEquals("hello world", reader.mBody.toString("UTF-8"));
        assertEquals(200, reader.mInfo.getHttpStatusCode());
        assertEquals("OK", reader.mInfo.getHttpStatusText());
        // Looked up by a lower-case key. The value 11 is the byte length of "hello world".
        assertEquals("11", reader.mInfo.getAllHeaders().get("content-length").get(0));
        assertEquals(url("/hello"), reader.mInfo.getUrl());
        // The trailing space is the empty GET body appended by the handler.
        assertEquals("GET TestAgent/1.0 42 ", mSeen.poll(5, TimeUnit.SECONDS));
        assertTrue(request.isDone());
        // What the stand-in measured of this request.
        assertEquals("127.0.0.1:" + mServer.getAddress().getPort(), request.getRemoteEndpoint());
        assertTrue(request.connectTimeGap() >= 0 && request.sendRequestTimeGap() >= 0);
        // -1 here, since a plain http request has no TLS handshake.
        assertEquals(-1, request.sslHandshakeTimeGap());
        RequestTimeInfo times = request.getRequestTimeInfo();
        assertTrue(times.getRequestStartMs() <= times.getResponseStartMs()
                && times.getResponseStartMs() <= times.getRequestEndMs());
        // A finished request reports INVALID, as the asynchronous getStatus also does later.
        assertEquals(UrlRequest.Status.INVALID, request.synGetStatus());
    }

    @Test
    public void uploadSendsBodyWithChosenMethod() throws Exception {
        final byte[] body = "posted body".getBytes(StandardCharsets.UTF_8);
        UploadDataProvider provider = new UploadDataProvider() {
            @Override
            public long getLength() {
                return body.length;
            }

            @Override
            public void read(UploadDataSink sink, ByteBuffer buffer) {
                // Puts all 11 bytes in one call, relying on the buffer having that much room.
                buffer.put(body);
                sink.onReadSucceeded(false);
            }

            @Override
            public void rewind(UploadDataSink sink) {
                // Rewinding needs no work, because read always sends the whole body from the
                // start.
                sink.onRewindSucceeded();
            }
        };
        Reader posted = new Reader();
        mEngine.newUrlRequestBuilder(url("/hello"), posted, mExecutor)
                .setUploadDataProvider(provider, mExecutor).setHttpMethod("PUT").build().start();
        assertEquals("succeeded", posted.next());
        // No X-Test header was added to this request, so it shows as null.
        assertEquals("PUT TestAgent/1.0 null posted body", mSeen.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void redirectIsReportedFollowedOrCanceled() throws Exception {
        Reader reader = new Reader();
        run(mEngine.newUrlRequestBuilder(url("/redirect"), reader, mExecutor), reader);
        // The redirect is reported with the absolute URL before the followed request succeeds.
        assertEquals("redirect " + url("/hello"), reader.next());
        assertEquals("succeeded", reader.next());
        // The chain holds two entries: the /redirect URL and /hello.
        assertEquals(2, reader.mInfo.getUrlChain().size());

        Reader stopper = new Reader() {
            @Override
            public void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String url) {
                // Cancels instead of following. This override replaces the one that queues
                // "redirect", so "canceled" is the first event.
                request.cancel();
            }
        };
        run(mEngine.newUrlRequestBuilder(url("/redirect"), stopper, mExecutor), stopper);
        assertEquals("canceled", stopper.next());
    }

    @Test
    public void failuresEndInOnFailed() throws Exception {
        int closedPort;
        // Binding and then closing a socket yields a port with nothing listening, so the connect
        // is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        Reader refused = new Reader();
        run(mEngine.newUrlRequestBuilder("http://127.0.0.1:" + closedPort + "/", refused, mExecutor),
                refused);
        NetworkException network = (NetworkException) refused.next();
        assertEquals(NetworkException.ERROR_CONNECTION_REFUSED, network.getErrorCode());

        Reader throwing = new Reader() {
            @Override
            public void onResponseStarted(UrlRequest request, UrlResponseInfo info) {
                // An exception thrown by a callback surfaces through onFailed as a
                // CallbackException that carries it as the cause.
                throw new IllegalStateException("callback broke");
            }
        };
        run(mEngine.newUrlRequestBuilder(url("/hello"), throwing, mExecutor), throwing);
        CallbackException callback = (CallbackException) throwing.next();
        assertEquals("callback broke", callback.getCause().getMessage());

        Reader slow = new Reader();
        // /silent answers only after three seconds, so this request ends with ERROR_TIMED_OUT.
        run(mEngine.newUrlRequestBuilder(url("/silent"), slow, mExecutor).setTimeout(1), slow);
        assertEquals(NetworkException.ERROR_TIMED_OUT, ((NetworkException) slow.next()).getErrorCode());

        TurbonetEngine engine =
                new TurbonetEngine.Builder(RuntimeEnvironment.getApplication()).build();
        Reader invalid = new Reader();
        run(engine.newUrlRequestBuilder("not a url", invalid, mExecutor), invalid);
        // An unparseable URL is not rejected by build or start. It ends in onFailed with internal
        // code -300.
        assertEquals(-300, ((NetworkException) invalid.next()).getCronetInternalErrorCode());
        engine.shutdown();
    }

    @Test
    public void cancelByTagCancelsOnlyThatTag() throws Exception {
        Reader tagged = new Reader();
        Reader other = new Reader();
        run(mEngine.newUrlRequestBuilder(url("/silent"), tagged, mExecutor).setTag("t1"), tagged);
        run(mEngine.newUrlRequestBuilder(url("/hello"), other, mExecutor).setTag("t2"), other);
        // t2 succeeds while t1 is still inside the server's three-second sleep.
        assertEquals("succeeded", other.next());
        // Only t1 is affected. t2 has already finished, and tagged then receives "canceled".
        mEngine.cancelByTag("t1");
        assertEquals("canceled", tagged.next());
    }

    @Test
    public void statusAddressAndGzipFollowTheRequest() throws Exception {
        Reader reader = new Reader();
        UrlRequest request = mEngine.newUrlRequestBuilder(
                "http://no-such-host.invalid:" + mServer.getAddress().getPort() + "/gzip",
                reader, mExecutor).setDestinationAddress("127.0.0.1").build();
        LinkedBlockingQueue<Integer> status = new LinkedBlockingQueue<>();
        UrlRequest.StatusListener listener = new UrlRequest.StatusListener() {
            @Override
            public void onStatus(int s) {
                status.add(s);
            }
        };
        request.start();
        // Queried right after start, the status may be any in-progress value from IDLE to
        // READING_RESPONSE.
        request.getStatus(listener);
        int seen = status.poll(5, TimeUnit.SECONDS);
        assertTrue(seen >= UrlRequest.Status.IDLE && seen <= UrlRequest.Status.READING_RESPONSE);
        assertEquals("succeeded", reader.next());
        // Ungzipping is on by default, so the reader sees the plain text.
        assertEquals("zipped", reader.mBody.toString("UTF-8"));
        request.getStatus(listener);
        // After completion the listener receives INVALID.
        assertEquals(UrlRequest.Status.INVALID, (int) status.poll(5, TimeUnit.SECONDS));

        Reader raw = new Reader();
        run(mEngine.newUrlRequestBuilder(url("/gzip"), raw, mExecutor).disableResponseAutoUngzip(),
                raw);
        assertEquals("succeeded", raw.next());
        // With auto-ungzip off, the raw body keeps the two gzip magic bytes 0x1f 0x8b at its
        // start.
        assertArrayEquals(new byte[] {0x1f, (byte) 0x8b},
                java.util.Arrays.copyOf(raw.mBody.toByteArray(), 2));
    }

    @Test
    public void finishedRequestsReachTheListener() throws Exception {
        LinkedBlockingQueue<RequestFinishedInfo> infos = new LinkedBlockingQueue<>();
        // The cast requires the engine to also be an ExperimentalCronetEngine, the type that
        // offers the finished-request listener.
        ExperimentalCronetEngine engine = (ExperimentalCronetEngine) mEngine;
        engine.addRequestFinishedListener(new RequestFinishedInfo.Listener(mExecutor) {
            @Override
            public void onRequestFinished(RequestFinishedInfo info) {
                infos.add(info);
            }
        });
        Reader reader = new Reader();
        run(mEngine.newUrlRequestBuilder(url("/hello"), reader, mExecutor), reader);
        // Polled apart from the reader's events, so the order between onSucceeded and the listener
        // does not matter.
        RequestFinishedInfo info = infos.poll(10, TimeUnit.SECONDS);
        assertNotNull(info);
        assertEquals(url("/hello"), info.getUrl());
        assertEquals(RequestFinishedInfo.SUCCEEDED, info.getFinishedReason());
        assertEquals(200, info.getResponseInfo().getHttpStatusCode());
    }

    @Test
    public void wrongStateAndShutdownAreRefused() throws Exception {
        Reader reader = new Reader();
        UrlRequest request = mEngine.newUrlRequestBuilder(url("/hello"), reader, mExecutor).build();
        try {
            // Before start, both followRedirect and read are refused with IllegalStateException.
            request.followRedirect();
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            request.read(ByteBuffer.allocate(8));
            fail();
        } catch (IllegalStateException expected) {
        }
        request.start();
        try {
            // A second start on the same request is refused as well.
            request.start();
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals("succeeded", reader.next());
        TurbonetEngine other = new TurbonetEngine.Builder(RuntimeEnvironment.getApplication()).build();
        // Once shut down, the engine refuses to build new requests.
        other.shutdown();
        try {
            other.newUrlRequestBuilder(url("/hello"), reader, mExecutor).build();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void httpsFollowsTheEngineTrustSettings() throws Exception {
        // Self-signed certificate whose subject alternative name is the IP literal 127.0.0.1.
        HeldCertificate cert = new HeldCertificate.Builder()
                .addSubjectAlternativeName("127.0.0.1").build();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(new HandshakeCertificates.Builder()
                .heldCertificate(cert).build().sslContext()));
        https.createContext("/", ex -> reply(ex, 200, "secure".getBytes(StandardCharsets.UTF_8)));
        https.start();
        String secureUrl = "https://127.0.0.1:" + https.getAddress().getPort() + "/";
        try {
            Reader untrusted = new Reader();
            run(mEngine.newUrlRequestBuilder(secureUrl, untrusted, mExecutor), untrusted);
            // Under the default trust settings the self-signed certificate is rejected, so the
            // request fails.
            assertTrue(untrusted.next() instanceof NetworkException);

            // Trusting this certificate and accepting the host lets the same URL succeed.
            mEngine.setCustomTrustManager(new HandshakeCertificates.Builder()
                    .addTrustedCertificate(cert.certificate()).build().trustManager());
            mEngine.setHostnameVerifier((host, session) -> host.equals("127.0.0.1"));
            Reader trusted = new Reader();
            run(mEngine.newUrlRequestBuilder(secureUrl, trusted, mExecutor), trusted);
            assertEquals("succeeded", trusted.next());
            assertEquals("secure", trusted.mBody.toString("UTF-8"));

            // A verifier that rejects every host makes the request fail again, despite the trusted
            // certificate.
            mEngine.setHostnameVerifier((host, session) -> false);
            Reader refused = new Reader();
            run(mEngine.newUrlRequestBuilder(secureUrl, refused, mExecutor), refused);
            assertTrue(refused.next() instanceof NetworkException);
        } finally {
            // Done in finally, so a failed assertion still clears the trust manager and verifier
            // and stops the HTTPS server.
            mEngine.setCustomTrustManager(null);
            mEngine.setHostnameVerifier(null);
            https.stop(0);
        }
    }
}
