// Part of the stand-in for the native network library (see GEN_JNI): one WebSocket's adapter.
// It opens the socket through OkHttp with the extra header lines, the first party for cookies and
// the sub-protocols, sends what the Java side sends, ends the socket with code 4001 when the read
// timeout passes without a message, and calls the socket's @CalledByNative methods back with what
// happened.
package org.chromium.base.natives;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.EventListener;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

final class NativeWebSocket extends WebSocketListener {
    private static final int NORMAL_CLOSURE = 1000;
    private static final int NO_STATUS_RECEIVED = 1005;
    private static final int ABNORMAL_CLOSURE = 1006;
    private static final int READ_TIMEOUT = 4001;
    private static final ScheduledExecutorService sTimer =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "TurboNetWebSocketTimer");
                t.setDaemon(true);
                return t;
            });

    private final NativeContext mContext;
    private final Object mCaller;
    private final String mUrl;
    private final WebSocket mWebSocket;
    private volatile boolean mOpened;
    private int mReadTimeoutMs;
    private ScheduledFuture<?> mReadTimer;

    /**
     * headerLines holds "Name: value" lines separated by CRLF or LF. The first party for cookies,
     * the site of the page that opens the socket, goes to the server as the Origin header unless
     * a header line names one. The handshake timeout bounds the whole opening handshake.
     */
    NativeWebSocket(NativeContext context, Object caller, String url, String firstPartyForCookies,
            String headerLines, String[] subProtocols, int handshakeTimeoutMs) {
        mContext = context;
        mCaller = caller;
        mUrl = url;
        Headers.Builder headers = new Headers.Builder();
        for (String line : headerLines.split("\r?\n")) {
            if (!line.trim().isEmpty()) headers.add(line);
        }
        if (!firstPartyForCookies.isEmpty() && headers.get("Origin") == null) {
            headers.add("Origin", firstPartyForCookies);
        }
        if (subProtocols != null && subProtocols.length > 0) {
            headers.set("Sec-WebSocket-Protocol", String.join(", ", subProtocols));
        }
        if (headers.get("User-Agent") == null && context.config.userAgent != null) {
            headers.add("User-Agent", context.config.userAgent);
        }
        Request request = new Request.Builder().url(url).headers(headers.build()).build();
        context.log("websocket", "url", url);
        mWebSocket = context.client(handshakeTimeoutMs, handshakeTimeoutMs, 0, null,
                EventListener.NONE).newWebSocket(request, this);
    }

    void sendString(String data) {
        mWebSocket.send(data);
    }

    void sendByteArray(byte[] data) {
        mWebSocket.send(ByteString.of(data));
    }

    void close(int code, String reason) {
        mWebSocket.close(code, reason);
    }

    /** Starts counting timeoutMs from now and from each message; 0 stops counting. */
    synchronized void setReadTimeout(int timeoutMs) {
        mReadTimeoutMs = timeoutMs;
        restartReadTimer();
    }

    void destroy() {
        setReadTimeout(0);
        mWebSocket.cancel();
    }

    private synchronized void restartReadTimer() {
        if (mReadTimer != null) mReadTimer.cancel(false);
        mReadTimer = mReadTimeoutMs <= 0 ? null : sTimer.schedule(() -> {
            mContext.log("websocket_read_timeout", "url", mUrl);
            mWebSocket.close(READ_TIMEOUT, "Read timeout");
        }, mReadTimeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        mOpened = true;
        String protocol = response.header("Sec-WebSocket-Protocol");
        String extensions = response.header("Sec-WebSocket-Extensions");
        mContext.log("websocket_open", "url", mUrl, "protocol", protocol);
        NativeObjects.call(mCaller, "onOpen", protocol == null ? "" : protocol,
                extensions == null ? "" : extensions);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        onMessage(webSocket, ByteString.encodeUtf8(text));
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        restartReadTimer();
        NativeObjects.call(mCaller, "onMessage", (Object) bytes.toByteArray());
    }

    /** Answers the peer's close frame; a frame without a status is answered with 1000. */
    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(code == NO_STATUS_RECEIVED ? NORMAL_CLOSURE : code, reason);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        setReadTimeout(0);
        mContext.log("websocket_closed", "url", mUrl, "code", String.valueOf(code));
        NativeObjects.call(mCaller, "onClosed", true, code, reason);
    }

    /** Before the socket opened this is an error; afterwards the connection dropped (1006). */
    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        setReadTimeout(0);
        mContext.log("websocket_failed", "url", mUrl, "error", t.toString());
        if (mOpened) {
            NativeObjects.call(mCaller, "onClosed", false, ABNORMAL_CLOSURE, t.toString());
        } else {
            NativeObjects.call(mCaller, "onError", t.toString());
        }
    }
}
