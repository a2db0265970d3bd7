/*
 * Declares the engine's experimental calls, which an implementation supplies. The stream builder
 * ties its callback to the executor that will run it, and request-finished listeners are added and
 * removed in matching pairs.
 */
package com.baidu.turbonet.net;

import java.util.concurrent.Executor;

/**
 * TurbonetEngine with the experimental calls: bidirectional streams, NetLog to a folder, network
 * quality estimates and request-finished listeners.
 */
public abstract class ExperimentalCronetEngine extends TurbonetEngine {
    /**
     * Values getEffectiveConnectionType returns, numbered 0 to 5 in the order listed.
     */
    public static final int EFFECTIVE_CONNECTION_TYPE_UNKNOWN = 0;
    public static final int EFFECTIVE_CONNECTION_TYPE_OFFLINE = 1;
    public static final int EFFECTIVE_CONNECTION_TYPE_SLOW_2G = 2;
    public static final int EFFECTIVE_CONNECTION_TYPE_2G = 3;
    public static final int EFFECTIVE_CONNECTION_TYPE_3G = 4;
    public static final int EFFECTIVE_CONNECTION_TYPE_4G = 5;

    /**
     * The returned builder is the experimental type, so its setters chain without casts before
     * build().
     */
    public abstract ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(
            String url, BidirectionalStream.Callback callback, Executor executor);

    /**
     * dirPath names a folder, not a single file; logAll and maxSize go to the implementation
     * unchanged.
     */
    public abstract void startNetLogToDisk(String dirPath, boolean logAll, int maxSize);

    /** One of the EFFECTIVE_CONNECTION_TYPE_ constants. */
    public abstract int getEffectiveConnectionType();

    public abstract int getHttpRttMs();

    public abstract int getTransportRttMs();

    public abstract int getDownstreamThroughputKbps();

    public abstract void addRequestFinishedListener(RequestFinishedInfo.Listener listener);

    /**
     * Takes the same listener object given to addRequestFinishedListener.
     */
    public abstract void removeRequestFinishedListener(RequestFinishedInfo.Listener listener);
}
