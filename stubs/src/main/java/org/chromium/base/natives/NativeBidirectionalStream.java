// Part of the stand-in for the native network library (see GEN_JNI): one bidirectional stream's
// adapter. It carries the stream over OkHttp: the request body is a streaming body that writes
// out each batch the Java side flushes, as it comes (chunked over HTTP/1.1), and the response
// body is read as the Java side asks. The request headers go out at start, or with the first
// flush when the Java side delays them. It calls the stream's @CalledByNative methods back on
// the context's worker threads.
package org.chromium.base.natives;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

final class NativeBidirectionalStream {
    private final NativeContext mContext;
    private final Object mCaller;
    private final boolean mSendHeadersAutomatically;
    /** Flushed batches: buffers, positions, limits, end of stream. */
    private final LinkedBlockingQueue<Object[]> mWrites = new LinkedBlockingQueue<>();
    private String mUrl;
    private String mMethod;
    private String[] mHeaders;
    private boolean mHasBody;
    private boolean mBegun;

    private volatile boolean mDestroyed;
    private volatile Call mCall;
    private volatile Response mResponse;
    private volatile boolean mConnected;
    private volatile long mSent;
    private volatile long mReceived;

    NativeBidirectionalStream(NativeContext context, Object caller, boolean sendHeadersAuto) {
        mContext = context;
        mCaller = caller;
        mSendHeadersAutomatically = sendHeadersAuto;
    }

    /** 0, or -1 for a bad method, or 1 + the index in headers of a bad header's name. */
    int start(String url, String method, String[] headers, boolean endOfStream) {
        if (method.isEmpty() || !method.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")) return -1;
        for (int i = 0; i + 1 < headers.length; i += 2) {
            try {
                new Headers.Builder().add(headers[i], headers[i + 1]);
            } catch (IllegalArgumentException e) {
                return i + 1;
            }
        }
        mUrl = url;
        mMethod = method;
        mHeaders = headers;
        mHasBody = !endOfStream;
        if (mSendHeadersAutomatically) {
            begin();
        } else {
            mContext.workers.execute(() -> NativeObjects.call(mCaller, "onStreamReady", false));
        }
        return 0;
    }

    void writev(ByteBuffer[] buffers, int[] positions, int[] limits, boolean endOfStream) {
        mWrites.add(new Object[] {buffers, positions, limits, endOfStream});
        begin();
    }

    /** Sends the request headers, once. */
    synchronized void begin() {
        if (mBegun) return;
        mBegun = true;
        mContext.workers.execute(this::send);
    }

    private void send() {
        HttpUrl url = HttpUrl.parse(mUrl);
        if (url == null) {
            NativeObjects.call(mCaller, "onError", 11, -300, "Invalid URL " + mUrl, 0L);
            return;
        }
        Request.Builder rb = new Request.Builder().url(url);
        boolean hasUserAgent = false;
        for (int i = 0; i + 1 < mHeaders.length; i += 2) {
            rb.addHeader(mHeaders[i], mHeaders[i + 1]);
            hasUserAgent |= mHeaders[i].equalsIgnoreCase("User-Agent");
        }
        if (!hasUserAgent && mContext.config.userAgent != null) {
            rb.header("User-Agent", mContext.config.userAgent);
        }
        rb.method(mMethod, mHasBody ? new StreamBody() : null);
        mContext.log("bidirectional_stream", "url", mUrl, "method", mMethod);
        mCall = mContext.client(0, 0, 0, null, new Events()).newCall(rb.build());
        if (mDestroyed) return;
        Response response;
        try {
            response = mCall.execute();
        } catch (IOException e) {
            fail(e);
            return;
        }
        mResponse = response;
        mReceived += response.headers().byteCount();
        NativeObjects.call(mCaller, "onResponseHeadersReceived", response.code(),
                response.protocol().toString(), NativeUrlRequest.headers(response.headers()),
                mReceived);
    }

    void read(ByteBuffer buffer, int position, int limit) {
        mContext.workers.execute(() -> {
            if (mDestroyed) return;
            byte[] bytes = new byte[limit - position];
            int n;
            try {
                n = mResponse.body().source().read(bytes);
            } catch (IOException e) {
                fail(e);
                return;
            }
            if (n == -1) {
                // The end of the stream comes as a read of nothing.
                n = 0;
                mContext.onRequestFinished(
                        mResponse.code(), true, -1, -1, mReceived, 0, mSent + mReceived);
            } else {
                ByteBuffer target = buffer.duplicate();
                target.position(position);
                target.put(bytes, 0, n);
                mReceived += n;
            }
            NativeObjects.call(mCaller, "onReadCompleted", buffer, n, position, limit, mReceived);
        });
    }

    void destroy(boolean sendOnCanceled) {
        mDestroyed = true;
        Call call = mCall;
        if (call != null) call.cancel();
        mContext.workers.execute(() -> {
            NativeContext.closeQuietly(mResponse);
            if (sendOnCanceled) {
                mContext.log("bidirectional_stream_canceled", "url", mUrl);
                NativeObjects.call(mCaller, "onCanceled");
            }
        });
    }

    private void fail(IOException e) {
        if (mDestroyed) return;
        int[] error = NativeUrlRequest.error(e, mConnected);
        mContext.onRequestFinished(error[1], mConnected, -1, -1, mReceived, 0, mSent + mReceived);
        mContext.log("bidirectional_stream_failed", "url", mUrl, "error", e.toString());
        NativeObjects.call(mCaller, "onError", error[0], error[1], e.toString(), mReceived);
    }

    /** Notes the connection and the bytes of the headers; a stream with no body is ready then. */
    private final class Events extends EventListener {
        @Override
        public void connectionAcquired(Call call, Connection connection) {
            mConnected = true;
        }

        @Override
        public void requestHeadersEnd(Call call, Request request) {
            mSent += request.headers().byteCount();
            if (mSendHeadersAutomatically && !mHasBody) {
                NativeObjects.call(mCaller, "onStreamReady", true);
            }
        }
    }

    /** The request body: each flushed batch is written out and flushed as it comes. */
    private final class StreamBody extends RequestBody {
        @Override
        public MediaType contentType() {
            return null;
        }

        @Override
        public boolean isOneShot() {
            return true;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // Flushing pushes the request headers out before any data.
            sink.flush();
            if (mSendHeadersAutomatically) {
                NativeObjects.call(mCaller, "onStreamReady", true);
            }
            while (true) {
                Object[] batch = nextWrite();
                ByteBuffer[] buffers = (ByteBuffer[]) batch[0];
                int[] positions = (int[]) batch[1];
                int[] limits = (int[]) batch[2];
                for (int i = 0; i < buffers.length; i++) {
                    ByteBuffer data = buffers[i].duplicate();
                    data.limit(limits[i]).position(positions[i]);
                    mSent += sink.write(data);
                }
                sink.flush();
                NativeObjects.call(
                        mCaller, "onWritevCompleted", buffers, positions, limits, batch[3]);
                if ((Boolean) batch[3]) return;
            }
        }

        private Object[] nextWrite() throws IOException {
            try {
                while (!mDestroyed) {
                    Object[] batch = mWrites.poll(100, TimeUnit.MILLISECONDS);
                    if (batch != null) return batch;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            throw new IOException("Stream canceled");
        }
    }
}
