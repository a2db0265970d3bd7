/*
 * Keeps a native WebSocket adapter handle and routes calls in both directions. Outgoing calls
 * (send, close, read timeouts) run under mWebSocketAdapterLock and skip the native call once the
 * handle is zero. destroyAdapter is the single place that zeroes the handle and tells the engine
 * the request ended, so whichever of cancel, onError or onClosed gets there first decides the
 * ending, and the others do nothing. Native callbacks reach the user only through
 * postTaskToExecutor, which reads the volatile mCanceled flag on the executor thread.
 */
package com.baidu.turbonet.net.impl;

import com.baidu.turbonet.net.WebSocket;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import javax.annotation.concurrent.GuardedBy;

import org.chromium.base.Log;
import org.chromium.base.annotations.CalledByNative;
import org.chromium.base.annotations.JNINamespace;
import org.chromium.base.annotations.NativeClassQualifiedName;

/**
 * WebSocket using the native network stack, which opens it at once. The native side calls back on
 * its own threads; each callback to the user is posted to the socket's executor. onError and
 * onClosed come last; after cancel() nothing comes. An open socket counts as an active request of
 * its engine until it ends.
 */
@JNINamespace("cronet")
public final class CronetWebSocket implements WebSocket {
    private static final String TAG = CronetWebSocket.class.getSimpleName();

    /**
     * Every native call on the handle is made while holding this lock, so destroyAdapter cannot
     * free the adapter between the zero check and its use.
     */
    private final Object mWebSocketAdapterLock = new Object();

    /**
     * Zero once destroyAdapter has run; each method checks it before touching native code.
     */
    @GuardedBy("mWebSocketAdapterLock")
    private long mWebSocketAdapter;
    /**
     * Volatile because it is written under the lock but read without it in tasks on the executor
     * thread; only destroyAdapter writes it, and at most once.
     */
    private volatile boolean mCanceled;

    private final CronetUrlRequestContext mRequestContext;
    private final WebSocket.Callback mCallback;
    private final Executor mExecutor;

    /** headers holds the extra header lines. */
    CronetWebSocket(CronetUrlRequestContext requestContext, String url, String firstPartyForCookies,
            String headers, String[] subProtocols, WebSocket.Callback callback, Executor executor,
            int handshakeTimeout) {
        mRequestContext = requestContext;
        mCallback = callback;
        mExecutor = executor;
        // Held until the adapter is known, so the native side's first callback waits for it.
        synchronized (mWebSocketAdapterLock) {
            mWebSocketAdapter = CronetWebSocketJni.get().createWebSocketAdapter(this,
                    requestContext.getUrlRequestContextAdapter(), url, firstPartyForCookies,
                    headers, subProtocols, handshakeTimeout);
            // Counted inside the lock, so a native callback that destroys the adapter, which needs
            // the same lock, cannot report the end to the engine before this start.
            mRequestContext.onRequestStarted();
        }
    }

    @Override
    public void sendString(String data) {
        synchronized (mWebSocketAdapterLock) {
            if (mWebSocketAdapter != 0) {
                CronetWebSocketJni.get().sendString(mWebSocketAdapter, this, data);
            }
        }
    }

    @Override
    public void sendByteArray(byte[] data) {
        synchronized (mWebSocketAdapterLock) {
            if (mWebSocketAdapter != 0) {
                CronetWebSocketJni.get().sendByteArray(mWebSocketAdapter, this, data);
            }
        }
    }

    @Override
    public void close() {
        close(WebSocketCloseCode.WebSocketNormalClosure, "");
    }

    @Override
    public void close(int code, String data) {
        synchronized (mWebSocketAdapterLock) {
            if (mWebSocketAdapter != 0) {
                // Only asks the native side to close; the handle stays live until onClosed or
                // onError destroys it.
                CronetWebSocketJni.get().close(mWebSocketAdapter, this, code, data);
            }
        }
    }

    @Override
    public void cancel() {
        // Passing true marks the socket canceled, so queued onOpen and onMessage tasks are
        // dropped. A later onClosed or onError from native then finds the handle zero and posts
        // nothing.
        destroyAdapter(true);
    }

    /** Closes the socket with WebSocketErrorReadTimeout when no message comes for timeout ms. */
    @Override
    public void setReadTimeout(int timeout) {
        synchronized (mWebSocketAdapterLock) {
            if (mWebSocketAdapter != 0) {
                CronetWebSocketJni.get().setReadTimeout(mWebSocketAdapter, this, timeout);
            }
        }
    }

    @Override
    public void cancelReadTimeout() {
        synchronized (mWebSocketAdapterLock) {
            if (mWebSocketAdapter != 0) {
                CronetWebSocketJni.get().cancelReadTimeout(mWebSocketAdapter, this);
            }
        }
    }

    /** Returns false when the adapter was destroyed already. */
    private boolean destroyAdapter(boolean cancel) {
        synchronized (mWebSocketAdapterLock) {
            // A second caller lands here, which keeps the engine's count and the final callback
            // from happening twice.
            if (mWebSocketAdapter == 0) {
                return false;
            }
            // Set before the native destroy so that tasks already queued on the executor see it.
            mCanceled = cancel;
            CronetWebSocketJni.get().destroy(mWebSocketAdapter, this);
            mWebSocketAdapter = 0;
            mRequestContext.onRequestDestroyed();
            return true;
        }
    }

    /**
     * Runs task on the executor unless the socket was canceled meanwhile. A task that throws, or
     * one the executor refuses, cancels the socket; the user hears of it in onError unless the
     * task was the last callback.
     */
    private void postTaskToExecutor(final Runnable task, final boolean last) {
        try {
            mExecutor.execute(() -> {
                // Example: cancel() runs while an onMessage task waits in the executor; when the
                // task runs, mCanceled is true and last is false, so the message is dropped.
                // onError and onClosed tasks are posted with last true and still run.
                if (mCanceled && !last) {
                    return;
                }
                try {
                    task.run();
                } catch (Exception e) {
                    Log.e(TAG, "Exception in WebSocket.Callback", e);
                    // If the socket was already destroyed, destroyAdapter returns false and no
                    // onError is sent; a throwing last callback is only logged.
                    if (!last && destroyAdapter(true)) {
                        // Posted as last so it runs even though mCanceled was just set to true.
                        postTaskToExecutor(() -> mCallback.onError(CronetWebSocket.this,
                                "Exception in WebSocket.Callback: " + e), true);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Exception posting task to executor", e);
            // No callback is posted here, since the executor has just refused work.
            destroyAdapter(true);
        }
    }

    @SuppressWarnings("unused")
    @CalledByNative
    private void onOpen(final String selectedProtocol, final String negotiatedExtensions) {
        postTaskToExecutor(() -> mCallback.onOpen(
                CronetWebSocket.this, selectedProtocol, negotiatedExtensions), false);
    }

    @SuppressWarnings("unused")
    @CalledByNative
    private void onMessage(final byte[] data) {
        postTaskToExecutor(() -> mCallback.onMessage(CronetWebSocket.this, data), false);
    }

    @SuppressWarnings("unused")
    @CalledByNative
    private void onError(final String reason) {
        // Passing false leaves mCanceled unset, so onOpen and onMessage tasks queued before the
        // error are not dropped.
        if (destroyAdapter(false)) {
            postTaskToExecutor(() -> mCallback.onError(CronetWebSocket.this, reason), true);
        }
    }

    @SuppressWarnings("unused")
    @CalledByNative
    private void onClosed(final boolean wasClean, final int code, final String reason) {
        if (destroyAdapter(false)) {
            postTaskToExecutor(
                    () -> mCallback.onClosed(CronetWebSocket.this, wasClean, code, reason), true);
        }
    }

    /**
     * Every method except createWebSocketAdapter takes as nativePtr the handle that
     * createWebSocketAdapter returned; the annotation names the native class that handle points
     * to.
     */
    interface Natives {
        long createWebSocketAdapter(CronetWebSocket caller, long urlRequestContextAdapter,
                String url, String firstPartyForCookies, String headers, String[] subProtocols,
                int handshakeTimeoutMs);

        @NativeClassQualifiedName("CronetWebSocketAdapter")
        void sendString(long nativePtr, CronetWebSocket caller, String data);

        @NativeClassQualifiedName("CronetWebSocketAdapter")
        void sendByteArray(long nativePtr, CronetWebSocket caller, byte[] data);

        @NativeClassQualifiedName("CronetWebSocketAdapter")
        void close(long nativePtr, CronetWebSocket caller, int code, String reason);

        @NativeClassQualifiedName("CronetWebSocketAdapter")
        void setReadTimeout(long nativePtr, CronetWebSocket caller, int timeoutMs);

        @NativeClassQualifiedName("CronetWebSocketAdapter")
        void cancelReadTimeout(long nativePtr, CronetWebSocket caller);

        @NativeClassQualifiedName("CronetWebSocketAdapter")
        void destroy(long nativePtr, CronetWebSocket caller);
    }
}
