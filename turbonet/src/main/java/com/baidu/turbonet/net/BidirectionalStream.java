package com.baidu.turbonet.net;

import java.nio.ByteBuffer;

/**
 * A stream whose request body is written and whose response body is read piece by piece. Built
 * with ExperimentalCronetEngine.newBidirectionalStreamBuilder; callbacks come on the executor
 * given there.
 */
public abstract class BidirectionalStream {
    public abstract static class Builder {
        public static final int STREAM_PRIORITY_IDLE = 0;
        public static final int STREAM_PRIORITY_LOWEST = 1;
        public static final int STREAM_PRIORITY_LOW = 2;
        public static final int STREAM_PRIORITY_MEDIUM = 3;
        public static final int STREAM_PRIORITY_HIGHEST = 4;

        /** "POST" unless set. */
        public abstract Builder setHttpMethod(String method);

        public abstract Builder addHeader(String header, String value);

        /** One of the STREAM_PRIORITY_ constants; STREAM_PRIORITY_MEDIUM unless set. */
        public abstract Builder setPriority(int priority);

        /**
         * When true, the request headers wait for the first flush() and go out together with the
         * data flushed then, instead of going out at start().
         */
        public abstract Builder delayRequestHeadersUntilFirstFlush(
                boolean delayRequestHeadersUntilFirstFlush);

        public abstract BidirectionalStream build();
    }

    public abstract static class Callback {
        /** write() and flush() may be called from here on. */
        public abstract void onStreamReady(BidirectionalStream stream);

        /** read() may be called from here on. */
        public abstract void onResponseHeadersReceived(
                BidirectionalStream stream, UrlResponseInfo info);

        /**
         * The data read lies between the buffer's position at read() and its position now;
         * endOfStream comes with no data.
         */
        public abstract void onReadCompleted(BidirectionalStream stream, UrlResponseInfo info,
                ByteBuffer buffer, boolean endOfStream);

        /** info is null when the response headers have not come yet. */
        public abstract void onWriteCompleted(BidirectionalStream stream, UrlResponseInfo info,
                ByteBuffer buffer, boolean endOfStream);

        /** Both directions ended: the last write had endOfStream, and a read found the end. */
        public abstract void onSucceeded(BidirectionalStream stream, UrlResponseInfo info);

        public abstract void onFailed(
                BidirectionalStream stream, UrlResponseInfo info, CronetException error);

        public void onCanceled(BidirectionalStream stream, UrlResponseInfo info) {}
    }

    public abstract void start();

    /** Reads into the buffer from its position to its limit; only after the response headers. */
    public abstract void read(ByteBuffer buffer);

    /**
     * Queues the buffer's data, from its position to its limit, until the next flush(). The
     * buffer must not be changed until onWriteCompleted gives it back.
     */
    public abstract void write(ByteBuffer buffer, boolean endOfStream);

    /** Sends the queued writes, and the request headers if they were delayed. */
    public abstract void flush();

    public abstract void cancel();

    public abstract boolean isDone();
}
