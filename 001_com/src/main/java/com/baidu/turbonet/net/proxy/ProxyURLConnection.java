package com.baidu.turbonet.net.proxy;

import com.baidu.turbonet.net.ExperimentalCronetEngine;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

// SKELETON: to be completed with the URLConnection issue.
public class ProxyURLConnection extends HttpURLConnection {
    public ProxyURLConnection(URL url, ExperimentalCronetEngine turbonetEngine,
            HttpURLConnection fallbackConnection, ProxyConfig proxyConfig) {
        super(url);
    }

    @Override public void disconnect() {}
    @Override public boolean usingProxy() { return false; }
    @Override public void connect() throws IOException {}
}
