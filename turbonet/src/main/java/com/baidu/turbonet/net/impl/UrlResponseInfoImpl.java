/*
 * Holds the facts of one response: its URL chain, status, headers, cache flag, negotiated protocol
 * and proxy, plus a received byte count that setReceivedByteCount can change after construction.
 * headersFromArray turns the flat name/value array into the header list, which is kept in arrival
 * order. getAllHeaders regroups that list by name, building a new map on each call.
 */
package com.baidu.turbonet.net.impl;

import com.baidu.turbonet.net.UrlResponseInfo;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Implementation of {@link UrlResponseInfo}.
 */
public final class UrlResponseInfoImpl extends UrlResponseInfo {
    private final List<String> mResponseInfoUrlChain;
    private final int mHttpStatusCode;
    private final String mHttpStatusText;
    private final boolean mWasCached;
    private final List<Map.Entry<String, String>> mAllHeadersList;
    private final String mNegotiatedProtocol;
    private final String mProxyServer;
    private final AtomicLong mReceivedByteCount;

    public UrlResponseInfoImpl(List<String> urlChain, int httpStatusCode, String httpStatusText,
            List<Map.Entry<String, String>> allHeadersList, boolean wasCached,
            String negotiatedProtocol, String proxyServer, long receivedByteCount) {
        // Collections.unmodifiableList wraps the passed list without copying it, so later changes
        // the caller makes to that list still show through.
        mResponseInfoUrlChain = Collections.unmodifiableList(urlChain);
        mHttpStatusCode = httpStatusCode;
        mHttpStatusText = httpStatusText;
        mAllHeadersList = Collections.unmodifiableList(allHeadersList);
        mWasCached = wasCached;
        mNegotiatedProtocol = negotiatedProtocol;
        mProxyServer = proxyServer;
        // An AtomicLong, so a count stored by setReceivedByteCount on one thread is seen by
        // getReceivedByteCount on another.
        mReceivedByteCount = new AtomicLong(receivedByteCount);
    }

    /** Headers from the native side come as name, value, name, value... */
    static List<Map.Entry<String, String>> headersFromArray(String[] headers) {
        List<Map.Entry<String, String>> list = new ArrayList<>();
        // The loop stops at the last complete pair, so an odd length drops the trailing name:
        // ["A","1","B"] gives just A=1, because at i=2 the test 3 < 3 fails.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            list.add(new AbstractMap.SimpleImmutableEntry<>(headers[i], headers[i + 1]));
        }
        return list;
    }

    @Override
    public String getUrl() {
        // The chain must hold at least one URL, or get(-1) throws; the last entry is returned.
        return mResponseInfoUrlChain.get(mResponseInfoUrlChain.size() - 1);
    }

    @Override
    public List<String> getUrlChain() {
        return mResponseInfoUrlChain;
    }

    @Override
    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    @Override
    public String getHttpStatusText() {
        return mHttpStatusText;
    }

    @Override
    public List<Map.Entry<String, String>> getAllHeadersAsList() {
        return mAllHeadersList;
    }

    @Override
    public Map<String, List<String>> getAllHeaders() {
        // Keys compare without case, and the first spelling seen is kept: "Set-Cookie: a" then
        // "set-cookie: b" gives one key "Set-Cookie" mapped to [a, b].
        Map<String, List<String>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, String> entry : mAllHeadersList) {
            map.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(entry.getValue());
        }
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            // A TreeMap entry set allows setValue, which lets each value list be made read-only in
            // place before the map itself is wrapped.
            entry.setValue(Collections.unmodifiableList(entry.getValue()));
        }
        return Collections.unmodifiableMap(map);
    }

    @Override
    public boolean wasCached() {
        return mWasCached;
    }

    @Override
    public String getNegotiatedProtocol() {
        return mNegotiatedProtocol;
    }

    @Override
    public String getProxyServer() {
        return mProxyServer;
    }

    @Override
    public long getReceivedByteCount() {
        return mReceivedByteCount.get();
    }

    void setReceivedByteCount(long currentReceivedByteCount) {
        mReceivedByteCount.set(currentReceivedByteCount);
    }
}
