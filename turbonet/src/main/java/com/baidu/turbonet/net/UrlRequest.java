/*
 * Declares the request API and its builders. UrlRequest.Builder gets a BuilderInternal from the
 * engine in its constructor and forwards every setter to it, so the engine chooses the concrete
 * request type that build() returns. Callback receives redirects, the response start, each
 * completed read and one of the outcome calls. getStatus reports through a StatusListener, while
 * synGetStatus returns the status as an int. Priority and Status values are plain ints that the
 * code here never range-checks.
 */
package com.baidu.turbonet.net;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

public abstract class UrlRequest {
    /**
     * onStatus receives one of the UrlRequest.Status codes, from INVALID (-1) up to
     * READING_RESPONSE (14).
     */
    public abstract static class StatusListener {
        public abstract void onStatus(int status);
    }

    public abstract void start();

    public abstract void followRedirect();

    public abstract void read(ByteBuffer buffer);

    public abstract void cancel();

    public abstract void cancel(int reason);

    public abstract boolean isDone();

    /**
     * The result comes back through the listener; synGetStatus is the form that returns an int.
     */
    public abstract void getStatus(StatusListener listener);

    public abstract void disableResponseAutoUngzip();

    public abstract void setTimeout(int seconds);

    public abstract void setTCPConnectTimeout(int milliseconds);

    public abstract void setResponseHeaderRecvTimeout(int milliseconds);

    public abstract void setResponseBodyReadTimeout(int milliseconds);

    public abstract void setTag(Object tag);

    public abstract Object getTag();

    public abstract void setDestinationAddress(String IPAddress);

    public abstract void setRequestTag(String tag);

    /**
     * These time-gap getters and getRequestTimeInfo only report values; their units and meaning
     * are set by the implementation.
     */
    public abstract long connectTimeGap();

    public abstract long dnsLookupTimeGap();

    public abstract long sslHandshakeTimeGap();

    public abstract long sendRequestTimeGap();

    public abstract long proxyResolveTimeGap();

    public abstract RequestTimeInfo getRequestTimeInfo();

    public abstract String getRemoteEndpoint();

    public abstract int synGetStatus();

    public abstract String getConnectionAttempts();

    public abstract String getConnectionFallbackAttempts();

    /**
     * Only the first three callbacks may throw checked exceptions. onSucceeded, onFailed and
     * onCanceled cannot, and onCanceled has an empty default so a subclass need not override it.
     */
    public abstract static class Callback {
        public abstract void onRedirectReceived(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo, String newLocationUrl) throws Exception;

        public abstract void onResponseStarted(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo) throws Exception;

        public abstract void onReadCompleted(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo, ByteBuffer byteBuffer) throws Exception;

        public abstract void onSucceeded(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo);

        public abstract void onFailed(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo, CronetException cronetException);

        public void onCanceled(UrlRequest request, UrlResponseInfo info) {
        }
    }

    /**
     * The engine-supplied builder that UrlRequest.Builder wraps; its priority constants have the
     * same values (0 to 4) as the ones in Builder.
     */
    public abstract static class BuilderInternal {
        public static final int REQUEST_PRIORITY_IDLE = 0;
        public static final int REQUEST_PRIORITY_LOWEST = 1;
        public static final int REQUEST_PRIORITY_LOW = 2;
        public static final int REQUEST_PRIORITY_MEDIUM = 3;
        public static final int REQUEST_PRIORITY_HIGHEST = 4;

        /**
         * Each setter returns the builder so calls can be chained; whether it returns the same
         * instance is up to the implementation.
         */
        public abstract BuilderInternal setHttpMethod(String method);

        public abstract BuilderInternal addHeader(String header, String value);

        public abstract BuilderInternal disableCache();

        public abstract BuilderInternal setPriority(int priority);

        public abstract BuilderInternal setUploadDataProvider(UploadDataProvider uploadDataProvider, Executor executor);

        public abstract BuilderInternal allowDirectExecutor();

        public abstract UrlRequest build();

        public abstract String getHeader(String key);

        public abstract BuilderInternal disableResponseAutoUngzip();

        public abstract BuilderInternal setTimeout(int seconds);

        public abstract BuilderInternal setTCPConnectTimeout(int milliseconds);

        public abstract BuilderInternal setResponseHeaderRecvTimeout(int milliseconds);

        public abstract BuilderInternal setResponseBodyReadTimeout(int milliseconds);

        public abstract BuilderInternal setTag(Object tag);

        public abstract BuilderInternal setDestinationAddress(String IPAddress);

        public abstract BuilderInternal setRequestTag(String tag);
    }

    public static class Builder {
        /**
         * The values match BuilderInternal's constants exactly, since setPriority passes the int
         * through unchanged, e.g. REQUEST_PRIORITY_MEDIUM is 3 in both.
         */
        public static final int REQUEST_PRIORITY_IDLE = 0;
        public static final int REQUEST_PRIORITY_LOWEST = 1;
        public static final int REQUEST_PRIORITY_LOW = 2;
        public static final int REQUEST_PRIORITY_MEDIUM = 3;
        public static final int REQUEST_PRIORITY_HIGHEST = 4;
        /**
         * Assigned only in the constructor and never replaced, so all calls on this Builder reach
         * one internal builder.
         */
        private BuilderInternal mBuilderInternal;

        /**
         * A null engine throws NullPointerException here; checking url, callback and executor is
         * left to the engine.
         */
        public Builder(String url, Callback callback, Executor executor, TurbonetEngine turbonetEngine) {
            mBuilderInternal = turbonetEngine.newUrlRequestBuilderInternal(url, callback, executor);
        }

        public Builder setHttpMethod(String method) {
            mBuilderInternal.setHttpMethod(method);
            return this;
        }

        public Builder addHeader(String header, String value) {
            mBuilderInternal.addHeader(header, value);
            return this;
        }

        public Builder disableCache() {
            mBuilderInternal.disableCache();
            return this;
        }

        public Builder setPriority(int priority) {
            mBuilderInternal.setPriority(priority);
            return this;
        }

        public Builder setUploadDataProvider(UploadDataProvider uploadDataProvider, Executor executor) {
            mBuilderInternal.setUploadDataProvider(uploadDataProvider, executor);
            return this;
        }

        public Builder allowDirectExecutor() {
            mBuilderInternal.allowDirectExecutor();
            return this;
        }

        /**
         * Returns whatever request the internal builder creates; calling build() more than once
         * depends on that implementation.
         */
        public UrlRequest build() {
            return mBuilderInternal.build();
        }

        /**
         * Reads back a header set earlier on the internal builder, which lets callers inspect it
         * before build().
         */
        public String getHeader(String key) {
            return mBuilderInternal.getHeader(key);
        }

        public Builder disableResponseAutoUngzip() {
            mBuilderInternal.disableResponseAutoUngzip();
            return this;
        }

        public Builder setTimeout(int seconds) {
            mBuilderInternal.setTimeout(seconds);
            return this;
        }

        public Builder setTCPConnectTimeout(int milliseconds) {
            mBuilderInternal.setTCPConnectTimeout(milliseconds);
            return this;
        }

        public Builder setResponseHeaderRecvTimeout(int milliseconds) {
            mBuilderInternal.setResponseHeaderRecvTimeout(milliseconds);
            return this;
        }

        public Builder setResponseBodyReadTimeout(int milliseconds) {
            mBuilderInternal.setResponseBodyReadTimeout(milliseconds);
            return this;
        }

        public Builder setTag(Object tag) {
            mBuilderInternal.setTag(tag);
            return this;
        }

        public Builder setDestinationAddress(String IPAddress) {
            mBuilderInternal.setDestinationAddress(IPAddress);
            return this;
        }

        public Builder setRequestTag(String tag) {
            mBuilderInternal.setRequestTag(tag);
            return this;
        }
    }

    /**
     * Values passed to StatusListener.onStatus; they are declared alphabetically, not in numeric
     * order. INVALID is -1, IDLE is 0 and the rest run from 1 to 14.
     */
    public static class Status {
        public static final int CONNECTING = 10;
        public static final int DOWNLOADING_PAC_FILE = 5;
        public static final int ESTABLISHING_PROXY_TUNNEL = 8;
        public static final int IDLE = 0;
        public static final int INVALID = -1;
        public static final int READING_RESPONSE = 14;
        public static final int RESOLVING_HOST = 9;
        public static final int RESOLVING_HOST_IN_PAC_FILE = 7;
        public static final int RESOLVING_PROXY_FOR_URL = 6;
        public static final int SENDING_REQUEST = 12;
        public static final int SSL_HANDSHAKE = 11;
        public static final int WAITING_FOR_AVAILABLE_SOCKET = 2;
        public static final int WAITING_FOR_CACHE = 4;
        public static final int WAITING_FOR_DELEGATE = 3;
        public static final int WAITING_FOR_RESPONSE = 13;
        public static final int WAITING_FOR_STALLED_SOCKET_POOL = 1;

        /**
         * The private constructor means this class only holds constants and is never instantiated.
         */
        private Status() {
        }
    }
}
