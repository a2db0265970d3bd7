/*
 * An HttpURLConnection that runs its request on the engine and blocks the caller until each result
 * is ready. connect, or the first response query, builds and starts the request through
 * startRequest. loop() then runs queued callbacks on the calling thread until one clears mWaiting.
 * CronetInputStream asks for each body piece with mRequest.read and waits the same way. setDone
 * records the first final outcome in mResponseInfo, mException and the mDone/mHasResponse flags,
 * which getResponse and the stream check afterwards. Request headers and the request body must be
 * set before the request starts.
 */
package com.baidu.turbonet.net.urlconnection;

import com.baidu.turbonet.net.CronetException;
import com.baidu.turbonet.net.ExperimentalCronetEngine;
import com.baidu.turbonet.net.UploadDataProvider;
import com.baidu.turbonet.net.UploadDataSink;
import com.baidu.turbonet.net.UrlRequest;
import com.baidu.turbonet.net.UrlResponseInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * HttpURLConnection served by the engine's UrlRequest. The request's callbacks are posted to a
 * queue that the calling thread runs while it waits for the response or for the next piece of the
 * body, so the connection blocks as the platform's does. The request body is buffered and sent
 * when the request starts.
 */
public class CronetHttpURLConnection extends HttpURLConnection {
    /**
     * Each body read asks the request for at most 32 KiB.
     */
    private static final int READ_BUFFER_SIZE = 32 * 1024;

    private final ExperimentalCronetEngine mTurbonetEngine;
    private final LinkedBlockingQueue<Runnable> mMessageLoop = new LinkedBlockingQueue<>();
    /**
     * Callbacks are only queued here; they run when loop() takes them, so the flag fields they set
     * are written on the thread that waits on them.
     */
    private final Executor mMessageLoopExecutor = new Executor() {
        @Override
        public void execute(Runnable task) {
            mMessageLoop.add(task);
        }
    };
    /**
     * Keys compare without case: "Accept" and "accept" share one value list.
     */
    private final Map<String, List<String>> mRequestHeaders =
            new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final CronetInputStream mInputStream = new CronetInputStream();

    /**
     * Volatile, as disconnect may read it from a thread other than the one that started the
     * request.
     */
    private volatile UrlRequest mRequest;
    private ByteArrayOutputStream mOutputStream;
    private UrlResponseInfo mResponseInfo;
    private IOException mException;
    // Set while the calling thread runs the message loop; a callback clears it to end the wait.
    private boolean mWaiting;
    // The response headers came, or the request ended without them.
    private boolean mHasResponse;
    // The request ended: succeeded, failed, canceled or stopped at a redirect.
    private boolean mDone;
    private boolean mOnRedirectCalled;

    private CronetHttpURLConnection(URL url, ExperimentalCronetEngine turbonetEngine) {
        super(url);
        mTurbonetEngine = turbonetEngine;
    }

    /**
     * Opens a connection through the engine, which connects directly: a proxy other than
     * Proxy.NO_PROXY cannot be honoured for a single request.
     */
    public static HttpURLConnection openConnection(URL url, ExperimentalCronetEngine engine,
            Proxy proxy) throws IOException {
        // A null proxy or a DIRECT one, such as Proxy.NO_PROXY, passes; an HTTP or SOCKS proxy
        // throws.
        if (proxy != null && proxy.type() != Proxy.Type.DIRECT) {
            throw new UnsupportedOperationException("Proxy " + proxy + " is not supported");
        }
        return new CronetHttpURLConnection(url, engine);
    }

    @Override
    public void connect() throws IOException {
        // Only starts the request; the response is awaited later by getResponse.
        startRequest();
    }

    @Override
    public void disconnect() {
        // A local copy, so the null check and cancel see the same request. Before the request has
        // started, disconnect does nothing.
        UrlRequest request = mRequest;
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public boolean usingProxy() {
        return false;
    }

    @Override
    public int getResponseCode() throws IOException {
        getResponse();
        return mResponseInfo.getHttpStatusCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        getResponse();
        return mResponseInfo.getHttpStatusText();
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        try {
            // getHeaderFields cannot throw IOException, so a failed request yields an empty map.
            getResponse();
        } catch (IOException e) {
            return Collections.emptyMap();
        }
        return mResponseInfo.getAllHeaders();
    }

    /** The last value of the named header, as the platform's connection gives it. */
    @Override
    public String getHeaderField(String name) {
        // Looks up case-insensitively and returns the last value: two Set-Cookie values "a" then
        // "b" give "b".
        List<String> values = name == null ? null : getHeaderFields().get(name);
        return values == null ? null : values.get(values.size() - 1);
    }

    @Override
    public String getHeaderFieldKey(int pos) {
        Map.Entry<String, String> header = getHeaderFieldEntry(pos);
        return header == null ? null : header.getKey();
    }

    @Override
    public String getHeaderField(int pos) {
        Map.Entry<String, String> header = getHeaderFieldEntry(pos);
        return header == null ? null : header.getValue();
    }

    private Map.Entry<String, String> getHeaderFieldEntry(int pos) {
        try {
            getResponse();
        } catch (IOException e) {
            return null;
        }
        List<Map.Entry<String, String>> headers = mResponseInfo.getAllHeadersAsList();
        // The position indexes the raw header list in arrival order, repeated names included; a
        // position out of range gives null.
        return pos >= 0 && pos < headers.size() ? headers.get(pos) : null;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        getResponse();
        // When redirects are not followed, onRedirectReceived ended the request at the redirect,
        // so there is no body to read.
        if (!instanceFollowRedirects && mOnRedirectCalled) {
            throw new IOException("Cannot read response body of a redirect.");
        }
        if (mResponseInfo.getHttpStatusCode() >= 400) {
            // Error bodies are reached through getErrorStream instead; both methods hand out the
            // same stream object.
            throw new FileNotFoundException(url.toString());
        }
        return mInputStream;
    }

    /** The body of a response with an error status (400 and up), else null. */
    @Override
    public InputStream getErrorStream() {
        try {
            getResponse();
        } catch (IOException e) {
            return null;
        }
        return mResponseInfo.getHttpStatusCode() >= 400 ? mInputStream : null;
    }

    /** A buffer for the request body; a GET becomes a POST, as on the platform's connection. */
    @Override
    public OutputStream getOutputStream() throws IOException {
        if (!doOutput) {
            throw new ProtocolException(
                    "cannot write to a URLConnection if doOutput=false - call setDoOutput(true)");
        }
        // The body is sent when the request starts, so a stream requested after that could never
        // be sent.
        if (connected) {
            throw new ProtocolException("Cannot write to OutputStream after the request started.");
        }
        if (mOutputStream == null) {
            // The method is changed only when the buffer is first made; a method set before that
            // other than GET is kept.
            if ("GET".equals(method)) {
                method = "POST";
            }
            mOutputStream = new ByteArrayOutputStream();
        }
        return mOutputStream;
    }

    @Override
    public void setRequestProperty(String key, String value) {
        setRequestHeader(key, value, true);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        setRequestHeader(key, value, false);
    }

    private void setRequestHeader(String key, String value, boolean replace) {
        // Headers are copied into the builder in startRequest, so changes after that would be
        // lost.
        if (connected) {
            throw new IllegalStateException("Cannot modify request property after connection is made.");
        }
        if (key == null) {
            throw new NullPointerException("key is null");
        }
        // Replace starts a fresh list, discarding earlier values; add appends to the existing
        // list. A null value is stored here but skipped when the request is built.
        List<String> values = replace ? null : mRequestHeaders.get(key);
        if (values == null) {
            values = new ArrayList<>();
            mRequestHeaders.put(key, values);
        }
        values.add(value);
    }

    @Override
    public String getRequestProperty(String key) {
        List<String> values = key == null ? null : mRequestHeaders.get(key);
        return values == null ? null : values.get(values.size() - 1);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        if (connected) {
            throw new IllegalStateException("Already connected");
        }
        // Read-only view of the live map, not a copy.
        return Collections.unmodifiableMap(mRequestHeaders);
    }

    private void startRequest() throws IOException {
        // Makes startRequest idempotent: connect, getResponse and each later call start the
        // request at most once.
        if (connected) {
            return;
        }
        UrlRequest.Builder builder = mTurbonetEngine.newUrlRequestBuilder(
                url.toString(), new CronetUrlRequestCallback(), mMessageLoopExecutor);
        if (mOutputStream != null) {
            // The body is taken as one snapshot of everything written up to this point.
            builder.setUploadDataProvider(
                    new BufferedUploadDataProvider(mOutputStream.toByteArray()),
                    mMessageLoopExecutor);
        }
        builder.setHttpMethod(method);
        for (Map.Entry<String, List<String>> header : mRequestHeaders.entrySet()) {
            for (String value : header.getValue()) {
                if (value != null) {
                    builder.addHeader(header.getKey(), value);
                }
            }
        }
        // A timeout of 0, meaning unset, leaves the builder's setting untouched.
        if (getConnectTimeout() > 0) {
            builder.setTCPConnectTimeout(getConnectTimeout());
        }
        mRequest = builder.build();
        // Set before start, so every later call to startRequest returns early and header and body
        // changes are refused from here on.
        connected = true;
        mRequest.start();
    }

    /** Starts the request if needed and waits for its response headers or its end. */
    private void getResponse() throws IOException {
        // Once headers arrived or the request ended, no further wait happens, but a stored failure
        // is rethrown on every call.
        if (!mHasResponse) {
            startRequest();
            loop();
        }
        if (mException != null) {
            throw mException;
        }
    }

    /**
     * Runs the request's callbacks on the calling thread until one ends the wait. A read timeout
     * set on the connection bounds each wait; when it passes, the request is canceled.
     */
    private void loop() throws IOException {
        mWaiting = true;
        // The timeout bounds each wait for the next callback, not the whole request: with 5000 ms
        // and a callback every 4 s, it never fires.
        int timeoutMs = getReadTimeout();
        try {
            while (mWaiting) {
                Runnable task = timeoutMs > 0
                        ? mMessageLoop.poll(timeoutMs, TimeUnit.MILLISECONDS)
                        : mMessageLoop.take();
                if (task == null) {
                    mRequest.cancel();
                    // The outcome is recorded before onCanceled can run, so that callback's
                    // "disconnect() called" error cannot replace the timeout.
                    setDone(null, new SocketTimeoutException("Read timed out"));
                    return;
                }
                task.run();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that take or poll cleared, so callers can still see it.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for the request");
        }
    }

    private void setDone(UrlResponseInfo info, IOException exception) {
        // The first final outcome wins; later callbacks, such as the onCanceled that follows a
        // cancel, are ignored.
        if (mDone) {
            return;
        }
        if (info != null) {
            // A null info keeps any earlier response, so a timeout while reading the body still
            // leaves the headers already received.
            mResponseInfo = info;
        }
        mException = exception;
        mDone = true;
        // Also marks the response as present, so getResponse never waits on a request that has
        // ended.
        mHasResponse = true;
        mWaiting = false;
    }

    private final class CronetUrlRequestCallback extends UrlRequest.Callback {
        @Override
        public void onRedirectReceived(UrlRequest request, UrlResponseInfo info,
                String newLocationUrl) throws MalformedURLException {
            // Recorded so getInputStream can refuse the body of a redirect that was not followed.
            mOnRedirectCalled = true;
            URL newUrl = new URL(newLocationUrl);
            boolean sameProtocol = newUrl.getProtocol().equals(url.getProtocol());
            if (instanceFollowRedirects) {
                // The URL is updated whenever redirects are followed, even when the protocol
                // changes and the redirect is then not followed.
                url = newUrl;
                // A redirect to another protocol is not followed, as on the platform.
                if (sameProtocol) {
                    request.followRedirect();
                    return;
                }
            }
            // Ends the request with the redirect response itself: an http-to-https redirect with
            // following on leaves getResponseCode returning the 3xx code and no exception.
            request.cancel();
            setDone(info, null);
        }

        @Override
        public void onResponseStarted(UrlRequest request, UrlResponseInfo info) {
            mResponseInfo = info;
            // Ends the wait without marking the request done, so the body can still be read
            // afterwards.
            mHasResponse = true;
            mWaiting = false;
        }

        @Override
        public void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer buffer) {
            // The body bytes were written into the buffer that hasData passed to read; hasData
            // flips it for reading.
            mResponseInfo = info;
            mWaiting = false;
        }

        @Override
        public void onSucceeded(UrlRequest request, UrlResponseInfo info) {
            setDone(info, null);
        }

        @Override
        public void onFailed(UrlRequest request, UrlResponseInfo info, CronetException exception) {
            setDone(info, exception);
        }

        @Override
        public void onCanceled(UrlRequest request, UrlResponseInfo info) {
            // Reached only when nothing else ended the request first, for example after
            // disconnect.
            setDone(info, new IOException("disconnect() called"));
        }
    }

    /** The response body, pulled from the request a piece at a time as it is read. */
    private final class CronetInputStream extends InputStream {
        private ByteBuffer mBuffer;

        @Override
        public int read() throws IOException {
            // Masking maps the signed byte to 0..255, so -1 only ever means the end of the body.
            return hasData() ? (mBuffer.get() & 0xFF) : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (off < 0 || len < 0 || len > b.length - off) {
                throw new IndexOutOfBoundsException();
            }
            // A zero-length read returns 0 without asking the request for data.
            if (len == 0) {
                return 0;
            }
            if (!hasData()) {
                return -1;
            }
            int n = Math.min(len, mBuffer.remaining());
            mBuffer.get(b, off, n);
            return n;
        }

        @Override
        public int available() {
            // Counts only bytes already buffered; it never starts a read.
            return mBuffer == null ? 0 : mBuffer.remaining();
        }

        /** Closing before the end of the body cancels the request. */
        @Override
        public void close() {
            // Once the request is done, close leaves it alone.
            if (!mDone) {
                disconnect();
            }
        }

        private boolean hasData() throws IOException {
            // Buffered bytes are handed out first; a new read is issued only when the buffer is
            // empty.
            if (mBuffer != null && mBuffer.hasRemaining()) {
                return true;
            }
            if (!mDone) {
                if (mBuffer == null) {
                    mBuffer = ByteBuffer.allocateDirect(READ_BUFFER_SIZE);
                }
                // clear, read, loop until onReadCompleted or the request ends, then flip to expose
                // what was written. If the request ended with no new bytes, the flipped buffer has
                // limit 0 and the caller sees -1.
                mBuffer.clear();
                mRequest.read(mBuffer);
                loop();
                mBuffer.flip();
            }
            // A failure recorded during the wait, or earlier, is thrown instead of signalling the
            // end of the body.
            if (mException != null) {
                throw mException;
            }
            // A request that ended before any read leaves mBuffer null, which counts as no data.
            return mBuffer != null && mBuffer.hasRemaining();
        }
    }

    /** Hands the buffered request body to the request. */
    private static final class BufferedUploadDataProvider extends UploadDataProvider {
        private final ByteBuffer mBody;

        BufferedUploadDataProvider(byte[] body) {
            mBody = ByteBuffer.wrap(body);
        }

        @Override
        public long getLength() {
            // The full body length, regardless of how much has already been sent.
            return mBody.limit();
        }

        @Override
        public void read(UploadDataSink uploadDataSink, ByteBuffer byteBuffer) {
            // A duplicate caps the copy without touching mBody's own limit: a 100000-byte body
            // into 65536-byte buffers goes as 65536 bytes, then 34464.
            ByteBuffer part = mBody.duplicate();
            part.limit(part.position() + Math.min(byteBuffer.remaining(), mBody.remaining()));
            byteBuffer.put(part);
            // mBody's position advances past the bytes copied, so the next read continues where
            // this one stopped.
            mBody.position(part.position());
            uploadDataSink.onReadSucceeded(false);
        }

        @Override
        public void rewind(UploadDataSink uploadDataSink) {
            // Moving back to 0 lets the whole body be sent again from its start.
            mBody.position(0);
            uploadDataSink.onRewindSucceeded();
        }
    }
}
