/*
 * Supplies Turbonet-backed handlers for the http and https schemes. On construction it captures
 * the platform's existing handlers for those schemes by reading them out of sample URL objects
 * with reflection. Every handler it creates shares the same engine, ProxyConfig and captured pair
 * of handlers.
 */
package com.baidu.turbonet.net.urlconnection;

import android.os.Build;
import android.util.Log;

import com.baidu.turbonet.net.ExperimentalCronetEngine;
import com.baidu.turbonet.net.proxy.ProxyConfig;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class CronetURLStreamHandlerFactory implements URLStreamHandlerFactory {
    private static final String TAG = "chromium";

    private final ExperimentalCronetEngine mTurbonetEngine;

    private ProxyConfig mProxyConfig;
    private URLStreamHandler mOriginalHttpHandler;
    private URLStreamHandler mOriginalHttpsHandler;

    public CronetURLStreamHandlerFactory(ExperimentalCronetEngine turbonetEngine,
                                         ProxyConfig proxyConfig) {
        // Both the engine and the config are required, so either one being null fails here rather
        // than during a later connection.
        if (turbonetEngine == null || proxyConfig == null)
            throw new NullPointerException("TurbonetEngine is null.");

        mTurbonetEngine = turbonetEngine;
        mProxyConfig = proxyConfig;

        // The handlers are captured once, here, so every handler created later gets the same pair;
        // a null from the lookup leaves that handler with no platform connection.
        setOriginalStreamHandlers();
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        // The match is exact and case-sensitive; any other protocol gets null, which makes URL use
        // its default handler.
        if ("http".equals(protocol) || "https".equals(protocol)) {
            return new CronetHttpURLStreamHandler(mTurbonetEngine, mProxyConfig,
                                                  mOriginalHttpHandler, mOriginalHttpsHandler);
        }

        return null;
    }

    private void setOriginalStreamHandlers() {
        // Only the scheme of these sample URLs matters, because each URL object is built only to
        // read which handler the platform assigned to it.
        mOriginalHttpHandler = getURLStreamHandler("http://www.portal.example");
        mOriginalHttpsHandler = getURLStreamHandler("https://www.portal.example");
    }

    private static URLStreamHandler getURLStreamHandler(String url) {
        try {
            // Above API level 23 the field is named `handler` instead of `streamHandler`.
            String fieldName = "streamHandler";
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                fieldName = "handler";
            }

            URL hookedURL = new URL(url);
            Field streamHandlerField = hookedURL.getClass()
                    .getDeclaredField(fieldName);

            streamHandlerField.setAccessible(true);
            // Each of the three failures yields null rather than throwing, so the factory is still
            // built when an original handler can't be read.
            return (URLStreamHandler) streamHandlerField.get(hookedURL);
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException when getting URLStreamHandler for: " + url);
            return null;
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "NoSuchFieldException when getting URLStreamHandler for: " + url);
            return null;
        } catch (IllegalAccessException e) {
            Log.e(TAG, "IllegalAccessException when getting URLStreamHandler for: " + url);
            return null;
        }
    }
}
