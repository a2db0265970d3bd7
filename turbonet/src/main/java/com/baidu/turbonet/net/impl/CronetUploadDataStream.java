/*
 * Connects a request body between the native upload adapter and a user-supplied
 * UploadDataProvider. Native requests reach readData or rewind, the provider's reply comes back
 * through the sink methods, and a successful reply is forwarded to native only while an adapter
 * handle is held. One lock guards that handle, the done flag and a marker of which provider call
 * is running; the marker lets each sink answer be checked against the call it answers.
 * initializeWithRequest must run before attachNativeAdapterToRequest, because the attach passes
 * the length it stores. After onRequestDone zeroes the handle, queued tasks and late answers
 * return without touching native code.
 */
package com.baidu.turbonet.net.impl;

import com.baidu.turbonet.net.UploadDataProvider;
import com.baidu.turbonet.net.UploadDataSink;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import javax.annotation.concurrent.GuardedBy;

import org.chromium.base.Log;
import org.chromium.base.annotations.CalledByNative;
import org.chromium.base.annotations.JNINamespace;
import org.chromium.base.annotations.NativeClassQualifiedName;

/**
 * Feeds a request's body from its UploadDataProvider to the native side: each read or rewind the
 * native side asks for runs on the provider's executor and answers through this sink.
 */
@JNINamespace("cronet")
public final class CronetUploadDataStream extends UploadDataSink {
    private static final String TAG = CronetUploadDataStream.class.getSimpleName();

    /**
     * Tracks which provider call is running so that each sink answer can be checked against it;
     * NOT_IN_CALLBACK means no call is running.
     */
    private enum UserCallback {
        READ,
        REWIND,
        GET_LENGTH,
        NOT_IN_CALLBACK,
    }

    private final Executor mExecutor;
    private final UploadDataProvider mDataProvider;
    private final CronetUrlRequest mRequest;
    /**
     * The body length returned by the provider; onReadSucceeded accepts lastChunk only when this
     * value is negative.
     */
    private long mLength;
    /**
     * The buffer from the latest readData, read by the posted task and by onReadSucceeded, which
     * takes its position as the byte count and then clears it.
     */
    private ByteBuffer mByteBuffer;

    private final Object mLock = new Object();

    /**
     * The native adapter handle is zero before attach and after onRequestDone, and every forward
     * to native checks it first.
     */
    @GuardedBy("mLock")
    private long mUploadDataStreamAdapter;
    @GuardedBy("mLock")
    private UserCallback mInWhichUserCallback = UserCallback.NOT_IN_CALLBACK;
    /**
     * Lets onRequestDone run its body once, so the handle is cleared and the provider is closed
     * only on the first call.
     */
    @GuardedBy("mLock")
    private boolean mDone;

    CronetUploadDataStream(UploadDataProvider dataProvider, Executor executor,
            CronetUrlRequest request) {
        mExecutor = executor;
        mDataProvider = dataProvider;
        mRequest = request;
    }

    /**
     * A rejected task fails the whole request instead of throwing back to the caller, which for
     * readData and rewind is the native side.
     */
    void postTaskToExecutor(Runnable task) {
        try {
            mExecutor.execute(task);
        } catch (RejectedExecutionException e) {
            mRequest.onUploadException(e);
        }
    }

    /** Asks the provider for the body's length; false when that failed the request. */
    boolean initializeWithRequest() {
        synchronized (mLock) {
            // The marker is set before getLength, so a sink answer that arrives during the length
            // query fails checkState.
            mInWhichUserCallback = UserCallback.GET_LENGTH;
        }
        try {
            mLength = mDataProvider.getLength();
        } catch (Throwable t) {
            // onError resets the marker and fails the request; returning false tells the start
            // task in CronetUrlRequest not to attach or start native work.
            onError(t);
            return false;
        }
        synchronized (mLock) {
            mInWhichUserCallback = UserCallback.NOT_IN_CALLBACK;
        }
        return true;
    }

    void attachNativeAdapterToRequest(long requestAdapter) {
        synchronized (mLock) {
            // The attach passes mLength, so it needs a successful initializeWithRequest first; the
            // returned handle is where read and rewind answers are sent.
            mUploadDataStreamAdapter = CronetUploadDataStreamJni.get().attachUploadDataToRequest(
                    this, requestAdapter, mLength);
        }
    }

    /** The request is done: the native side may ask no more, and the provider is closed. */
    void onRequestDone() {
        synchronized (mLock) {
            if (mDone) {
                return;
            }
            mDone = true;
            // Zeroing the handle under the lock makes tasks already queued by readData or rewind,
            // and any later sink answer, return without calling native code.
            mUploadDataStreamAdapter = 0;
        }
        // close runs on the provider's executor like every other provider call; an exception from
        // it is only logged because the request has already ended.
        postTaskToExecutor(new Runnable() {
            @Override
            public void run() {
                try {
                    mDataProvider.close();
                } catch (Exception e) {
                    Log.e(TAG, "Exception thrown when closing", e);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    @CalledByNative
    void readData(ByteBuffer byteBuffer) {
        // The buffer is stored in a field outside the lock, and the posted task reads the field
        // when it runs rather than a captured copy.
        mByteBuffer = byteBuffer;
        postTaskToExecutor(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    // The request ended before this task ran, so the read is dropped and the
                    // provider is never asked.
                    if (mUploadDataStreamAdapter == 0) {
                        return;
                    }
                    // A read that arrives while another provider call is pending throws
                    // IllegalStateException on the executor thread, outside the try below, so it
                    // does not go through onError.
                    checkState(UserCallback.NOT_IN_CALLBACK);
                    mInWhichUserCallback = UserCallback.READ;
                }
                try {
                    // The provider fills the buffer and answers through onReadSucceeded or
                    // onReadError; if it throws instead, the request fails through onError.
                    mDataProvider.read(CronetUploadDataStream.this, mByteBuffer);
                } catch (Exception exception) {
                    onError(exception);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    @CalledByNative
    void rewind() {
        postTaskToExecutor(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    if (mUploadDataStreamAdapter == 0) {
                        return;
                    }
                    // Same rule as for reads: a rewind may start only when no provider call is
                    // pending.
                    checkState(UserCallback.NOT_IN_CALLBACK);
                    mInWhichUserCallback = UserCallback.REWIND;
                }
                try {
                    // The provider answers through onRewindSucceeded or onRewindError; if it
                    // throws, the request fails.
                    mDataProvider.rewind(CronetUploadDataStream.this);
                } catch (Exception exception) {
                    onError(exception);
                }
            }
        });
    }

    @GuardedBy("mLock")
    private void checkState(UserCallback mode) {
        if (mInWhichUserCallback != mode) {
            throw new IllegalStateException(
                    "Expected " + mode + ", but was " + mInWhichUserCallback);
        }
    }

    private void onError(Throwable exception) {
        // The marker is cleared first so that checkState does not see a stale call; the request is
        // notified outside mLock, so this lock is not held while the request takes its own lock.
        synchronized (mLock) {
            mInWhichUserCallback = UserCallback.NOT_IN_CALLBACK;
        }
        mRequest.onUploadException(exception);
    }

    @Override
    public void onReadSucceeded(boolean lastChunk) {
        synchronized (mLock) {
            checkState(UserCallback.READ);
            // Example: with a length of 100, lastChunk=true throws; with a length of -1 it is
            // passed on as the final chunk.
            if (lastChunk && mLength >= 0) {
                throw new IllegalArgumentException("Non-chunked upload can't have last chunk");
            }
            // The byte count is the buffer's position, so the provider must advance it by exactly
            // what it wrote; for example, writing 512 bytes from position 0 gives 512.
            int bytesRead = mByteBuffer.position();
            mByteBuffer = null;
            // The marker and buffer are reset even when the request has ended, so the stream's
            // state stays consistent.
            mInWhichUserCallback = UserCallback.NOT_IN_CALLBACK;
            if (mUploadDataStreamAdapter == 0) {
                return;
            }
            // The native call is made under the lock, so onRequestDone cannot zero the handle
            // between the check above and this call.
            CronetUploadDataStreamJni.get().onReadSucceeded(
                    mUploadDataStreamAdapter, this, bytesRead, lastChunk);
        }
    }

    @Override
    public void onReadError(Exception exception) {
        synchronized (mLock) {
            // The check confirms the error answers a READ; onError then clears the marker and
            // fails the request.
            checkState(UserCallback.READ);
        }
        onError(exception);
    }

    @Override
    public void onRewindSucceeded() {
        synchronized (mLock) {
            checkState(UserCallback.REWIND);
            mInWhichUserCallback = UserCallback.NOT_IN_CALLBACK;
            if (mUploadDataStreamAdapter == 0) {
                return;
            }
            // Forwarded under the lock for the same reason as in onReadSucceeded.
            CronetUploadDataStreamJni.get().onRewindSucceeded(mUploadDataStreamAdapter, this);
        }
    }

    @Override
    public void onRewindError(Exception exception) {
        synchronized (mLock) {
            // The check confirms the error answers a REWIND before the request is failed.
            checkState(UserCallback.REWIND);
        }
        onError(exception);
    }

    interface Natives {
        long attachUploadDataToRequest(
                CronetUploadDataStream caller, long urlRequestAdapter, long length);

        @NativeClassQualifiedName("CronetUploadDataStreamAdapter")
        void onReadSucceeded(long nativePtr, CronetUploadDataStream caller, int bytesRead,
                boolean finalChunk);

        @NativeClassQualifiedName("CronetUploadDataStreamAdapter")
        void onRewindSucceeded(long nativePtr, CronetUploadDataStream caller);
    }
}
