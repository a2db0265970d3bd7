package com.baidu.turbonet.net;

import java.util.Collection;
import java.util.concurrent.Executor;

/**
 * What a finished request reports to the engine's request-finished listeners.
 */
public abstract class RequestFinishedInfo {
    public static final int SUCCEEDED = 0;
    public static final int FAILED = 1;
    public static final int CANCELED = 2;

    /** Hears finished requests on the executor it is built with. */
    public abstract static class Listener {
        private final Executor mExecutor;

        public Listener(Executor executor) {
            if (executor == null) {
                throw new IllegalStateException("Executor must not be null");
            }
            mExecutor = executor;
        }

        public abstract void onRequestFinished(RequestFinishedInfo requestInfo);

        public Executor getExecutor() {
            return mExecutor;
        }
    }

    public abstract String getUrl();

    public abstract Collection<Object> getAnnotations();

    public abstract RequestTimeInfo getRequestTimeInfo();

    /** SUCCEEDED, FAILED or CANCELED. */
    public abstract int getFinishedReason();

    /** Null when no response was received. */
    public abstract UrlResponseInfo getResponseInfo();

    /** Null unless the request failed. */
    public abstract CronetException getException();
}
