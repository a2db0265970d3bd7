/*
 * Collects a request's settings until build() asks the engine to create the request with the URL,
 * callback, executor, priority, cache flag and direct-executor flag. It then applies every other
 * stored setting to the returned request: method, headers and upload provider first, then the
 * options, and settings left at their defaults are not passed on. build() does not reset the
 * builder, so each call makes a new request with the same settings.
 */
package com.baidu.turbonet.net.impl;

import android.util.Pair;

import com.baidu.turbonet.net.ExperimentalUrlRequest;
import com.baidu.turbonet.net.UploadDataProvider;
import com.baidu.turbonet.net.UrlRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executor;

/**
 * Implementation of {@link ExperimentalUrlRequest.Builder}: keeps the settings and hands them to
 * the engine's createRequest, then to the request it returns.
 */
public class UrlRequestBuilderImpl extends ExperimentalUrlRequest.Builder {
    /**
     * Passed to createRequest as the idempotency value, since this builder offers no setter for
     * it.
     */
    private static final int IDEMPOTENCY_UNKNOWN = 0;

    private final CronetEngineBase mCronetEngine;
    private final String mUrl;
    private final UrlRequest.Callback mCallback;
    private final Executor mExecutor;
    private String mMethod;
    private final ArrayList<Pair<String, String>> mRequestHeaders = new ArrayList<>();
    private boolean mDisableCache;
    /**
     * Sent to createRequest unchanged; no range check is made here.
     */
    private int mPriority = REQUEST_PRIORITY_MEDIUM;
    private UploadDataProvider mUploadDataProvider;
    private Executor mUploadDataProviderExecutor;
    private boolean mAllowDirectExecutor;
    private boolean mDisableResponseAutoUngzip;
    /**
     * The four timeouts default to 0, which build() treats as unset.
     */
    private int mTimeoutSeconds;
    private int mTCPConnectTimeoutMs;
    private int mResponseHeaderRecvTimeoutMs;
    private int mResponseBodyReadTimeoutMs;
    private Object mTag;
    private String mDestinationAddress;
    private String mRequestTag;

    UrlRequestBuilderImpl(String url, UrlRequest.Callback callback, Executor executor,
            CronetEngineBase cronetEngine) {
        // All four are checked up front, so a missing one fails at construction rather than at
        // build().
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
    public UrlRequestBuilderImpl setHttpMethod(String method) {
        if (method == null) {
            throw new NullPointerException("Method is required.");
        }
        mMethod = method;
        return this;
    }

    @Override
    public UrlRequestBuilderImpl addHeader(String header, String value) {
        if (header == null) {
            throw new NullPointerException("Invalid header name.");
        }
        if (value == null) {
            throw new NullPointerException("Invalid header value.");
        }
        // Headers are kept in the order added and duplicates are not merged; build() adds each
        // pair to the request in that order.
        mRequestHeaders.add(Pair.create(header, value));
        return this;
    }

    @Override
    public String getHeader(String key) {
        // Returns the value of the first header whose name matches key ignoring case; a null key
        // matches none and yields null.
        for (Pair<String, String> header : mRequestHeaders) {
            if (header.first.equalsIgnoreCase(key)) {
                return header.second;
            }
        }
        return null;
    }

    @Override
    public UrlRequestBuilderImpl disableCache() {
        mDisableCache = true;
        return this;
    }

    @Override
    public UrlRequestBuilderImpl setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    @Override
    public UrlRequestBuilderImpl setUploadDataProvider(
            UploadDataProvider uploadDataProvider, Executor executor) {
        if (uploadDataProvider == null) {
            throw new NullPointerException("Invalid UploadDataProvider.");
        }
        if (executor == null) {
            throw new NullPointerException("Invalid UploadDataProvider Executor.");
        }
        // POST is filled in only if no method was set yet. Example: setUploadDataProvider followed
        // by setHttpMethod("PUT") sends PUT, and setHttpMethod("PUT") called first also keeps PUT.
        if (mMethod == null) {
            mMethod = "POST";
        }
        mUploadDataProvider = uploadDataProvider;
        mUploadDataProviderExecutor = executor;
        return this;
    }

    @Override
    public UrlRequestBuilderImpl allowDirectExecutor() {
        mAllowDirectExecutor = true;
        return this;
    }

    @Override
    public UrlRequestBuilderImpl disableResponseAutoUngzip() {
        mDisableResponseAutoUngzip = true;
        return this;
    }

    @Override
    public UrlRequestBuilderImpl setTimeout(int seconds) {
        mTimeoutSeconds = seconds;
        return this;
    }

    @Override
    public UrlRequestBuilderImpl setTCPConnectTimeout(int milliseconds) {
        mTCPConnectTimeoutMs = milliseconds;
        return this;
    }

    @Override
    public UrlRequestBuilderImpl setResponseHeaderRecvTimeout(int milliseconds) {
        mResponseHeaderRecvTimeoutMs = milliseconds;
        return this;
    }

    @Override
    public UrlRequestBuilderImpl setResponseBodyReadTimeout(int milliseconds) {
        mResponseBodyReadTimeoutMs = milliseconds;
        return this;
    }

    @Override
    public UrlRequestBuilderImpl setTag(Object tag) {
        mTag = tag;
        return this;
    }

    @Override
    public UrlRequestBuilderImpl setDestinationAddress(String IPAddress) {
        mDestinationAddress = IPAddress;
        return this;
    }

    @Override
    public UrlRequestBuilderImpl setRequestTag(String tag) {
        mRequestTag = tag;
        return this;
    }

    @Override
    public UrlRequestBase build() {
        // Apart from the URL, callback, executor, priority, cache flag and direct-executor flag,
        // every argument is fixed: an empty list, false, 0, null and unknown idempotency, because
        // this builder has no setters for them.
        final UrlRequestBase request = mCronetEngine.createRequest(mUrl, mCallback, mExecutor,
                mPriority, Collections.emptyList(), mDisableCache, false, mAllowDirectExecutor,
                false, 0, false, 0, null, IDEMPOTENCY_UNKNOWN);
        // A null method is not passed, which leaves the request's own default in place.
        if (mMethod != null) {
            request.setHttpMethod(mMethod);
        }
        for (Pair<String, String> header : mRequestHeaders) {
            request.addHeader(header.first, header.second);
        }
        if (mUploadDataProvider != null) {
            request.setUploadDataProvider(mUploadDataProvider, mUploadDataProviderExecutor);
        }
        if (mDisableResponseAutoUngzip) {
            request.disableResponseAutoUngzip();
        }
        // Only positive values reach the request; setTimeout(0) or a negative value leaves the
        // request's own timeout unchanged. The overall timeout is in seconds and the other three
        // are in milliseconds.
        if (mTimeoutSeconds > 0) {
            request.setTimeout(mTimeoutSeconds);
        }
        if (mTCPConnectTimeoutMs > 0) {
            request.setTCPConnectTimeout(mTCPConnectTimeoutMs);
        }
        if (mResponseHeaderRecvTimeoutMs > 0) {
            request.setResponseHeaderRecvTimeout(mResponseHeaderRecvTimeoutMs);
        }
        if (mResponseBodyReadTimeoutMs > 0) {
            request.setResponseBodyReadTimeout(mResponseBodyReadTimeoutMs);
        }
        // The tag, destination address and request tag are passed only when set to a non-null
        // value.
        if (mTag != null) {
            request.setTag(mTag);
        }
        if (mDestinationAddress != null) {
            request.setDestinationAddress(mDestinationAddress);
        }
        if (mRequestTag != null) {
            request.setRequestTag(mRequestTag);
        }
        return request;
    }
}
