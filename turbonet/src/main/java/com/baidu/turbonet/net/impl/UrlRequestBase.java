package com.baidu.turbonet.net.impl;

import com.baidu.turbonet.net.ExperimentalUrlRequest;
import com.baidu.turbonet.net.UploadDataProvider;

import java.util.concurrent.Executor;

/**
 * Base class for requests: what the builder sets on a request before it starts.
 */
public abstract class UrlRequestBase extends ExperimentalUrlRequest {
    protected abstract void setHttpMethod(String method);

    protected abstract void addHeader(String header, String value);

    protected abstract void setUploadDataProvider(
            UploadDataProvider uploadDataProvider, Executor executor);
}
