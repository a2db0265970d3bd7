/*
 * Abstract engine base that turns request builders into requests. newUrlRequestBuilderInternal
 * returns a UrlRequestBuilderImpl bound to this engine. Subclasses supply createRequest and
 * createBidirectionalStream, which take every per-request option as a separate argument. The three
 * annotations are kept only in source, so they mark int parameters such as priority and
 * idempotency for tooling but enforce nothing at runtime.
 */
package com.baidu.turbonet.net.impl;

import androidx.annotation.Nullable;

import com.baidu.turbonet.net.BidirectionalStream;
import com.baidu.turbonet.net.ExperimentalBidirectionalStream;
import com.baidu.turbonet.net.ExperimentalCronetEngine;
import com.baidu.turbonet.net.ExperimentalUrlRequest;
import com.baidu.turbonet.net.RequestFinishedInfo;
import com.baidu.turbonet.net.UrlRequest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Base class that provides common implementation for starting requests.
 */
public abstract class CronetEngineBase extends ExperimentalCronetEngine {
    /**
     * Priority parameter suite.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RequestPriority {}

    /**
     * Class to be used to prioritize HTTP streams.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface StreamPriority {}

    /**
     * Class to be used to specify idempotency for a request.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Idempotency {}

    /**
     * Each traffic-stats tag and uid comes with a boolean, so a caller can tell apart a value that
     * was given from one that was left out, even when the value is zero.
     */
    protected abstract UrlRequestBase createRequest(String url, UrlRequest.Callback callback,
            Executor executor, int priority, Collection<Object> connectionAnnotations,
            boolean disableCache, boolean disableConnectionMigration, boolean allowDirectExecutor,
            boolean trafficStatsTagSet, int trafficStatsTag, boolean trafficStatsUidSet,
            int trafficStatsUid, @Nullable RequestFinishedInfo.Listener requestFinishedListener,
            @Idempotency int idempotency);

    /**
     * Request headers come as an ordered list of entries rather than a Map, so the same header
     * name may appear more than once and the order is kept.
     */
    protected abstract ExperimentalBidirectionalStream createBidirectionalStream(String url,
            BidirectionalStream.Callback callback, Executor executor, String httpMethod,
            List<Map.Entry<String, String>> requestHeaders, int priority,
            boolean delayRequestHeadersUntilFirstFlush, Collection<Object> connectionAnnotations,
            boolean trafficStatsTagSet, int trafficStatsTag, boolean trafficStatsUidSet,
            int trafficStatsUid);

    @Override
    public ExperimentalUrlRequest.Builder newUrlRequestBuilderInternal(
            String url, UrlRequest.Callback callback, Executor executor) {
        // Returns a new builder on each call and passes this engine along with the url, callback
        // and executor, which are not checked here.
        return new UrlRequestBuilderImpl(url, callback, executor, this);
    }
}
