/*
 * Collects the settings of a bidirectional stream and hands them to the engine's
 * createBidirectionalStream in one call when build() runs. Each required argument and each header
 * name and value is checked for null, and the first null throws NullPointerException. The method
 * defaults to POST and the priority to medium. The settings are plain fields without
 * synchronization.
 */
package com.baidu.turbonet.net.impl;

import com.baidu.turbonet.net.BidirectionalStream;
import com.baidu.turbonet.net.ExperimentalBidirectionalStream;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Implementation of {@link ExperimentalBidirectionalStream.Builder}: keeps the settings and hands
 * them to the engine's createBidirectionalStream. Annotations and traffic-stats values keep their
 * defaults.
 */
public class BidirectionalStreamBuilderImpl extends ExperimentalBidirectionalStream.Builder {
    /**
     * These four required settings are fixed at construction and are never null.
     */
    private final String mUrl;
    private final BidirectionalStream.Callback mCallback;
    private final Executor mExecutor;
    private final CronetEngineBase mCronetEngine;
    private String mHttpMethod = "POST";
    /**
     * Each header is stored as an immutable entry, so a name may repeat and the order of the
     * addHeader calls is kept.
     */
    private final List<Map.Entry<String, String>> mRequestHeaders = new ArrayList<>();
    /**
     * Stored as given, because setPriority does not check its range.
     */
    private int mPriority = STREAM_PRIORITY_MEDIUM;
    /**
     * False by default, so the stream sends its headers when it starts rather than waiting for the
     * first flush.
     */
    private boolean mDelayRequestHeadersUntilFirstFlush;

    /**
     * Package-private, so only code in this package creates builders. Arguments are checked in the
     * order url, callback, executor, engine.
     */
    BidirectionalStreamBuilderImpl(String url, BidirectionalStream.Callback callback,
            Executor executor, CronetEngineBase cronetEngine) {
        if (url == null) {
            throw new NullPointerException("URL is required.");
        }
        if (callback == null) {
            throw new NullPointerException("Callback is required.");
        }
        if (executor == null) {
            throw new NullPointerException("Executor is required.");
        }
        if (cronetEngine == null) {
            throw new NullPointerException("CronetEngine is required.");
        }
        mUrl = url;
        mCallback = callback;
        mExecutor = executor;
        mCronetEngine = cronetEngine;
    }

    @Override
    public BidirectionalStreamBuilderImpl setHttpMethod(String method) {
        if (method == null) {
            throw new NullPointerException("Method is required.");
        }
        mHttpMethod = method;
        return this;
    }

    @Override
    public BidirectionalStreamBuilderImpl addHeader(String header, String value) {
        if (header == null) {
            throw new NullPointerException("Invalid header name.");
        }
        if (value == null) {
            throw new NullPointerException("Invalid header value.");
        }
        mRequestHeaders.add(new AbstractMap.SimpleImmutableEntry<>(header, value));
        return this;
    }

    @Override
    public BidirectionalStreamBuilderImpl setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    @Override
    public BidirectionalStreamBuilderImpl delayRequestHeadersUntilFirstFlush(
            boolean delayRequestHeadersUntilFirstFlush) {
        mDelayRequestHeadersUntilFirstFlush = delayRequestHeadersUntilFirstFlush;
        return this;
    }

    @Override
    public ExperimentalBidirectionalStream build() {
        // The stream is made from the settings as they stand at this call. The last four arguments
        // leave the traffic-stats tag and uid unset (false with 0).
        return mCronetEngine.createBidirectionalStream(mUrl, mCallback, mExecutor, mHttpMethod,
                mRequestHeaders, mPriority, mDelayRequestHeadersUntilFirstFlush,
                Collections.emptyList(), false, 0, false, 0);
    }
}
