package com.baidu.turbonet.net;

/**
 * Times of a request's phases, in milliseconds since the epoch; -1 where a phase did not happen.
 */
public class RequestTimeInfo {
    private final long[] mTimes;

    /**
     * Times in the order: request start, proxy start, proxy end, DNS start, DNS end, connect
     * start, connect end, SSL start, SSL end, sending start, sending end, response start, request
     * end.
     */
    public RequestTimeInfo(long[] times) {
        mTimes = times.clone();
    }

    public long getRequestStartMs() { return mTimes[0]; }
    public long getProxyStartMs() { return mTimes[1]; }
    public long getProxyEndMs() { return mTimes[2]; }
    public long getDnsStartMs() { return mTimes[3]; }
    public long getDnsEndMs() { return mTimes[4]; }
    public long getConnectStartMs() { return mTimes[5]; }
    public long getConnectEndMs() { return mTimes[6]; }
    public long getSslStartMs() { return mTimes[7]; }
    public long getSslEndMs() { return mTimes[8]; }
    public long getSendingStartMs() { return mTimes[9]; }
    public long getSendingEndMs() { return mTimes[10]; }
    public long getResponseStartMs() { return mTimes[11]; }
    public long getRequestEndMs() { return mTimes[12]; }
}
