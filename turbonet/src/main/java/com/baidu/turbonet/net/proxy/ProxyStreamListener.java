package com.baidu.turbonet.net.proxy;

/**
 * Hears how a ProxyInputStream's reading ended, with the bytes read up to then.
 */
public interface ProxyStreamListener {
    void onComplete(long bytesRead);

    void onCancelled(long bytesRead);

    void onError(Exception exception, long bytesRead);
}
