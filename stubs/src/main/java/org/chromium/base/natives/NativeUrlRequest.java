// Part of the stand-in for the native network library (see GEN_JNI): one URL request's adapter.
// It sends the request through OkHttp, stops at each redirect until the Java side follows it,
// reads the body as the Java side asks, measures the request's phases, and calls the request's
// @CalledByNative methods back on the context's worker threads.
package org.chromium.base.natives;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;
import okio.BufferedSink;
import okio.BufferedSource;

/**
 * Each request runs through OkHttp on the context's worker threads, where start and followRedirect
 * both run send. send builds a call from the stored method, headers, options and upload, then
 * stops at one of two points: at a redirect, after rewriting the URL and perhaps the method, or at
 * the response headers. Each read pulls at most one buffer's worth of the body and then calls
 * back. The end of the body, a failure, an invalid URL and a cancel that reports onCanceled each
 * call finish before their last callback. Timing fills mTimes and the byte counts that
 * reportMetrics passes to the context, and Upload makes OkHttp's writer wait for the answers the
 * Java side posts.
 */
final class NativeUrlRequest {
    // Load states, as UrlRequest.Status numbers them.
    private static final int IDLE = 0;
    private static final int WAITING_FOR_DELEGATE = 3;
    private static final int RESOLVING_HOST = 9;
    private static final int CONNECTING = 10;
    private static final int SSL_HANDSHAKE = 11;
    private static final int SENDING_REQUEST = 12;
    private static final int WAITING_FOR_RESPONSE = 13;
    private static final int READING_RESPONSE = 14;

    private final NativeContext mContext;
    private final Object mCaller;
    private String mUrl;
    private String mMethod = "GET";
    private final List<String[]> mHeaders = new ArrayList<>();
    private int mTimeoutMs;
    private int mConnectTimeoutMs;
    private int mReadTimeoutMs;
    private String mDestinationAddress;
    private boolean mAutoUngzip = true;
    Upload mUpload;

    private volatile boolean mDestroyed;
    private volatile int mLoadState = IDLE;
    private volatile Call mCall;
    private Response mResponse;
    private BufferedSource mBody;
    private long mReceived;
    private long mSent;
    private boolean mConnected;
    private final long[] mTimes = new long[13];
    private String mRemoteEndpoint = "";
    private final List<String> mAttempts = new ArrayList<>();
    private final EventListener mTiming = new Timing();

    NativeUrlRequest(NativeContext context, Object caller, String url) {
        mContext = context;
        mCaller = caller;
        mUrl = url;
        Arrays.fill(mTimes, -1);
    }

    boolean setHttpMethod(String method) {
        if (method.isEmpty() || !method.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")) return false;
        mMethod = method;
        return true;
    }

    boolean addHeader(String name, String value) {
        try {
            new Headers.Builder().add(name, value);
        } catch (IllegalArgumentException e) {
            return false;
        }
        mHeaders.add(new String[] {name, value});
        return true;
    }

    void setOptions(int timeoutMs, int connectTimeoutMs, int headerTimeoutMs, int bodyTimeoutMs,
            String destinationAddress, String requestTag, boolean autoUngzip) {
        mTimeoutMs = timeoutMs;
        mConnectTimeoutMs = connectTimeoutMs;
        mReadTimeoutMs = Math.max(headerTimeoutMs, bodyTimeoutMs);
        mDestinationAddress = destinationAddress;
        mAutoUngzip = autoUngzip;
        if (requestTag != null) mContext.log("request_tag", "url", mUrl, "tag", requestTag);
    }

    int loadState() {
        return mLoadState;
    }

    void start() {
        mTimes[0] = System.currentTimeMillis();
        mContext.workers.execute(this::send);
    }

    void followRedirect() {
        mContext.workers.execute(this::send);
    }

    private void send() {
        if (mDestroyed) return;
        HttpUrl url = HttpUrl.parse(mUrl);
        if (url == null) {
            finish();
            NativeContext.countFinished(-300);
            NativeObjects.call(mCaller, "onError", 11, -300, "Invalid URL " + mUrl, mReceived);
            return;
        }
        Request.Builder rb = new Request.Builder().url(url);
        boolean hasUserAgent = false;
        boolean hasEncoding = false;
        MediaType contentType = null;
        for (String[] h : mHeaders) {
            rb.addHeader(h[0], h[1]);
            hasUserAgent |= h[0].equalsIgnoreCase("User-Agent");
            hasEncoding |= h[0].equalsIgnoreCase("Accept-Encoding");
            if (h[0].equalsIgnoreCase("Content-Type")) contentType = MediaType.parse(h[1]);
        }
        if (!hasUserAgent && mContext.config.userAgent != null) {
            rb.header("User-Agent", mContext.config.userAgent);
        }
        if (!mAutoUngzip && !hasEncoding) {
            // OkHttp decodes gzip only when it asked for it itself.
            rb.header("Accept-Encoding", "gzip");
        }
        RequestBody body = mUpload != null ? mUpload.body(contentType)
                : HttpMethod.requiresRequestBody(mMethod) ? RequestBody.create(new byte[0], null)
                : null;
        rb.method(mMethod, body);
        mLoadState = RESOLVING_HOST;
        mContext.log("request", "url", mUrl, "method", mMethod);
        mCall = mContext.client(mTimeoutMs, mConnectTimeoutMs, mReadTimeoutMs, mDestinationAddress,
                mTiming).newCall(rb.build());
        if (mDestroyed) return;
        try {
            mResponse = mCall.execute();
        } catch (IOException e) {
            fail(e);
            return;
        }
        int code = mResponse.code();
        String[] headers = headers(mResponse.headers());
        String protocol = mResponse.protocol().toString();
        String location = mResponse.header("Location");
        mContext.log("response", "url", mUrl, "status", String.valueOf(code));
        mLoadState = WAITING_FOR_DELEGATE;
        HttpUrl next = location == null ? null : mResponse.request().url().resolve(location);
        if (code >= 300 && code < 400 && next != null) {
            mResponse.close();
            if ((code == 303 && !mMethod.equals("HEAD"))
                    || ((code == 301 || code == 302) && mMethod.equals("POST"))) {
                mMethod = "GET";
                mUpload = null;
            }
            mUrl = next.toString();
            NativeObjects.call(mCaller, "onRedirectReceived", mUrl, code, mResponse.message(),
                    headers, false, protocol, "", mReceived);
            return;
        }
        mBody = mResponse.body().source();
        NativeObjects.call(mCaller, "onResponseStarted", code, mResponse.message(), headers, false,
                protocol, "", mReceived);
    }

    void read(ByteBuffer buffer, int position, int limit) {
        mContext.workers.execute(() -> {
            if (mDestroyed) return;
            mLoadState = READING_RESPONSE;
            byte[] bytes = new byte[limit - position];
            int n;
            try {
                n = mBody.read(bytes);
            } catch (IOException e) {
                fail(e);
                return;
            }
            mLoadState = WAITING_FOR_DELEGATE;
            if (n == -1) {
                finish();
                reportMetrics(mResponse.code(), true);
                NativeObjects.call(mCaller, "onSucceeded", mReceived);
                return;
            }
            ByteBuffer target = buffer.duplicate();
            target.position(position);
            target.put(bytes, 0, n);
            mReceived += n;
            NativeObjects.call(mCaller, "onReadCompleted", buffer, n, position, limit, mReceived);
        });
    }

    void destroy(boolean sendOnCanceled) {
        mDestroyed = true;
        Call call = mCall;
        if (call != null) call.cancel();
        if (mUpload != null) NativeObjects.remove(mUpload.mHandle);
        mContext.workers.execute(() -> {
            NativeContext.closeQuietly(mResponse);
            if (sendOnCanceled) {
                mContext.log("request_canceled", "url", mUrl);
                finish();
                NativeObjects.call(mCaller, "onCanceled");
            }
        });
    }

    private void fail(IOException e) {
        if (mDestroyed) return;
        finish();
        int[] error = error(e, mConnected);
        reportMetrics(error[1], mConnected);
        mContext.log("request_failed", "url", mUrl, "error", e.toString());
        NativeObjects.call(mCaller, "onError", error[0], error[1], e.toString(), mReceived);
    }

    /** The error code and net error for e; connected tells a read timeout from a connect one. */
    static int[] error(IOException e, boolean connected) {
        int code;
        int netError;
        if (e instanceof ConnectException) {
            code = 7; // ERROR_CONNECTION_REFUSED
            netError = -102;
        } else if (e instanceof UnknownHostException) {
            code = 1; // ERROR_HOSTNAME_NOT_RESOLVED
            netError = -105;
        } else if (e instanceof SocketTimeoutException && !connected) {
            code = 6; // ERROR_CONNECTION_TIMED_OUT
            netError = -118;
        } else if (e instanceof InterruptedIOException) {
            code = 4; // ERROR_TIMED_OUT
            netError = -7;
        } else if (e instanceof SSLPeerUnverifiedException) {
            code = 11; // ERROR_OTHER, certificate name invalid
            netError = -200;
        } else if (e instanceof SSLHandshakeException) {
            code = 11; // ERROR_OTHER, certificate authority invalid
            netError = -202;
        } else if (e instanceof SocketException) {
            code = 8; // ERROR_CONNECTION_RESET
            netError = -101;
        } else {
            code = 11; // ERROR_OTHER
            netError = -2;
        }
        return new int[] {code, netError};
    }

    /** Hands the Java side its measurements, which come before its last callback. */
    private void finish() {
        mLoadState = IDLE;
        mTimes[12] = System.currentTimeMillis();
        List<String> fallback = mAttempts.size() > 1 ? mAttempts.subList(1, mAttempts.size())
                : new ArrayList<>();
        NativeObjects.call(mCaller, "onMetricsCollected", mTimes.clone(), mRemoteEndpoint,
                String.join(",", mAttempts), String.join(",", fallback));
    }

    private void reportMetrics(int sample, boolean connected) {
        long connectMs = mTimes[5] >= 0 && mTimes[6] >= 0 ? mTimes[6] - mTimes[5] : -1;
        long ttfbMs = mTimes[9] >= 0 && mTimes[11] >= 0 ? mTimes[11] - mTimes[9] : -1;
        long bodyMs = mTimes[11] >= 0 ? mTimes[12] - mTimes[11] : 0;
        mContext.onRequestFinished(
                sample, connected, connectMs, ttfbMs, mReceived, bodyMs, mSent + mReceived);
    }

    static String[] headers(Headers headers) {
        String[] out = new String[headers.size() * 2];
        for (int i = 0; i < headers.size(); i++) {
            out[2 * i] = headers.name(i);
            out[2 * i + 1] = headers.value(i);
        }
        return out;
    }

    /** Records the phases of each hop's call. */
    private final class Timing extends EventListener {
        @Override
        public void proxySelectStart(Call call, HttpUrl url) {
            mTimes[1] = System.currentTimeMillis();
        }

        @Override
        public void proxySelectEnd(Call call, HttpUrl url, List<Proxy> proxies) {
            mTimes[2] = System.currentTimeMillis();
        }

        @Override
        public void dnsStart(Call call, String domainName) {
            mTimes[3] = System.currentTimeMillis();
        }

        @Override
        public void dnsEnd(Call call, String domainName, List<java.net.InetAddress> list) {
            mTimes[4] = System.currentTimeMillis();
        }

        @Override
        public void connectStart(Call call, InetSocketAddress address, Proxy proxy) {
            mLoadState = CONNECTING;
            mTimes[5] = System.currentTimeMillis();
        }

        @Override
        public void secureConnectStart(Call call) {
            mLoadState = SSL_HANDSHAKE;
            mTimes[7] = System.currentTimeMillis();
        }

        @Override
        public void secureConnectEnd(Call call, Handshake handshake) {
            mTimes[8] = System.currentTimeMillis();
        }

        @Override
        public void connectEnd(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol) {
            mTimes[6] = System.currentTimeMillis();
            mAttempts.add(address.getAddress().getHostAddress() + ":" + address.getPort() + "|ok");
        }

        @Override
        public void connectFailed(Call call, InetSocketAddress address, Proxy proxy,
                Protocol protocol, IOException e) {
            mTimes[6] = System.currentTimeMillis();
            mAttempts.add(address.getAddress().getHostAddress() + ":" + address.getPort() + "|failed");
        }

        @Override
        public void connectionAcquired(Call call, Connection connection) {
            mConnected = true;
            mRemoteEndpoint = connection.socket().getInetAddress().getHostAddress() + ":"
                    + connection.socket().getPort();
        }

        @Override
        public void requestHeadersStart(Call call) {
            mLoadState = SENDING_REQUEST;
            mTimes[9] = System.currentTimeMillis();
        }

        @Override
        public void requestHeadersEnd(Call call, Request request) {
            mLoadState = WAITING_FOR_RESPONSE;
            mTimes[10] = System.currentTimeMillis();
            mSent += request.headers().byteCount();
        }

        @Override
        public void requestBodyEnd(Call call, long byteCount) {
            mTimes[10] = System.currentTimeMillis();
            mSent += byteCount;
        }

        @Override
        public void responseHeadersStart(Call call) {
            mTimes[11] = System.currentTimeMillis();
        }

        @Override
        public void responseHeadersEnd(Call call, Response response) {
            mReceived += response.headers().byteCount();
        }
    }

    /** The request body, read from the Java upload stream as OkHttp writes it out. */
    static final class Upload {
        private final Object mCaller;
        private final long mLength;
        private final NativeUrlRequest mRequest;
        private final LinkedBlockingQueue<Object[]> mAnswers = new LinkedBlockingQueue<>();
        private boolean mUsed;
        long mHandle;

        Upload(Object caller, long length, NativeUrlRequest request) {
            mCaller = caller;
            mLength = length;
            mRequest = request;
        }

        void answer(int bytesRead, boolean finalChunk) {
            mAnswers.add(new Object[] {bytesRead, finalChunk});
        }

        private Object[] await() throws IOException {
            try {
                while (!mRequest.mDestroyed) {
                    Object[] answer = mAnswers.poll(100, TimeUnit.MILLISECONDS);
                    if (answer != null) return answer;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            throw new IOException("Upload canceled");
        }

        RequestBody body(MediaType contentType) {
            return new RequestBody() {
                @Override
                public MediaType contentType() {
                    return contentType;
                }

                @Override
                public long contentLength() {
                    return mLength;
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    if (mUsed) {
                        NativeObjects.call(mCaller, "rewind");
                        await();
                    }
                    mUsed = true;
                    ByteBuffer buffer = ByteBuffer.allocateDirect(8192);
                    long total = 0;
                    while (mLength < 0 || total < mLength) {
                        buffer.clear();
                        NativeObjects.call(mCaller, "readData", buffer);
                        Object[] answer = await();
                        int n = (Integer) answer[0];
                        byte[] bytes = new byte[n];
                        ByteBuffer filled = buffer.duplicate();
                        filled.position(0);
                        filled.get(bytes);
                        sink.write(bytes);
                        total += n;
                        if ((Boolean) answer[1]) break;
                    }
                }
            };
        }
    }
}
