/*
 * Holds the outcome of one finished request exactly as passed to the constructor: URL, extra
 * objects, timing, finish reason, response and exception. Nothing is checked or copied, so each
 * getter returns the stored reference, which may be null.
 */
package com.baidu.turbonet.net.impl;

import com.baidu.turbonet.net.CronetException;
import com.baidu.turbonet.net.RequestFinishedInfo;
import com.baidu.turbonet.net.RequestTimeInfo;
import com.baidu.turbonet.net.UrlResponseInfo;

import java.util.Collection;
import java.util.Collections;

/**
 * Implementation of {@link RequestFinishedInfo}.
 */
public class RequestFinishedInfoImpl extends RequestFinishedInfo {
    private final String mUrl;
    private final Collection<Object> mAnnotations;
    private final RequestTimeInfo mRequestTimeInfo;
    private final int mFinishedReason;
    private final UrlResponseInfo mResponseInfo;
    private final CronetException mException;

    public RequestFinishedInfoImpl(String url, Collection<Object> annotations,
            RequestTimeInfo requestTimeInfo, int finishedReason, UrlResponseInfo responseInfo,
            CronetException exception) {
        mUrl = url;
        // Kept by reference, so later changes to the caller's collection show through
        // getAnnotations().
        mAnnotations = annotations;
        mRequestTimeInfo = requestTimeInfo;
        mFinishedReason = finishedReason;
        mResponseInfo = responseInfo;
        mException = exception;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public Collection<Object> getAnnotations() {
        // A null annotation collection reads as an empty list, so callers can iterate without a
        // null check.
        return mAnnotations == null ? Collections.emptyList() : mAnnotations;
    }

    @Override
    public RequestTimeInfo getRequestTimeInfo() {
        return mRequestTimeInfo;
    }

    @Override
    public int getFinishedReason() {
        return mFinishedReason;
    }

    @Override
    public UrlResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    @Override
    public CronetException getException() {
        return mException;
    }
}
