/*
 * Carries a public error code and a separate internal code for a failed request, and gives retry
 * advice based on the public code alone.
 */
package com.baidu.turbonet.net.impl;

import com.baidu.turbonet.net.NetworkException;

/**
 * Implementation of {@link NetworkException}.
 */
public class NetworkExceptionImpl extends NetworkException {
    protected final int mErrorCode;
    protected final int mCronetInternalErrorCode;

    public NetworkExceptionImpl(String message, int errorCode, int cronetInternalErrorCode) {
        super(message, null);
        mErrorCode = errorCode;
        mCronetInternalErrorCode = cronetInternalErrorCode;
    }

    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public int getCronetInternalErrorCode() {
        return mCronetInternalErrorCode;
    }

    @Override
    public boolean immediatelyRetryable() {
        // Only these five codes count as worth retrying at once; any other code, including unknown
        // ones, returns false.
        switch (mErrorCode) {
            case ERROR_NETWORK_CHANGED:
            case ERROR_TIMED_OUT:
            case ERROR_CONNECTION_CLOSED:
            case ERROR_CONNECTION_TIMED_OUT:
            case ERROR_CONNECTION_RESET:
                return true;
            default:
                return false;
        }
    }

    @Override
    public String getMessage() {
        // Example: message "failed", code 2 and internal code 0 give "failed, ErrorCode=2"; a
        // nonzero internal code is appended as ", InternalErrorCode=" followed by its value.
        return super.getMessage() + ", ErrorCode=" + mErrorCode
                + (mCronetInternalErrorCode != 0
                                ? ", InternalErrorCode=" + mCronetInternalErrorCode
                                : "");
    }
}
