/*
 * Tests the WebSocket client against an in-process Java-WebSocket echo server on a loopback port
 * that offers the chat subprotocol and the empty one. The client callback turns each event into a
 * string in mEvents, and the server records handshake headers and close codes in mSeen. Tests
 * compare strings polled from these two queues. Callbacks run inline through Runnable::run on
 * whatever thread the client calls them. setUp waits for the server to start before any test
 * connects.
 */
package com.baidu.turbonet.net;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebSocketTest {
    private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> mSeen = new LinkedBlockingQueue<>();
    /**
     * Released by the server's onStart, so setUp returns only once the server is listening.
     */
    private final CountDownLatch mStarted = new CountDownLatch(1);
    private TurbonetEngine mEngine;
    private WebSocketServer mServer;

    /**
     * Each event becomes a string. A binary message appears in Arrays.toString form, such as [0,
     * -1, 7].
     */
    private final WebSocket.Callback mCallback = new WebSocket.Callback() {
        public void onOpen(WebSocket ws, String protocol, String extensions) {
            mEvents.add("open:" + protocol);
        }
        public void onMessage(WebSocket ws, byte[] data) {
            mEvents.add(Arrays.toString(data));
        }
        public void onError(WebSocket ws, String reason) {
            mEvents.add("error");
        }
        public void onClosed(WebSocket ws, boolean wasClean, int code, String reason) {
            // Format closed:clean:code:reason. For example, closed:true:1000: is a normal close
            // with an empty reason.
            mEvents.add("closed:" + wasClean + ":" + code + ":" + reason);
        }
    };

    @Before
    public void setUp() throws Exception {
        mEngine = new TurbonetEngine.Builder(RuntimeEnvironment.getApplication()).build();
        mServer = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0),
                List.of(new Draft_6455(List.of(), List.of(new Protocol("chat"), new Protocol(""))))) {
            public void onOpen(org.java_websocket.WebSocket c, ClientHandshake h) {
                mSeen.add("open:" + h.getFieldValue("X-Test") + "|" + h.getFieldValue("Origin"));
            }
            public void onClose(org.java_websocket.WebSocket c, int code, String reason, boolean remote) {
                mSeen.add("close:" + code);
            }
            // Echoes each text or binary message back on the same connection.
            public void onMessage(org.java_websocket.WebSocket c, String m) {
                c.send(m);
            }
            public void onMessage(org.java_websocket.WebSocket c, ByteBuffer m) {
                c.send(m);
            }
            public void onError(org.java_websocket.WebSocket c, Exception e) {}
            public void onStart() {
                mStarted.countDown();
            }
        };
        mServer.start();
        assertTrue(mStarted.await(10, SECONDS));
    }

    @After
    public void tearDown() throws Exception {
        // Allows up to 1000 ms for connections to close. mEngine is null when a test has already
        // shut it down.
        mServer.stop(1000);
        if (mEngine != null) mEngine.shutdown();
    }

    private WebSocket.Builder builder(String url) {
        // Runnable::run calls each callback directly on the calling thread, with no queue.
        return new WebSocket.Builder(url, mCallback, Runnable::run, mEngine);
    }

    private WebSocket open() throws Exception {
        WebSocket ws = builder("ws://127.0.0.1:" + mServer.getPort()).build();
        // The protocol is empty because no subprotocol was requested.
        assertEquals("open:", next());
        return ws;
    }

    private String next() throws Exception {
        return mEvents.poll(10, SECONDS);
    }

    /**
     * Skips server events without the prefix and returns the first match, or null after 10 silent
     * seconds. Skipped events are lost.
     */
    private String seen(String prefix) throws Exception {
        for (String s = mSeen.poll(10, SECONDS); s != null; s = mSeen.poll(10, SECONDS)) {
            if (s.startsWith(prefix)) return s;
        }
        return null;
    }

    @Test
    public void opensWithProtocolHeaderAndFirstParty() throws Exception {
        WebSocket ws = builder("ws://127.0.0.1:" + mServer.getPort())
                .setSubProtocols(new String[] {"other", "chat"})
                .setHeadersString("X-Test: one\r\nX-Other: two")
                .setFirstPartyForCookies("https://first.example").build();
        // The server chooses chat, the only one of other and chat it supports.
        assertEquals("open:chat", next());
        // setFirstPartyForCookies arrives at the server as the Origin header.
        assertEquals("open:one|https://first.example", mSeen.poll(10, SECONDS));
        ws.close();
        // close() with no arguments ends with code 1000 and an empty reason.
        assertEquals("closed:true:1000:", next());
    }

    @Test
    public void echoesStringAndBytes() throws Exception {
        WebSocket ws = open();
        ws.sendString("hé");
        // The client reports UTF-8 bytes even for an echoed text message, so é appears as two
        // bytes.
        assertEquals(Arrays.toString("hé".getBytes("UTF-8")), next());
        ws.sendByteArray(new byte[] {0, -1, 7});
        assertEquals("[0, -1, 7]", next());
        ws.close();
        assertEquals("closed:true:1000:", next());
    }

    @Test
    public void closesAndCancels() throws Exception {
        open().close(1000, "bye");
        assertEquals("closed:true:1000:bye", next());
        open().close();
        assertEquals("closed:true:1000:", next());
        // One server close event for each of the two connections above.
        assertNotNull(seen("close:"));
        assertNotNull(seen("close:"));
        WebSocket ws = open();
        seen("open:"); // Else the server might miss the end of a connection it has not opened yet.
        ws.cancel();
        // cancel drops the connection without a close frame, so the server sees 1006 and the
        // client queues nothing within 300 ms.
        assertEquals("close:1006", seen("close:"));
        assertNull(mEvents.poll(300, MILLISECONDS));
    }

    @Test
    public void readTimeoutEndsSilentSocket() throws Exception {
        open().setReadTimeout(200);
        // The server sends nothing, so the 200 ms read timeout closes the socket with code 4001
        // and reason Read timeout.
        assertEquals("closed:true:4001:Read timeout", next());
        WebSocket ws = open();
        ws.setReadTimeout(200);
        // Canceling just after setting it keeps the socket open through the 800 ms wait.
        ws.cancelReadTimeout();
        assertNull(mEvents.poll(800, MILLISECONDS));
        ws.close();
        assertEquals("closed:true:1000:", next());
    }

    @Test
    public void refusedAndSlowHandshakeEndInError() throws Exception {
        int port;
        // Bound to loopback and closed at once, leaving a port that refuses the connect.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        builder("ws://127.0.0.1:" + port).build();
        assertEquals("error", next());
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            builder("ws://127.0.0.1:" + silent.getLocalPort()).setHandshakeTimeout(300).build();
            // The server accepts TCP but never answers the handshake, so the 300 ms handshake
            // timeout reports error while accepted stays open.
            try (Socket accepted = silent.accept()) {
                assertEquals("error", mEvents.poll(5, SECONDS));
            }
        }
    }

    @Test
    public void builderChecksAndKeepsValues() {
        WebSocket.Builder b = builder("ws://x");
        // Each null builder argument is refused with NullPointerException.
        assertThrows(NullPointerException.class, () -> builder(null));
        assertThrows(NullPointerException.class, () -> new WebSocket.Builder("ws://x", null, Runnable::run, mEngine));
        assertThrows(NullPointerException.class, () -> new WebSocket.Builder("ws://x", mCallback, null, mEngine));
        assertThrows(NullPointerException.class, () -> new WebSocket.Builder("ws://x", mCallback, Runnable::run, null));
        assertThrows(NullPointerException.class, () -> b.setFirstPartyForCookies(null));
        assertThrows(NullPointerException.class, () -> b.setHeadersString(null));
        assertThrows(NullPointerException.class, () -> b.setSubProtocols(null));
        String[] protocols = {"a"};
        // The negative handshake timeout is ignored, leaving 5000.
        b.setSubProtocols(protocols).setHandshakeTimeout(5000).setHandshakeTimeout(-1);
        protocols[0] = "b";
        // The builder holds its own copy of the array, so changing the caller's array later has no
        // effect.
        assertEquals("a", b.mSubProtocols[0]);
        assertEquals(5000, b.mHandshakeTimeout);
    }

    @Test
    public void socketKeepsEngineAndNoneAfterShutdown() throws Exception {
        WebSocket ws = open();
        // An engine with an open socket refuses shutdown with IllegalStateException.
        assertThrows(IllegalStateException.class, mEngine::shutdown);
        ws.close();
        assertEquals("closed:true:1000:", next());
        mEngine.shutdown();
        // After shutdown, building a socket is refused.
        assertThrows(IllegalStateException.class, () -> builder("ws://127.0.0.1:1").build());
        // Set to null so tearDown does not shut the engine down a second time.
        mEngine = null;
    }
}
