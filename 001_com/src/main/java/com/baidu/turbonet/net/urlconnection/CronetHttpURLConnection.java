package com.baidu.turbonet.net.urlconnection;

import com.baidu.turbonet.net.ExperimentalCronetEngine;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

// SKELETON: to be completed with the URLConnection issue.
public class CronetHttpURLConnection extends HttpURLConnection {
    private CronetHttpURLConnection(URL url) {
        super(url);
    }

    public static HttpURLConnection openConnection(URL url, ExperimentalCronetEngine engine,
            Proxy proxy) throws IOException {
        return new CronetHttpURLConnection(url);
    }

    @Override public void disconnect() {}
    @Override public boolean usingProxy() { return false; }
    @Override public void connect() throws IOException {}
}
