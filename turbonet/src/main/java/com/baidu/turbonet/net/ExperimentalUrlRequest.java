/*
 * Narrows UrlRequest.BuilderInternal so every setter returns the experimental builder. Chained
 * calls keep that type until build() yields an ExperimentalUrlRequest.
 */
package com.baidu.turbonet.net;

import java.util.concurrent.Executor;

/**
 * UrlRequest with the experimental builder settings.
 */
public abstract class ExperimentalUrlRequest extends UrlRequest {
    /**
     * Each override below only restates the parent's method with this narrower return type.
     */
    public abstract static class Builder extends UrlRequest.BuilderInternal {
        @Override
        public abstract Builder setHttpMethod(String method);

        @Override
        public abstract Builder addHeader(String header, String value);

        @Override
        public abstract Builder disableCache();

        @Override
        public abstract Builder setPriority(int priority);

        @Override
        public abstract Builder setUploadDataProvider(
                UploadDataProvider uploadDataProvider, Executor executor);

        @Override
        public abstract Builder allowDirectExecutor();

        /**
         * The covariant return spares callers a cast from UrlRequest.
         */
        @Override
        public abstract ExperimentalUrlRequest build();
    }
}
