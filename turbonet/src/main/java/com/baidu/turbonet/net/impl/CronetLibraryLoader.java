package com.baidu.turbonet.net.impl;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.chromium.base.Log;
import org.chromium.base.natives.GEN_JNI;

/**
 * Loads the native library once per process and runs its set-up on the init thread.
 */
public class CronetLibraryLoader {
    private static final String TAG = CronetLibraryLoader.class.getSimpleName();
    private static final String LIBRARY_NAME = "turbonet";
    private static final Object sLoadLock = new Object();

    private static Thread sInitThread;
    private static final ExecutorService sInitExecutor = Executors.newSingleThreadExecutor(r -> {
        sInitThread = new Thread(r, "TurboNetInit");
        sInitThread.setDaemon(true);
        return sInitThread;
    });

    private static boolean sLibraryLoaded;

    /**
     * The library comes with the app and is bound on first use; the builder's library loader is
     * not consulted (CronetEngineBuilderImpl.libraryLoader() gives none).
     */
    public static void ensureInitialized(Context context, CronetEngineBuilderImpl builder) {
        synchronized (sLoadLock) {
            if (!sLibraryLoaded) {
                Log.i(TAG, "TurboNet version: " + ImplVersion.getTurbonetVersionWithLastChange()
                        + ", native library " + LIBRARY_NAME + " "
                        + GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequestContext_getTurboNetVersion());
                sLibraryLoaded = true;
            }
        }
    }

    public static void postToInitThread(Runnable r) {
        sInitExecutor.execute(r);
    }

    /** Runs on the init thread before the first request context is set up there. */
    static void ensureInitializedOnInitThread() {
        if (Thread.currentThread() != sInitThread) {
            throw new IllegalStateException("Must be called on the init thread");
        }
    }

    /** Handle of the loaded native library; 0 before it is loaded. */
    static long getTurboNetHandler() {
        synchronized (sLoadLock) {
            return sLibraryLoaded
                    ? GEN_JNI.com_baidu_turbonet_net_impl_CronetLibraryLoader_getTurboNetHandler(null)
                    : 0;
        }
    }

    /** Handle of the native library at soPath; 0 when there is none. */
    static long getTurboNetHandler(String soPath) {
        return GEN_JNI.com_baidu_turbonet_net_impl_CronetLibraryLoader_getTurboNetHandler(soPath);
    }
}
