/*
 * Tests bidirectional streams against a local JDK HttpServer whose /echo handler records what it
 * receives in mSeen and then echoes the request body back with an X-Reply header. Each test drives
 * a stream made by builder() and alternates between Recorder.next(), which gives the client-side
 * callback events, and seen(), which gives the server-side entries, so the assertions fix the
 * order of writes, flushes and replies on both ends. Each test gets a fresh server and engine, and
 * tearDown shuts the engine, server and callback executor down.
 */
package com.baidu.turbonet.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BidirectionalStreamTest {
    private HttpServer mServer;
    private ExperimentalCronetEngine mEngine;
    /**
     * One thread runs every stream callback, so a Recorder's events are queued in the order the
     * engine posts them.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /** What the echo server got, as it came: its request line and headers, then each chunk. */
    private final LinkedBlockingQueue<String> mSeen = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads the chosen one back from
        // getAddress().
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/echo", ex -> {
            // The first entry for each request joins method, X-Test and Transfer-Encoding; a
            // missing header is concatenated as "null", which is why the delayed-headers test
            // expects "POST null chunked".
            mSeen.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Test")
                    + " " + ex.getRequestHeaders().getFirst("Transfer-Encoding"));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] chunk = new byte[1024];
            // Each read's bytes become their own entry, so the tests expect each flushed write to
            // arrive as a single read of up to 1024 bytes.
            for (int n; (n = in.read(chunk)) != -1; ) {
                mSeen.add(new String(chunk, 0, n, StandardCharsets.UTF_8));
                body.write(chunk, 0, n);
            }
            ex.getResponseHeaders().add("X-Reply", "yes");
            // The reply goes out only after the request body reaches end of stream, so the client
            // sees "headers" only after its final write.
            ex.sendResponseHeaders(200, body.size());
            ex.getResponseBody().write(body.toByteArray());
            ex.close();
        });
        mServer.start();
        mEngine = newEngine();
    }

    private static ExperimentalCronetEngine newEngine() {
        return (ExperimentalCronetEngine) new TurbonetEngine.Builder(
                RuntimeEnvironment.getApplication()).build();
    }

    @After
    public void tearDown() {
        // Shutdown throws while a stream is still open, so each test must let its streams end or
        // cancel them first.
        mEngine.shutdown();
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/echo";
    }

    private BidirectionalStream.Builder builder(String url, Recorder r) {
        return mEngine.newBidirectionalStreamBuilder(url, r, mExecutor);
    }

    private static ByteBuffer data(String s) {
        // The buffer is sized by character count, so s must be text whose UTF-8 form has one byte
        // per character; flip sets position 0 and limit at the end so the whole string is written.
        ByteBuffer buffer = ByteBuffer.allocateDirect(s.length());
        buffer.put(s.getBytes(StandardCharsets.UTF_8)).flip();
        return buffer;
    }

    /** Queues the callbacks and reads the response whole. */
    static class Recorder extends BidirectionalStream.Callback {
        /**
         * Holds a string for each callback, or the CronetException itself from onFailed, so
         * callers cast what next() returns when they expect a failure. Read progress is not
         * queued.
         */
        final LinkedBlockingQueue<Object> mEvents = new LinkedBlockingQueue<>();
        final ByteArrayOutputStream mBody = new ByteArrayOutputStream();
        UrlResponseInfo mInfo;

        @Override
        public void onStreamReady(BidirectionalStream stream) {
            mEvents.add("ready");
        }

        @Override
        public void onResponseHeadersReceived(BidirectionalStream stream, UrlResponseInfo info) {
            mInfo = info;
            mEvents.add("headers");
            // The 4-byte buffer splits the body across reads: "hello world" (11 bytes) needs at
            // least three, e.g. 4 + 4 + 3 bytes.
            stream.read(ByteBuffer.allocateDirect(4));
        }

        @Override
        public void onReadCompleted(BidirectionalStream stream, UrlResponseInfo info,
                ByteBuffer buffer, boolean endOfStream) {
            buffer.flip();
            while (buffer.hasRemaining()) mBody.write(buffer.get());
            // The same buffer is cleared and reused until endOfStream, after which the stream
            // reports onSucceeded.
            if (!endOfStream) stream.read(buffer.clear());
        }

        @Override
        public void onWriteCompleted(BidirectionalStream stream, UrlResponseInfo info,
                ByteBuffer buffer, boolean endOfStream) {
            mEvents.add("written " + endOfStream);
        }

        @Override
        public void onSucceeded(BidirectionalStream stream, UrlResponseInfo info) {
            mEvents.add("succeeded");
        }

        @Override
        public void onFailed(BidirectionalStream stream, UrlResponseInfo info, CronetException e) {
            mEvents.add(e);
        }

        @Override
        public void onCanceled(BidirectionalStream stream, UrlResponseInfo info) {
            mEvents.add("canceled");
        }

        Object next() throws Exception {
            // Returns null after 10 seconds with no event, so a missing callback fails the
            // assertion instead of hanging the test.
            return mEvents.poll(10, TimeUnit.SECONDS);
        }
    }

    private String seen() throws Exception {
        return mSeen.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void postWritesChunksAsFlushedAndReadsEcho() throws Exception {
        Recorder r = new Recorder();
        BidirectionalStream stream = builder(url(), r)
                .setHttpMethod("POST").addHeader("X-Test", "42").build();
        stream.start();
        assertEquals("ready", r.next());
        assertEquals("POST 42 chunked", seen());
        stream.write(data("hello "), false);
        stream.flush();
        // Each write is paired with a flush, and the server sees each chunk as a separate entry.
        assertEquals("written false", r.next());
        assertEquals("hello ", seen());
        stream.write(data("world"), true);
        stream.flush();
        assertEquals("written true", r.next());
        assertEquals("world", seen());
        assertEquals("headers", r.next());
        assertEquals("succeeded", r.next());
        assertEquals(200, r.mInfo.getHttpStatusCode());
        assertEquals("yes", r.mInfo.getAllHeaders().get("X-Reply").get(0));
        // The body read in 4-byte pieces reassembles to the full echo.
        assertEquals("hello world", r.mBody.toString("UTF-8"));
        assertTrue(stream.isDone());
    }

    @Test
    public void delayedHeadersWaitForFirstFlush() throws Exception {
        Recorder r = new Recorder();
        // No method is set, yet the server reports POST, so that is the stream's default here.
        BidirectionalStream stream =
                builder(url(), r).delayRequestHeadersUntilFirstFlush(true).build();
        stream.start();
        assertEquals("ready", r.next());
        stream.write(data("late"), true);
        // Waiting 300 ms with nothing seen shows that neither the headers nor the written data
        // leave before flush.
        assertNull(mSeen.poll(300, TimeUnit.MILLISECONDS));
        stream.flush();
        assertEquals("POST null chunked", seen());
        assertEquals("late", seen());
        assertEquals("written true", r.next());
        assertEquals("headers", r.next());
        assertEquals("succeeded", r.next());
        assertEquals("late", r.mBody.toString("UTF-8"));
    }

    @Test
    public void cancelRefusedConnectionAndThrowingCallback() throws Exception {
        Recorder r = new Recorder();
        BidirectionalStream stream = builder(url(), r).build();
        stream.start();
        assertEquals("ready", r.next());
        // Cancelling right after onStreamReady ends the stream with onCanceled and marks it done.
        stream.cancel();
        assertEquals("canceled", r.next());
        assertTrue(stream.isDone());

        int port;
        // Binding and then closing a socket leaves a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        r = new Recorder();
        builder("http://127.0.0.1:" + port + "/", r).build().start();
        NetworkException refused = (NetworkException) r.next();
        assertEquals(NetworkException.ERROR_CONNECTION_REFUSED, refused.getErrorCode());

        // An exception thrown from a callback does not propagate; the engine reports it through
        // onFailed as a CallbackException whose cause is the thrown exception.
        r = new Recorder() {
            @Override
            public void onStreamReady(BidirectionalStream stream) {
                throw new IllegalStateException("boom");
            }
        };
        builder(url(), r).build().start();
        CallbackException thrown = (CallbackException) r.next();
        assertEquals("boom", thrown.getCause().getMessage());
    }

    @Test
    public void wrongStateAndShutdown() throws Exception {
        Recorder r = new Recorder();
        BidirectionalStream stream = builder(url(), r).build();
        // Before start, reading is rejected but writing is accepted; a second write after one
        // marked end of stream throws IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> stream.read(ByteBuffer.allocate(4)));
        stream.write(data("x"), true);
        assertThrows(IllegalArgumentException.class, () -> stream.write(data("y"), false));
        stream.start();
        assertThrows(IllegalStateException.class, stream::start);
        assertEquals("ready", r.next());
        // No read before the response headers, no shutdown while a stream is open.
        assertThrows(IllegalStateException.class, () -> stream.read(ByteBuffer.allocate(4)));
        assertThrows(IllegalStateException.class, mEngine::shutdown);
        stream.cancel();
        assertEquals("canceled", r.next());

        // A shut-down engine refuses to build new streams.
        ExperimentalCronetEngine closed = newEngine();
        closed.shutdown();
        assertThrows(IllegalStateException.class,
                () -> closed.newBidirectionalStreamBuilder(url(), r, mExecutor).build());
    }
}
