package com.baidu.turbonet.net;

import java.util.List;
import java.util.Map;

/**
 * What a request learned of its response: status, headers and the URLs it went through.
 */
public abstract class UrlResponseInfo {
    /** The URL this response came from, the last of getUrlChain(). */
    public abstract String getUrl();

    public abstract List<String> getUrlChain();

    public abstract int getHttpStatusCode();

    public abstract String getHttpStatusText();

    public abstract List<Map.Entry<String, String>> getAllHeadersAsList();

    public abstract Map<String, List<String>> getAllHeaders();

    public abstract boolean wasCached();

    public abstract String getNegotiatedProtocol();

    public abstract String getProxyServer();

    public abstract long getReceivedByteCount();
}
