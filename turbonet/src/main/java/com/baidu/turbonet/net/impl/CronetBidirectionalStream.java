/*
 * Drives one stream through a native stream object. start() creates the native object and starts
 * it, and from then on reading and writing each move through their own state under
 * mNativeStreamLock. Writes collect in mPendingData until flush() moves them to mFlushData; if no
 * write is in flight, flush() hands them to native writevData as one batch. Each native callback
 * posts a task that rechecks isDoneLocked() under the lock, moves the state and then calls the
 * user, so a stream that ended meanwhile reports nothing more. Success, failure and cancel all end
 * by destroying the native stream, and isDoneLocked() reads that.
 */
package com.baidu.turbonet.net.impl;

import androidx.annotation.VisibleForTesting;

import com.baidu.turbonet.net.BidirectionalStream;
import com.baidu.turbonet.net.CronetException;
import com.baidu.turbonet.net.ExperimentalBidirectionalStream;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import javax.annotation.concurrent.GuardedBy;

import org.chromium.base.Log;
import org.chromium.base.annotations.CalledByNative;
import org.chromium.base.annotations.JNINamespace;
import org.chromium.base.annotations.NativeClassQualifiedName;

/**
 * BidirectionalStream using the native HTTP stack. Reading and writing each keep a state; the
 * stream succeeds once the last write and a read of the end are both done. The native side calls
 * back on its own threads; each callback to the user is posted to the stream's executor.
 */
@JNINamespace("cronet")
@VisibleForTesting
public class CronetBidirectionalStream extends ExperimentalBidirectionalStream {
    private static final String TAG = CronetBidirectionalStream.class.getSimpleName();

    /**
     * Reading goes NOT_STARTED, STARTED, WAITING_FOR_READ, READING and back, then READING_DONE.
     * Writing goes STARTED, WAITING_FOR_FLUSH, WRITING and back, then WRITING_DONE. CANCELED,
     * ERROR and SUCCESS end both.
     */
    private enum State {
        NOT_STARTED, STARTED, WAITING_FOR_READ, READING, READING_DONE, WAITING_FOR_FLUSH,
        WRITING, WRITING_DONE, CANCELED, ERROR, SUCCESS
    }

    private final CronetUrlRequestContext mRequestContext;
    private final Executor mExecutor;
    private final BidirectionalStream.Callback mCallback;
    private final String mInitialUrl;
    private final int mInitialPriority;
    private final String mInitialMethod;
    /**
     * Flattened as name, value, name, value, so header i has its name at 2*i and its value at
     * 2*i+1.
     */
    private final String[] mRequestHeaders;
    private final boolean mDelayRequestHeadersUntilFirstFlush;

    /**
     * Guards the native handle, both states and the write queues, which user calls and native
     * callbacks touch from different threads.
     */
    private final Object mNativeStreamLock = new Object();

    /** Buffers written since the last flush(). */
    @GuardedBy("mNativeStreamLock")
    private final List<ByteBuffer> mPendingData = new ArrayList<>();
    /** Buffers flushed while a write was in flight; they go out when it completes. */
    @GuardedBy("mNativeStreamLock")
    private final LinkedList<ByteBuffer> mFlushData = new LinkedList<>();
    /**
     * Set by the write() that carries endOfStream. Any later write() throws.
     */
    @GuardedBy("mNativeStreamLock")
    private boolean mEndOfStreamWritten;
    /**
     * Tells whether the native side has the request headers. A flush with no data sends them if
     * this is still false.
     */
    @GuardedBy("mNativeStreamLock")
    private boolean mRequestHeadersSent;
    /** Zero before start() and once the stream is done. */
    @GuardedBy("mNativeStreamLock")
    private long mNativeStream;
    @GuardedBy("mNativeStreamLock")
    private State mReadState = State.NOT_STARTED;
    @GuardedBy("mNativeStreamLock")
    private State mWriteState = State.NOT_STARTED;

    /**
     * Null until onResponseHeadersReceived, so onFailed and onCanceled may get null if the stream
     * ends before a response arrives.
     */
    private UrlResponseInfoImpl mResponseInfo;

    /** The annotations and traffic-stats values are not used: no report is made of a stream. */
    CronetBidirectionalStream(CronetUrlRequestContext requestContext, String url, int priority,
            BidirectionalStream.Callback callback, Executor executor, String httpMethod,
            List<Map.Entry<String, String>> requestHeaders,
            boolean delayRequestHeadersUntilNextFlush, Collection<Object> requestAnnotations,
            boolean trafficStatsTagSet, int trafficStatsTag, boolean trafficStatsUidSet,
            int trafficStatsUid) {
        mRequestContext = requestContext;
        mInitialUrl = url;
        mInitialPriority = priority;
        mCallback = callback;
        mExecutor = executor;
        mInitialMethod = httpMethod;
        // For example, headers a=1 and b=2 give {a, 1, b, 2}.
        mRequestHeaders = new String[requestHeaders.size() * 2];
        for (int i = 0; i < requestHeaders.size(); i++) {
            mRequestHeaders[2 * i] = requestHeaders.get(i).getKey();
            mRequestHeaders[2 * i + 1] = requestHeaders.get(i).getValue();
        }
        mDelayRequestHeadersUntilFirstFlush = delayRequestHeadersUntilNextFlush;
    }

    @Override
    public void start() {
        synchronized (mNativeStreamLock) {
            // Only a start that passes every check moves the read state off NOT_STARTED. Any start
            // after that throws, even once the stream is done.
            if (mReadState != State.NOT_STARTED) {
                throw new IllegalStateException("Stream is already started.");
            }
            try {
                // With delayed headers, the native side is told not to send them on its own, and a
                // later flush sends them.
                mNativeStream = CronetBidirectionalStreamJni.get().createBidirectionalStream(this,
                        mRequestContext.getUrlRequestContextAdapter(),
                        !mDelayRequestHeadersUntilFirstFlush);
                // The context counts the stream as started here. destroyNativeStreamLocked counts
                // it as destroyed, and that also happens when start fails below.
                mRequestContext.onRequestStarted();
                // The native side answers -1 for a bad method, or 1 + the index of a bad header.
                int startResult = CronetBidirectionalStreamJni.get().start(mNativeStream, this,
                        mInitialUrl, mInitialPriority, mInitialMethod, mRequestHeaders,
                        !doesMethodAllowWriteData(mInitialMethod));
                if (startResult == -1) {
                    throw new IllegalArgumentException("Invalid http method " + mInitialMethod);
                }
                if (startResult > 0) {
                    // Example: startResult 3 gives headerPos 2, which holds the second header's
                    // name; its value is at 3.
                    int headerPos = startResult - 1;
                    throw new IllegalArgumentException("Invalid header "
                            + mRequestHeaders[headerPos] + "=" + mRequestHeaders[headerPos + 1]);
                }
                // Reads then wait for response headers, and writes wait for onStreamReady.
                mReadState = mWriteState = State.STARTED;
            } catch (RuntimeException e) {
                // The stream is not started and the native stream is destroyed.
                destroyNativeStreamLocked(false);
                throw e;
            }
        }
    }

    @Override
    public void read(ByteBuffer buffer) {
        synchronized (mNativeStreamLock) {
            // The native side fills the buffer from its position up to its limit, so it needs
            // room.
            if (!buffer.hasRemaining()) {
                throw new IllegalArgumentException("ByteBuffer is already full.");
            }
            // Only one read may be pending. A read is allowed after the response headers and after
            // each onReadCompleted that is not the end.
            if (mReadState != State.WAITING_FOR_READ) {
                throw new IllegalStateException("Unexpected read attempt.");
            }
            mReadState = State.READING;
            if (!CronetBidirectionalStreamJni.get().readData(
                        mNativeStream, this, buffer, buffer.position(), buffer.limit())) {
                // The state is put back when the native side refuses the read, so the caller may
                // try again.
                mReadState = State.WAITING_FOR_READ;
                throw new IllegalArgumentException("Unable to call native read");
            }
        }
    }

    @Override
    public void write(ByteBuffer buffer, boolean endOfStream) {
        synchronized (mNativeStreamLock) {
            // An empty buffer is allowed only as the end-of-stream marker.
            if (!buffer.hasRemaining() && !endOfStream) {
                throw new IllegalArgumentException("Empty buffer before end of stream.");
            }
            if (mEndOfStreamWritten) {
                throw new IllegalArgumentException("Write after writing end of stream.");
            }
            // Once the stream is done, a write is dropped without an error.
            if (isDoneLocked()) {
                return;
            }
            // The buffer itself is queued and sent only on flush(). Changing its position or limit
            // before its write completes fails the stream.
            mPendingData.add(buffer);
            if (endOfStream) {
                mEndOfStreamWritten = true;
            }
        }
    }

    @Override
    public void flush() {
        synchronized (mNativeStreamLock) {
            // Before onStreamReady, and once writing is done, there is nothing to flush.
            if (isDoneLocked()
                    || (mWriteState != State.WAITING_FOR_FLUSH && mWriteState != State.WRITING)) {
                return;
            }
            if (mPendingData.isEmpty() && mFlushData.isEmpty()) {
                // With no data, a flush still sends delayed request headers.
                if (!mRequestHeadersSent) {
                    mRequestHeadersSent = true;
                    CronetBidirectionalStreamJni.get().sendRequestHeaders(mNativeStream, this);
                    // For GET or HEAD the headers are the whole request, so writing ends once they
                    // are sent.
                    if (!doesMethodAllowWriteData(mInitialMethod)) {
                        mWriteState = State.WRITING_DONE;
                    }
                }
                return;
            }
            // Pending buffers join the queue in order, behind any left from a flush made while a
            // write was in flight.
            mFlushData.addAll(mPendingData);
            mPendingData.clear();
            // A write in flight sends the flushed data when it completes.
            if (mWriteState == State.WAITING_FOR_FLUSH) {
                sendFlushDataLocked();
            }
        }
    }

    @GuardedBy("mNativeStreamLock")
    private void sendFlushDataLocked() {
        // Sends every queued buffer in one writev call. Each buffer's position and limit are
        // recorded so onWritevCompleted can spot changes made while native code held it. It is
        // reached only from the WAITING_FOR_FLUSH state.
        int size = mFlushData.size();
        ByteBuffer[] buffers = new ByteBuffer[size];
        int[] positions = new int[size];
        int[] limits = new int[size];
        for (int i = 0; i < size; i++) {
            ByteBuffer buffer = mFlushData.poll();
            buffers[i] = buffer;
            positions[i] = buffer.position();
            limits[i] = buffer.limit();
        }
        mWriteState = State.WRITING;
        mRequestHeadersSent = true;
        if (!CronetBidirectionalStreamJni.get().writevData(mNativeStream, this, buffers,
                    positions, limits, mEndOfStreamWritten && mPendingData.isEmpty())) {
            mWriteState = State.WAITING_FOR_FLUSH;
            throw new IllegalArgumentException("Unable to call native writev.");
        }
    }

    @Override
    public void cancel() {
        synchronized (mNativeStreamLock) {
            // Does nothing before start and after the stream is done, so it may be called any
            // number of times.
            if (isDoneLocked() || mReadState == State.NOT_STARTED) {
                return;
            }
            mReadState = mWriteState = State.CANCELED;
            // Passing true lets the native side answer with onCanceled, which posts the user's
            // onCanceled.
            destroyNativeStreamLocked(true);
        }
    }

    @Override
    public boolean isDone() {
        synchronized (mNativeStreamLock) {
            return isDoneLocked();
        }
    }

    @GuardedBy("mNativeStreamLock")
    private boolean isDoneLocked() {
        // Every ending path sets mNativeStream to zero, and the state test tells that apart from
        // the zero it holds before start.
        return mReadState != State.NOT_STARTED && mNativeStream == 0;
    }

    private static boolean doesMethodAllowWriteData(String methodName) {
        // The comparison is case-sensitive: only exactly GET and HEAD carry no body.
        return !methodName.equals("GET") && !methodName.equals("HEAD");
    }

    @GuardedBy("mNativeStreamLock")
    private void destroyNativeStreamLocked(boolean sendOnCanceled) {
        // Each native stream is destroyed, and counted as destroyed, only once.
        if (mNativeStream == 0) {
            return;
        }
        CronetBidirectionalStreamJni.get().destroy(mNativeStream, this, sendOnCanceled);
        mRequestContext.onRequestDestroyed();
        mNativeStream = 0;
    }

    private void postTaskToExecutor(Runnable task) {
        try {
            mExecutor.execute(task);
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Exception posting task to executor", e);
            // With no way to reach the callback, the stream is destroyed without one.
            synchronized (mNativeStreamLock) {
                mReadState = mWriteState = State.ERROR;
                destroyNativeStreamLocked(false);
            }
        }
    }

    private void failWithException(CronetException exception) {
        // A failure found on a native thread is reported from the executor, like the other
        // callbacks.
        postTaskToExecutor(() -> failWithExceptionOnExecutor(exception));
    }

    /** Ends the stream with the exception: onFailed is called unless it is done already. */
    private void failWithExceptionOnExecutor(CronetException exception) {
        synchronized (mNativeStreamLock) {
            if (isDoneLocked()) {
                return;
            }
            // The state changes and the native stream is destroyed before onFailed. The callback
            // then sees isDone() as true, and racing tasks return early.
            mReadState = mWriteState = State.ERROR;
            destroyNativeStreamLocked(false);
        }
        try {
            mCallback.onFailed(this, mResponseInfo, exception);
        } catch (Exception e) {
            Log.e(TAG, "Exception in onFailed method", e);
        }
    }

    /**
     * An exception from a user callback fails the stream. This already runs on the executor, so it
     * reports directly instead of posting.
     */
    private void onCallbackException(Exception e) {
        Log.e(TAG, "Exception in BidirectionalStream.Callback", e);
        failWithExceptionOnExecutor(new CallbackExceptionImpl(
                "Exception received from BidirectionalStream.Callback", e));
    }

    /** Calls onSucceeded once both reading and writing are done. */
    private void maybeOnSucceededOnExecutor() {
        synchronized (mNativeStreamLock) {
            // Both sides must have finished, so whichever of the last read and the last write
            // completes second brings success.
            if (isDoneLocked() || mWriteState != State.WRITING_DONE
                    || mReadState != State.READING_DONE) {
                return;
            }
            mReadState = mWriteState = State.SUCCESS;
            destroyNativeStreamLocked(false);
        }
        try {
            mCallback.onSucceeded(this, mResponseInfo);
        } catch (Exception e) {
            Log.e(TAG, "Exception in onSucceeded method", e);
        }
    }

    @SuppressWarnings("unused")
    @CalledByNative
    private void onStreamReady(boolean requestHeadersSent) {
        // requestHeadersSent is false when headers are delayed. Then even a GET waits in
        // WAITING_FOR_FLUSH until a flush sends them.
        postTaskToExecutor(() -> {
            synchronized (mNativeStreamLock) {
                if (isDoneLocked()) {
                    return;
                }
                mRequestHeadersSent = requestHeadersSent;
                mWriteState = !doesMethodAllowWriteData(mInitialMethod) && requestHeadersSent
                        ? State.WRITING_DONE : State.WAITING_FOR_FLUSH;
            }
            try {
                mCallback.onStreamReady(this);
            } catch (Exception e) {
                onCallbackException(e);
            }
        });
    }

    @SuppressWarnings("unused")
    @CalledByNative
    private void onResponseHeadersReceived(int httpStatusCode, String negotiatedProtocol,
            String[] headers, long receivedByteCount) {
        // Built on the native thread before posting, so the task and later callbacks see it. The
        // status text and proxy server are empty, and the URL chain holds only the initial URL.
        mResponseInfo = new UrlResponseInfoImpl(Collections.singletonList(mInitialUrl),
                httpStatusCode, "", UrlResponseInfoImpl.headersFromArray(headers), false,
                negotiatedProtocol, "", receivedByteCount);
        postTaskToExecutor(() -> {
            synchronized (mNativeStreamLock) {
                if (isDoneLocked()) {
                    return;
                }
                mReadState = State.WAITING_FOR_READ;
            }
            try {
                mCallback.onResponseHeadersReceived(this, mResponseInfo);
            } catch (Exception e) {
                onCallbackException(e);
            }
        });
    }

    /** bytesRead is 0 at the end of the stream. */
    @SuppressWarnings("unused")
    @CalledByNative
    private void onReadCompleted(ByteBuffer byteBuffer, int bytesRead, int initialPosition,
            int initialLimit, long receivedByteCount) {
        // The byte count is updated even when the buffer check below fails.
        mResponseInfo.setReceivedByteCount(receivedByteCount);
        if (byteBuffer.position() != initialPosition || byteBuffer.limit() != initialLimit) {
            failWithException(
                    new CronetExceptionImpl("ByteBuffer modified externally during read", null));
            return;
        }
        // Example: position 10 with 25 bytes read leaves position 35.
        byteBuffer.position(initialPosition + bytesRead);
        boolean endOfStream = bytesRead == 0;
        postTaskToExecutor(() -> {
            synchronized (mNativeStreamLock) {
                if (isDoneLocked()) {
                    return;
                }
                // The state moves before the callback, so the callback may call read() again.
                mReadState = endOfStream ? State.READING_DONE : State.WAITING_FOR_READ;
            }
            try {
                mCallback.onReadCompleted(this, mResponseInfo, byteBuffer, endOfStream);
                if (endOfStream) {
                    maybeOnSucceededOnExecutor();
                }
            } catch (Exception e) {
                onCallbackException(e);
            }
        });
    }

    @SuppressWarnings("unused")
    @CalledByNative
    private void onWritevCompleted(ByteBuffer[] byteBuffers, int[] initialPositions,
            int[] initialLimits, boolean endOfStream) {
        synchronized (mNativeStreamLock) {
            if (isDoneLocked()) {
                return;
            }
            // The finished batch frees the writer. Buffers flushed during it are sent right away,
            // before the user hears of this batch.
            mWriteState = State.WAITING_FOR_FLUSH;
            if (!mFlushData.isEmpty()) {
                sendFlushDataLocked();
            }
        }
        // Each buffer gets its own posted onWriteCompleted, in the order it was written.
        for (int i = 0; i < byteBuffers.length; i++) {
            ByteBuffer buffer = byteBuffers[i];
            // A buffer changed while native code held it fails the stream and stops the notices
            // for the remaining buffers.
            if (buffer.position() != initialPositions[i] || buffer.limit() != initialLimits[i]) {
                failWithException(new CronetExceptionImpl(
                        "ByteBuffer modified externally during write", null));
                return;
            }
            // The native side always writes whole buffers.
            buffer.position(buffer.limit());
            // Only the last buffer of the last write carries the end of the stream.
            boolean lastOfStream = endOfStream && i == byteBuffers.length - 1;
            postTaskToExecutor(() -> {
                synchronized (mNativeStreamLock) {
                    if (isDoneLocked()) {
                        return;
                    }
                    if (lastOfStream) {
                        mWriteState = State.WRITING_DONE;
                    }
                }
                try {
                    mCallback.onWriteCompleted(this, mResponseInfo, buffer, lastOfStream);
                    if (lastOfStream) {
                        maybeOnSucceededOnExecutor();
                    }
                } catch (Exception e) {
                    onCallbackException(e);
                }
            });
        }
    }

    @SuppressWarnings("unused")
    @CalledByNative
    private void onError(int errorCode, int nativeError, String errorString,
            long receivedByteCount) {
        // An error can come before any response, while mResponseInfo is still null.
        if (mResponseInfo != null) {
            mResponseInfo.setReceivedByteCount(receivedByteCount);
        }
        failWithException(new NetworkExceptionImpl(
                "Exception in BidirectionalStream: " + errorString, errorCode, nativeError));
    }

    @SuppressWarnings("unused")
    @CalledByNative
    private void onCanceled() {
        // Unlike the other callbacks, this task does not check isDoneLocked(), because the stream
        // is already done once cancel() has destroyed it.
        postTaskToExecutor(() -> {
            try {
                mCallback.onCanceled(this, mResponseInfo);
            } catch (Exception e) {
                Log.e(TAG, "Exception in onCanceled method", e);
            }
        });
    }

    /**
     * Calls into the native stream adapter. Each call except createBidirectionalStream takes the
     * handle that it returned.
     */
    interface Natives {
        long createBidirectionalStream(CronetBidirectionalStream caller,
                long urlRequestContextAdapter, boolean sendRequestHeadersAutomatically);

        /**
         * endOfStream is true when the method carries no body, so the request ends with its
         * headers.
         */
        @NativeClassQualifiedName("CronetBidirectionalStreamAdapter")
        int start(long nativePtr, CronetBidirectionalStream caller, String url, int priority,
                String method, String[] headers, boolean endOfStream);

        @NativeClassQualifiedName("CronetBidirectionalStreamAdapter")
        void sendRequestHeaders(long nativePtr, CronetBidirectionalStream caller);

        /**
         * Reads into the buffer between position and limit. Returns false when the native side
         * refuses the read.
         */
        @NativeClassQualifiedName("CronetBidirectionalStreamAdapter")
        boolean readData(long nativePtr, CronetBidirectionalStream caller, ByteBuffer byteBuffer,
                int position, int limit);

        /**
         * The three arrays are parallel: entry i of positions and limits belongs to buffer i.
         */
        @NativeClassQualifiedName("CronetBidirectionalStreamAdapter")
        boolean writevData(long nativePtr, CronetBidirectionalStream caller, ByteBuffer[] buffers,
                int[] positions, int[] limits, boolean endOfStream);

        @NativeClassQualifiedName("CronetBidirectionalStreamAdapter")
        void destroy(long nativePtr, CronetBidirectionalStream caller, boolean sendOnCanceled);
    }
}
