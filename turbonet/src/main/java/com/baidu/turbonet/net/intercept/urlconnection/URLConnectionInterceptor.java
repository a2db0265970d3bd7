/*
 * Routes java.net.URL connections through a TurbonetEngine by installing the engine's
 * URLStreamHandlerFactory as the process-wide URL factory, and removes it again by reflection. A
 * single lazily created instance holds the engine and a started flag. startInterceptor must
 * succeed before stopInterceptor does anything, and a second start is refused until a stop
 * succeeds.
 */
package com.baidu.turbonet.net.intercept.urlconnection;

import android.util.Log;

import com.baidu.turbonet.net.TurbonetEngine;
import com.baidu.turbonet.net.impl.TurbonetContext;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Hashtable;

public class URLConnectionInterceptor {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile URLConnectionInterceptor sInstance = null;

    private TurbonetEngine mTurbonetEngine;

    /**
     * Set only after the factory is installed, and cleared only after both reflective writes in
     * stopInterceptor succeed.
     */
    private boolean mIsInterceptorStart;

    private static final String TAG = "tn_URLConnInterceptor";

    public static URLConnectionInterceptor getInstance() {
        if (sInstance == null) {
            synchronized (URLConnectionInterceptor.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (sInstance == null) {
                    sInstance = new URLConnectionInterceptor();
                }
            }
        }
        return sInstance;
    }

    private URLConnectionInterceptor() {}

    public void startInterceptor(TurbonetContext turbonetContext) throws Error {
        // Starting again while started only logs, and the factory already installed stays in
        // place.
        if (mIsInterceptorStart) {
            Log.e(TAG,
                    "URLConnectionInterceptor has been started before, please stop interceptor and retry.");
            return;
        }
        mTurbonetEngine = turbonetContext.getTurbonetEngine();
        if (mTurbonetEngine == null) {
            throw new NullPointerException("TurbonetEngine is null.");
        }
        // If installing fails, the Error propagates out of this method and the started flag stays
        // false.
        setURLStreamHandlerFactory(mTurbonetEngine.createURLStreamHandlerFactory());
        mIsInterceptorStart = true;
    }

    public void stopInterceptor() {
        if (!mIsInterceptorStart) {
            Log.e(TAG, "URLConnectionInterceptor has been stopped before.");
            return;
        }

        try {
            // URL lets its factory be set only once, so stopping clears its private static fields
            // directly: factory becomes null, and the handler cache is emptied so handlers made by
            // the engine's factory are not reused for later URLs.
            final Field factoryField = URL.class.getDeclaredField("factory");
            final Field handlerField = URL.class.getDeclaredField("handlers");

            factoryField.setAccessible(true);
            factoryField.set(null, null);

            handlerField.setAccessible(true);
            handlerField.set(null, new Hashtable<String, URLStreamHandler>());

            // If either field is missing or inaccessible, the exception is only logged and the
            // flag stays true, so the interceptor still counts as started.
            mIsInterceptorStart = false;
        } catch (final NoSuchFieldException e) {
            Log.e(TAG,
                    "Could not access factory or handlers field on URL class, " + e.toString());
        } catch (final IllegalAccessException e) {
            Log.e(TAG,
                    "Could not access factory or handlers field on URL class, " + e.toString());
        }
    }

    private void setURLStreamHandlerFactory(URLStreamHandlerFactory streamHandlerFactory) {
        try {
            URL.setURLStreamHandlerFactory(streamHandlerFactory);
        } catch (Error e) {
            Log.e(TAG,
                    "|URLStreamHandlerFactory| had been set before, |URLConnectionInterceptor| cannot be created.");
            // Rethrown after logging so the caller of startInterceptor sees the failure.
            throw new Error(e);
        }
    }

}
