/*
 * Narrows the bidirectional stream builder so each setter returns the experimental builder type.
 * Chained calls stay typed all the way to build(), which yields an
 * ExperimentalBidirectionalStream.
 */
package com.baidu.turbonet.net;

/**
 * BidirectionalStream with the experimental builder.
 */
public abstract class ExperimentalBidirectionalStream extends BidirectionalStream {
    public abstract static class Builder extends BidirectionalStream.Builder {
        @Override
        public abstract Builder setHttpMethod(String method);

        @Override
        public abstract Builder addHeader(String header, String value);

        @Override
        public abstract Builder setPriority(int priority);

        @Override
        public abstract Builder delayRequestHeadersUntilFirstFlush(
                boolean delayRequestHeadersUntilFirstFlush);

        /**
         * The covariant return lets callers get the experimental stream without a cast.
         */
        @Override
        public abstract ExperimentalBidirectionalStream build();
    }
}
