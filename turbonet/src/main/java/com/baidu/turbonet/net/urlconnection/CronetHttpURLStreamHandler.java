/*
 * Sends http and https URL connections through a Turbonet engine and keeps the platform's own
 * handlers as a source of an ordinary connection. The constructor looks up each original handler's
 * openConnection(URL) by reflection. getFallbackConnection calls the matching one for each
 * request, and openConnection(URL) hands that result, null or not, to ProxyURLConnection with the
 * shared ProxyConfig.
 */
package com.baidu.turbonet.net.urlconnection;

import android.util.Log;

import com.baidu.turbonet.net.ExperimentalCronetEngine;
import com.baidu.turbonet.net.proxy.ProxyConfig;
import com.baidu.turbonet.net.proxy.ProxyURLConnection;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;

class CronetHttpURLStreamHandler extends URLStreamHandler {
    private static final String TAG = "chromium";

    private final ExperimentalCronetEngine mTurbonetEngine;

    private ProxyConfig mProxyConfig;
    private URLStreamHandler mOriginalHttpHandler;
    private URLStreamHandler mOriginalHttpsHandler;
    private Method mOriginalHttpOpenConnection;
    private Method mOriginalHttpsOpenConnection;

    public CronetHttpURLStreamHandler(ExperimentalCronetEngine turbonetEngine, ProxyConfig proxyConfig,
                                      URLStreamHandler originalHttp, URLStreamHandler originalHttps) {
        mTurbonetEngine = turbonetEngine;

        mProxyConfig = proxyConfig;
        mOriginalHttpHandler = originalHttp;
        mOriginalHttpsHandler = originalHttps;

        // Reflection is set up only when both handlers are known; otherwise both Method fields
        // stay null and getFallbackConnection returns null for every URL.
        if (mOriginalHttpHandler != null && mOriginalHttpsHandler != null) {
            Class[] paramTypes = new Class[]{URL.class};
            try {
                // getDeclaredMethod finds only a method declared on the handler's own class, not
                // an inherited one; setAccessible allows a non-public override to be invoked.
                mOriginalHttpOpenConnection = originalHttp.getClass().
                        getDeclaredMethod("openConnection", paramTypes);
                mOriginalHttpOpenConnection.setAccessible(true);

                mOriginalHttpsOpenConnection = originalHttps.getClass().
                        getDeclaredMethod("openConnection", paramTypes);
                mOriginalHttpsOpenConnection.setAccessible(true);
            } catch (NoSuchMethodException e) {
                // If the http lookup succeeded but the https one threw, the https side reuses the
                // http Method; if the http lookup threw, both stay null.
                if (mOriginalHttpOpenConnection != null) {
                    mOriginalHttpsOpenConnection = mOriginalHttpOpenConnection;
                }
            }
        }
    }

    @Override
    public URLConnection openConnection(URL url)
            throws IOException {
        URLConnection fallbackConnection = getFallbackConnection(url);

        // With no platform connection, a NATIVE lib type is switched to TURBONET; this ProxyConfig
        // object is shared by the factory and all its handlers, so later connections see the
        // change too.
        if (fallbackConnection == null
                && mProxyConfig.libType() == ProxyConfig.LibType.NATIVE) {
            mProxyConfig.setLibType(ProxyConfig.LibType.TURBONET);
        }

        return new ProxyURLConnection(url, mTurbonetEngine,
                                      (HttpURLConnection) fallbackConnection, mProxyConfig);
    }

    @Override
    public URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        // An explicit Proxy skips both the platform handlers and the ProxyConfig.
        return CronetHttpURLConnection.openConnection(url, mTurbonetEngine, proxy);
    }

    private URLConnection getFallbackConnection(URL url) {
        if (mOriginalHttpOpenConnection == null || mOriginalHttpsOpenConnection == null) {
            return null;
        }

        try {
            boolean openHttps = url.toString().toLowerCase(Locale.ENGLISH).startsWith("https");

            return openHttps ?
                   (URLConnection) mOriginalHttpsOpenConnection.invoke(mOriginalHttpsHandler, url) :
                   (URLConnection) mOriginalHttpOpenConnection.invoke(mOriginalHttpHandler, url);
        } catch (IllegalAccessException e) {
            // A failed reflective call is logged and reported as null, the same as when no Method
            // was found.
            Log.e(TAG, "IllegalAccessException when getting original URLConnection");
        } catch (InvocationTargetException e) {
            Log.e(TAG, "InvocationTargetException when getting original URLConnection");
        }

        return null;
    }
}
