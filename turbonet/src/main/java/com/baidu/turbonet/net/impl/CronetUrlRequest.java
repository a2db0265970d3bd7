/*
 * Runs one HTTP request through a native adapter and delivers its events to a user callback on the
 * request's executor. Setters store configuration until start(), which creates the adapter, sends
 * the method, headers and options, and then starts native work; when there is a body, start waits
 * until the body's length is known. Native callbacks build response info on the calling thread and
 * post the user callback; read and followRedirect are accepted only after the matching callback
 * set its waiting flag. One lock guards the adapter handle and the flags. A request is done once
 * it has started and its handle is zero, and destroyRequestAdapterLocked is the only place that
 * zeroes the handle, records the finish reason and ends the upload stream.
 */
package com.baidu.turbonet.net.impl;

import androidx.annotation.VisibleForTesting;

import com.baidu.turbonet.net.CronetException;
import com.baidu.turbonet.net.RequestFinishedInfo;
import com.baidu.turbonet.net.RequestTimeInfo;
import com.baidu.turbonet.net.UploadDataProvider;
import com.baidu.turbonet.net.UrlRequest;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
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
 * UrlRequest using the native HTTP stack. The native side calls back on its own threads; each
 * callback to the user is posted to the request's executor.
 */
@JNINamespace("cronet")
@VisibleForTesting
public final class CronetUrlRequest extends UrlRequestBase {
    private static final String TAG = CronetUrlRequest.class.getSimpleName();

    /**
     * Guards the handle and the three flags below; the upload start task also takes it before
     * attaching and starting.
     */
    private final Object mUrlRequestAdapterLock = new Object();

    /**
     * The native adapter handle is zero before start and after destroyRequestAdapterLocked; only
     * together with mStarted does zero mean the request is done.
     */
    @GuardedBy("mUrlRequestAdapterLock")
    private long mUrlRequestAdapter;
    @GuardedBy("mUrlRequestAdapterLock")
    private boolean mStarted;
    /**
     * Set just before onRedirectReceived is delivered and cleared by followRedirect, so a follow
     * without a pending redirect is rejected.
     */
    @GuardedBy("mUrlRequestAdapterLock")
    private boolean mWaitingOnRedirect;
    /**
     * Set before onResponseStarted or onReadCompleted is delivered and cleared by read, which
     * allows one outstanding read at a time.
     */
    @GuardedBy("mUrlRequestAdapterLock")
    private boolean mWaitingOnRead;

    private final CronetUrlRequestContext mRequestContext;
    private final Executor mExecutor;
    private final UrlRequest.Callback mCallback;
    private final String mInitialUrl;
    private final int mPriority;
    private final boolean mDisableCache;
    private final boolean mDisableConnectionMigration;
    private final boolean mTrafficStatsTagSet;
    private final int mTrafficStatsTag;
    private final boolean mTrafficStatsUidSet;
    private final int mTrafficStatsUid;
    private final int mIdempotency;
    private final Collection<Object> mRequestAnnotations;
    private final RequestFinishedInfo.Listener mRequestFinishedListener;
    /**
     * Holds the initial URL followed by each redirect target, appended in onRedirectReceived; each
     * response info gets a copy.
     */
    private final List<String> mUrlChain = new ArrayList<>();
    private final List<Map.Entry<String, String>> mRequestHeaders = new ArrayList<>();
    /**
     * Null means no method was set; setUploadDataProvider then defaults it to POST, and start
     * skips setHttpMethod when it is still null.
     */
    private String mInitialMethod;
    private CronetUploadDataStream mUploadDataStream;

    private Object mTag;
    /**
     * Stored in milliseconds; setTimeout converts from seconds.
     */
    private int mTimeoutMs;
    private int mTCPConnectTimeoutMs;
    private int mResponseHeaderRecvTimeoutMs;
    private int mResponseBodyReadTimeoutMs;
    private String mDestinationAddress;
    private String mRequestTag;
    private boolean mAutoUngzip = true;

    private UrlResponseInfoImpl mResponseInfo;
    private CronetException mException;
    /**
     * Written by destroyRequestAdapterLocked and read by maybeReportMetrics for the
     * finished-request report.
     */
    private int mFinishedReason;
    /**
     * These fields are volatile because onMetricsCollected writes them on a native thread, while
     * the getters may read them on any thread.
     */
    private volatile RequestTimeInfo mRequestTimeInfo;
    private volatile String mRemoteEndpoint = "";
    private volatile String mConnectionAttempts = "";
    private volatile String mConnectionFallbackAttempts = "";

    CronetUrlRequest(CronetUrlRequestContext requestContext, String url, int priority,
            UrlRequest.Callback callback, Executor executor, Collection<Object> requestAnnotations,
            boolean disableCache, boolean disableConnectionMigration, boolean allowDirectExecutor,
            boolean trafficStatsTagSet, int trafficStatsTag, boolean trafficStatsUidSet,
            int trafficStatsUid, RequestFinishedInfo.Listener requestFinishedListener,
            int idempotency) {
        if (url == null) {
            throw new NullPointerException("URL is required");
        }
        if (callback == null) {
            throw new NullPointerException("Listener is required");
        }
        if (executor == null) {
            throw new NullPointerException("Executor is required");
        }
        mRequestContext = requestContext;
        mInitialUrl = url;
        // The chain starts with the initial URL, so the first response info already lists it.
        mUrlChain.add(url);
        mPriority = priority;
        mCallback = callback;
        mExecutor = executor;
        mRequestAnnotations = requestAnnotations;
        mDisableCache = disableCache;
        mDisableConnectionMigration = disableConnectionMigration;
        mTrafficStatsTagSet = trafficStatsTagSet;
        mTrafficStatsTag = trafficStatsTag;
        mTrafficStatsUidSet = trafficStatsUidSet;
        mTrafficStatsUid = trafficStatsUid;
        mRequestFinishedListener = requestFinishedListener;
        mIdempotency = idempotency;
    }

    @Override
    public void setHttpMethod(String method) {
        checkNotStarted();
        if (method == null) {
            throw new NullPointerException("Method is required.");
        }
        mInitialMethod = method;
    }

    @Override
    public void addHeader(String header, String value) {
        checkNotStarted();
        if (header == null) {
            throw new NullPointerException("Invalid header name.");
        }
        if (value == null) {
            throw new NullPointerException("Invalid header value.");
        }
        // Headers are kept in insertion order, duplicates included, and each one is sent to native
        // in start.
        mRequestHeaders.add(new AbstractMap.SimpleImmutableEntry<>(header, value));
    }

    @Override
    public void setUploadDataProvider(UploadDataProvider uploadDataProvider, Executor executor) {
        if (uploadDataProvider == null) {
            throw new NullPointerException("Invalid UploadDataProvider.");
        }
        if (mInitialMethod == null) {
            // The POST default applies only when no method was set before; a later setHttpMethod
            // still replaces it.
            mInitialMethod = "POST";
        }
        // Provider calls run on the executor given here, which need not be the request's executor.
        mUploadDataStream = new CronetUploadDataStream(uploadDataProvider, executor, this);
    }

    @Override
    public void start() {
        synchronized (mUrlRequestAdapterLock) {
            checkNotStarted();
            try {
                // A RuntimeException from any setup step below leads to the catch, which destroys
                // the adapter and rethrows with mStarted still false.
                mUrlRequestAdapter = CronetUrlRequestJni.get().createRequestAdapter(this,
                        mRequestContext.getUrlRequestContextAdapter(), mInitialUrl, mPriority,
                        mDisableCache, mDisableConnectionMigration, mTrafficStatsTagSet,
                        mTrafficStatsTag, mTrafficStatsUidSet, mTrafficStatsUid, mIdempotency);
                // Counted as started in the context; destroyRequestAdapterLocked balances it with
                // onRequestDestroyed only when a handle exists, which is also the only case where
                // this line has run.
                mRequestContext.onRequestStarted();
                if (mTag != null) {
                    // Tagged requests are registered with the context and removed again in
                    // destroyRequestAdapterLocked.
                    mRequestContext.addTaggedRequest(this);
                }
                if (mInitialMethod != null
                        && !CronetUrlRequestJni.get().setHttpMethod(
                                mUrlRequestAdapter, this, mInitialMethod)) {
                    // Native refused the method; throwing here sends control to the catch, which
                    // destroys the adapter.
                    throw new IllegalArgumentException("Invalid http method " + mInitialMethod);
                }
                for (Map.Entry<String, String> header : mRequestHeaders) {
                    if (!CronetUrlRequestJni.get().addRequestHeader(
                                mUrlRequestAdapter, this, header.getKey(), header.getValue())) {
                        throw new IllegalArgumentException(
                                "Invalid header " + header.getKey() + "=" + header.getValue());
                    }
                }
                // Options are always sent, including defaults: zero timeouts, null address and
                // tag, and ungzip on unless disabled.
                CronetUrlRequestJni.get().setRequestOptions(mUrlRequestAdapter, this, mTimeoutMs,
                        mTCPConnectTimeoutMs, mResponseHeaderRecvTimeoutMs,
                        mResponseBodyReadTimeoutMs, mDestinationAddress, mRequestTag, mAutoUngzip);
            } catch (RuntimeException e) {
                // The request is not started and the adapter is destroyed.
                destroyRequestAdapterLocked(RequestFinishedInfo.FAILED);
                throw e;
            }
            // Marked as started only after setup succeeded, so setters are locked out from here
            // on.
            mStarted = true;
            if (mUploadDataStream != null) {
                // The body's length comes from user code, so it is asked on its executor.
                mUploadDataStream.postTaskToExecutor(new Runnable() {
                    @Override
                    public void run() {
                        // A false result means getLength threw and the request has already failed,
                        // so there is nothing to attach or start.
                        if (!mUploadDataStream.initializeWithRequest()) {
                            return;
                        }
                        synchronized (mUrlRequestAdapterLock) {
                            // cancel or a failure may have ended the request while the provider
                            // was asked for the length.
                            if (isDoneLocked()) {
                                return;
                            }
                            // The upload is attached before native start, so the native side has
                            // the body and its length when the request begins.
                            mUploadDataStream.attachNativeAdapterToRequest(mUrlRequestAdapter);
                            CronetUrlRequestJni.get().start(mUrlRequestAdapter, CronetUrlRequest.this);
                        }
                    }
                });
                // Native start is left to the posted task; returning here keeps it from being
                // started twice.
                return;
            }
            CronetUrlRequestJni.get().start(mUrlRequestAdapter, this);
        }
    }

    @Override
    public void followRedirect() {
        synchronized (mUrlRequestAdapterLock) {
            // Without a pending redirect this throws; the flag is cleared before the done check,
            // so a second call after cancel throws too.
            if (!mWaitingOnRedirect) {
                throw new IllegalStateException("No redirect to follow.");
            }
            mWaitingOnRedirect = false;
            if (isDoneLocked()) {
                return;
            }
            CronetUrlRequestJni.get().followDeferredRedirect(mUrlRequestAdapter, this);
        }
    }

    @Override
    public void read(ByteBuffer buffer) {
        // A full buffer is rejected before any state changes, so mWaitingOnRead stays set and the
        // caller can retry.
        if (!buffer.hasRemaining()) {
            throw new IllegalArgumentException("ByteBuffer is already full.");
        }
        synchronized (mUrlRequestAdapterLock) {
            if (!mWaitingOnRead) {
                throw new IllegalStateException("Unexpected read attempt.");
            }
            mWaitingOnRead = false;
            if (isDoneLocked()) {
                return;
            }
            // The position and limit are passed so that onReadCompleted can compare them with the
            // buffer after the read.
            if (!CronetUrlRequestJni.get().readData(mUrlRequestAdapter, this, buffer,
                        buffer.position(), buffer.limit())) {
                // The flag is restored so that read may be called again after this exception.
                mWaitingOnRead = true;
                throw new IllegalArgumentException("Unable to call native read");
            }
        }
    }

    @Override
    public void cancel() {
        synchronized (mUrlRequestAdapterLock) {
            // There is nothing to cancel before start or after the end; otherwise the adapter is
            // destroyed with sendOnCanceled set to true.
            if (isDoneLocked() || !mStarted) {
                return;
            }
            destroyRequestAdapterLocked(RequestFinishedInfo.CANCELED);
        }
    }

    /** The reason is only logged; the request ends as cancel() ends it. */
    @Override
    public void cancel(int reason) {
        Log.i(TAG, "Request to " + mInitialUrl + " canceled, reason " + reason);
        cancel();
    }

    @Override
    public boolean isDone() {
        synchronized (mUrlRequestAdapterLock) {
            return isDoneLocked();
        }
    }

    @Override
    public void getStatus(final UrlRequest.StatusListener listener) {
        synchronized (mUrlRequestAdapterLock) {
            if (mUrlRequestAdapter != 0) {
                CronetUrlRequestJni.get().getStatus(mUrlRequestAdapter, this, listener);
                return;
            }
        }
        // Without a handle the status is INVALID and is posted to the executor, the same way
        // onStatus posts native answers.
        postTaskToExecutor(new Runnable() {
            @Override
            public void run() {
                listener.onStatus(UrlRequest.Status.INVALID);
            }
        });
    }

    @Override
    public int synGetStatus() {
        synchronized (mUrlRequestAdapterLock) {
            // Before start or after the end, INVALID is returned without a native call.
            if (mUrlRequestAdapter == 0) {
                return UrlRequest.Status.INVALID;
            }
            return CronetUrlRequestJni.get().synGetStatus(mUrlRequestAdapter, this);
        }
    }

    @Override
    public void disableResponseAutoUngzip() {
        checkNotStarted();
        mAutoUngzip = false;
    }

    @Override
    public void setTimeout(int seconds) {
        checkNotStarted();
        // Converted to milliseconds, for example 30 becomes 30000; more than 2147483 seconds
        // overflows the int.
        mTimeoutMs = seconds * 1000;
    }

    @Override
    public void setTCPConnectTimeout(int milliseconds) {
        checkNotStarted();
        mTCPConnectTimeoutMs = milliseconds;
    }

    @Override
    public void setResponseHeaderRecvTimeout(int milliseconds) {
        checkNotStarted();
        mResponseHeaderRecvTimeoutMs = milliseconds;
    }

    @Override
    public void setResponseBodyReadTimeout(int milliseconds) {
        checkNotStarted();
        mResponseBodyReadTimeoutMs = milliseconds;
    }

    @Override
    public void setTag(Object tag) {
        checkNotStarted();
        mTag = tag;
    }

    @Override
    public Object getTag() {
        return mTag;
    }

    @Override
    public void setDestinationAddress(String IPAddress) {
        checkNotStarted();
        mDestinationAddress = IPAddress;
    }

    @Override
    public void setRequestTag(String tag) {
        checkNotStarted();
        mRequestTag = tag;
    }

    @Override
    public long connectTimeGap() {
        RequestTimeInfo t = mRequestTimeInfo;
        // Returns -1 until onMetricsCollected has run, and -1 when either timestamp is negative.
        return t == null ? -1 : gap(t.getConnectStartMs(), t.getConnectEndMs());
    }

    @Override
    public long dnsLookupTimeGap() {
        RequestTimeInfo t = mRequestTimeInfo;
        return t == null ? -1 : gap(t.getDnsStartMs(), t.getDnsEndMs());
    }

    @Override
    public long sslHandshakeTimeGap() {
        RequestTimeInfo t = mRequestTimeInfo;
        return t == null ? -1 : gap(t.getSslStartMs(), t.getSslEndMs());
    }

    @Override
    public long sendRequestTimeGap() {
        RequestTimeInfo t = mRequestTimeInfo;
        return t == null ? -1 : gap(t.getSendingStartMs(), t.getSendingEndMs());
    }

    @Override
    public long proxyResolveTimeGap() {
        RequestTimeInfo t = mRequestTimeInfo;
        return t == null ? -1 : gap(t.getProxyStartMs(), t.getProxyEndMs());
    }

    private static long gap(long start, long end) {
        // For example, start 100 and end 135 give 35, while start -1 gives -1 whatever the end is.
        return start < 0 || end < 0 ? -1 : end - start;
    }

    @Override
    public RequestTimeInfo getRequestTimeInfo() {
        return mRequestTimeInfo;
    }

    @Override
    public String getRemoteEndpoint() {
        return mRemoteEndpoint;
    }

    @Override
    public String getConnectionAttempts() {
        return mConnectionAttempts;
    }

    @Override
    public String getConnectionFallbackAttempts() {
        return mConnectionFallbackAttempts;
    }

    @GuardedBy("mUrlRequestAdapterLock")
    private boolean isDoneLocked() {
        // An unstarted request is not done even though its handle is zero, so cancel and the
        // callbacks can tell the two cases apart.
        return mStarted && mUrlRequestAdapter == 0;
    }

    private void checkNotStarted() {
        synchronized (mUrlRequestAdapterLock) {
            if (mStarted) {
                throw new IllegalStateException("Request is already started.");
            }
        }
    }

    /**
     * A rejected post fails the request; failWithException then tries the executor once more and
     * only logs if that is rejected too.
     */
    private void postTaskToExecutor(Runnable task) {
        try {
            mExecutor.execute(task);
        } catch (RejectedExecutionException failException) {
            Log.e(TAG, "Exception posting task to executor", failException);
            // If posting a task fails, there is no choice but to destroy the request without
            // invoking the callback.
            failWithException(
                    new CronetExceptionImpl("Exception posting task to executor", failException));
        }
    }

    @GuardedBy("mUrlRequestAdapterLock")
    private void destroyRequestAdapterLocked(int finishedReason) {
        // The reason is stored before the early return, so maybeReportMetrics reports the latest
        // reason passed in.
        mFinishedReason = finishedReason;
        if (mUrlRequestAdapter == 0) {
            return;
        }
        long adapter = mUrlRequestAdapter;
        // The handle is zeroed before the native destroy, so any later check under the lock sees
        // the request as done.
        mUrlRequestAdapter = 0;
        if (mTag != null) {
            mRequestContext.removeTaggedRequest(this);
        }
        mRequestContext.onRequestDestroyed();
        // sendOnCanceled is true only for CANCELED.
        CronetUrlRequestJni.get().destroy(
                adapter, this, finishedReason == RequestFinishedInfo.CANCELED);
        if (mUploadDataStream != null) {
            // Stops the upload stream from forwarding further data and posts the provider's close.
            mUploadDataStream.onRequestDone();
        }
    }

    /** Ends the request with the exception: onFailed is posted unless it is done already. */
    void failWithException(final CronetException exception) {
        synchronized (mUrlRequestAdapterLock) {
            // Only the first failure records its exception and destroys the adapter; later
            // failures return here.
            if (isDoneLocked()) {
                return;
            }
            mException = exception;
            destroyRequestAdapterLocked(RequestFinishedInfo.FAILED);
        }
        // onFailed is delivered outside the lock; an exception it throws is only logged, and
        // metrics are reported after it.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    mCallback.onFailed(CronetUrlRequest.this, mResponseInfo, exception);
                } catch (Exception e) {
                    Log.e(TAG, "Exception in onFailed method", e);
                }
                maybeReportMetrics();
            }
        };
        try {
            // The task is posted directly, and a rejection is only logged, because the adapter is
            // already destroyed and the request cannot be failed again.
            mExecutor.execute(task);
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Exception posting task to executor", e);
        }
    }

    private void onCallbackException(Exception e) {
        Log.e(TAG, "Exception in CalledByNative method", e);
        // An exception from a user callback ends the request, and onFailed delivers it wrapped in
        // CallbackExceptionImpl.
        failWithException(
                new CallbackExceptionImpl("Exception received from UrlRequest.Callback", e));
    }

    /** A failure of the upload data provider ends the request like a failing callback. */
    void onUploadException(Throwable e) {
        Log.e(TAG, "Exception in upload method", e);
        failWithException(
                new CallbackExceptionImpl("Exception received from UploadDataProvider", e));
    }

    private void maybeReportMetrics() {
        if (!mRequestContext.hasRequestFinishedListener() && mRequestFinishedListener == null) {
            return;
        }
        final RequestFinishedInfo info = new RequestFinishedInfoImpl(mInitialUrl,
                mRequestAnnotations, mRequestTimeInfo, mFinishedReason, mResponseInfo, mException);
        mRequestContext.reportRequestFinished(info);
        if (mRequestFinishedListener != null) {
            try {
                mRequestFinishedListener.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        mRequestFinishedListener.onRequestFinished(info);
                    }
                });
            } catch (RejectedExecutionException e) {
                Log.e(TAG, "Exception posting task to executor", e);
            }
        }
    }

    private UrlResponseInfoImpl prepareResponseInfoOnNetworkThread(int httpStatusCode,
            String httpStatusText, String[] headers, boolean wasCached, String negotiatedProtocol,
            String proxyServer, long receivedByteCount) {
        // The URL chain is copied, so later redirects do not change response info that was already
        // handed out.
        return new UrlResponseInfoImpl(new ArrayList<>(mUrlChain), httpStatusCode, httpStatusText,
                UrlResponseInfoImpl.headersFromArray(headers), wasCached, negotiatedProtocol,
                proxyServer, receivedByteCount);
    }

    @SuppressWarnings("unused")
    @CalledByNative
    private void onRedirectReceived(final String newLocation, int httpStatusCode,
            String httpStatusText, String[] headers, boolean wasCached, String negotiatedProtocol,
            String proxyServer, long receivedByteCount) {
        final UrlResponseInfoImpl responseInfo = prepareResponseInfoOnNetworkThread(httpStatusCode,
                httpStatusText, headers, wasCached, negotiatedProtocol, proxyServer,
                receivedByteCount);
        // The new location is appended after the info is built, so this redirect's info ends at
        // the URL that redirected.
        mUrlChain.add(newLocation);
        postTaskToExecutor(new Runnable() {
            @Override
            public void run() {
                synchronized (mUrlRequestAdapterLock) {
                    if (isDoneLocked()) {
                        return;
                    }
                    // The flag is set before the user is called, so followRedirect from inside the
                    // callback is accepted.
                    mWaitingOnRedirect = true;
                }
                try {
                    mCallback.onRedirectReceived(CronetUrlRequest.this, responseInfo, newLocation);
                } catch (Exception e) {
                    onCallbackException(e);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    @CalledByNative
    private void onResponseStarted(int httpStatusCode, String httpStatusText, String[] headers,
            boolean wasCached, String negotiatedProtocol, String proxyServer,
            long receivedByteCount) {
        // Stored in a field because later reads and onSucceeded update its byte count and pass it
        // on.
        mResponseInfo = prepareResponseInfoOnNetworkThread(httpStatusCode, httpStatusText, headers,
                wasCached, negotiatedProtocol, proxyServer, receivedByteCount);
        postTaskToExecutor(new Runnable() {
            @Override
            public void run() {
                synchronized (mUrlRequestAdapterLock) {
                    if (isDoneLocked()) {
                        return;
                    }
                    // Set before the callback, so read may be called from inside
                    // onResponseStarted.
                    mWaitingOnRead = true;
                }
                try {
                    mCallback.onResponseStarted(CronetUrlRequest.this, mResponseInfo);
                } catch (Exception e) {
                    onCallbackException(e);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    @CalledByNative
    private void onReadCompleted(final ByteBuffer byteBuffer, int bytesRead, int initialPosition,
            int initialLimit, long receivedByteCount) {
        mResponseInfo.setReceivedByteCount(receivedByteCount);
        // Native returns the position and limit that read passed in; any change since then fails
        // the request.
        if (byteBuffer.position() != initialPosition || byteBuffer.limit() != initialLimit) {
            failWithException(
                    new CronetExceptionImpl("ByteBuffer modified externally during read", null));
            return;
        }
        // The position is advanced past the new data; for example, an initial position of 0 and
        // 1024 bytes read give position 1024.
        byteBuffer.position(initialPosition + bytesRead);
        postTaskToExecutor(new Runnable() {
            @Override
            public void run() {
                synchronized (mUrlRequestAdapterLock) {
                    if (isDoneLocked()) {
                        return;
                    }
                    // Re-armed before the callback, so the next read may be issued from inside
                    // onReadCompleted.
                    mWaitingOnRead = true;
                }
                try {
                    mCallback.onReadCompleted(CronetUrlRequest.this, mResponseInfo, byteBuffer);
                } catch (Exception e) {
                    onCallbackException(e);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    @CalledByNative
    private void onSucceeded(long receivedByteCount) {
        mResponseInfo.setReceivedByteCount(receivedByteCount);
        postTaskToExecutor(new Runnable() {
            @Override
            public void run() {
                synchronized (mUrlRequestAdapterLock) {
                    if (isDoneLocked()) {
                        return;
                    }
                    // The adapter is destroyed before onSucceeded, so isDone is already true
                    // inside the callback and the reason is SUCCEEDED.
                    destroyRequestAdapterLocked(RequestFinishedInfo.SUCCEEDED);
                }
                try {
                    mCallback.onSucceeded(CronetUrlRequest.this, mResponseInfo);
                } catch (Exception e) {
                    // Only logged, because the request has already finished and cannot fail now.
                    Log.e(TAG, "Exception in onSucceeded method", e);
                }
                maybeReportMetrics();
            }
        });
    }

    @SuppressWarnings("unused")
    @CalledByNative
    private void onError(int errorCode, int nativeError, String errorString,
            long receivedByteCount) {
        // The response info is null when the error comes before the response starts, so there is
        // no byte count to update.
        if (mResponseInfo != null) {
            mResponseInfo.setReceivedByteCount(receivedByteCount);
        }
        // Ends the request through the same path as user exceptions, keeping the native error code
        // and the native error number.
        failWithException(new NetworkExceptionImpl(
                "Exception in CronetUrlRequest: " + errorString, errorCode, nativeError));
    }

    @SuppressWarnings("unused")
    @CalledByNative
    private void onCanceled() {
        // No done check here: cancel destroyed the adapter before this callback, so the request is
        // always done by now.
        postTaskToExecutor(new Runnable() {
            @Override
            public void run() {
                try {
                    mCallback.onCanceled(CronetUrlRequest.this, mResponseInfo);
                } catch (Exception e) {
                    Log.e(TAG, "Exception in onCanceled method", e);
                }
                maybeReportMetrics();
            }
        });
    }

    @SuppressWarnings("unused")
    @CalledByNative
    private void onStatus(final UrlRequest.StatusListener listener, final int loadState) {
        postTaskToExecutor(new Runnable() {
            @Override
            public void run() {
                listener.onStatus(loadState);
            }
        });
    }

    /** Comes before the request's last callback: its times, remote address and attempts. */
    @SuppressWarnings("unused")
    @CalledByNative
    private void onMetricsCollected(long[] times, String remoteEndpoint,
            String connectionAttempts, String connectionFallbackAttempts) {
        // Built from the raw times array; the gap methods read it from other threads through the
        // volatile field.
        mRequestTimeInfo = new RequestTimeInfo(times);
        mRemoteEndpoint = remoteEndpoint;
        mConnectionAttempts = connectionAttempts;
        mConnectionFallbackAttempts = connectionFallbackAttempts;
    }

    /**
     * Each method that takes nativePtr receives mUrlRequestAdapter, so it is called only while
     * that handle is nonzero.
     */
    interface Natives {
        long createRequestAdapter(CronetUrlRequest caller, long urlRequestContextAdapter,
                String url, int priority, boolean disableCache, boolean disableConnectionMigration,
                boolean trafficStatsTagSet, int trafficStatsTag, boolean trafficStatsUidSet,
                int trafficStatsUid, int idempotency);

        @NativeClassQualifiedName("CronetURLRequestAdapter")
        boolean setHttpMethod(long nativePtr, CronetUrlRequest caller, String method);

        @NativeClassQualifiedName("CronetURLRequestAdapter")
        boolean addRequestHeader(
                long nativePtr, CronetUrlRequest caller, String name, String value);

        @NativeClassQualifiedName("CronetURLRequestAdapter")
        void setRequestOptions(long nativePtr, CronetUrlRequest caller, int timeoutMs,
                int tcpConnectTimeoutMs, int responseHeaderRecvTimeoutMs,
                int responseBodyReadTimeoutMs, String destinationAddress, String requestTag,
                boolean autoUngzip);

        @NativeClassQualifiedName("CronetURLRequestAdapter")
        void start(long nativePtr, CronetUrlRequest caller);

        @NativeClassQualifiedName("CronetURLRequestAdapter")
        void followDeferredRedirect(long nativePtr, CronetUrlRequest caller);

        @NativeClassQualifiedName("CronetURLRequestAdapter")
        boolean readData(long nativePtr, CronetUrlRequest caller, ByteBuffer byteBuffer,
                int position, int capacity);

        @NativeClassQualifiedName("CronetURLRequestAdapter")
        void destroy(long nativePtr, CronetUrlRequest caller, boolean sendOnCanceled);

        @NativeClassQualifiedName("CronetURLRequestAdapter")
        void getStatus(long nativePtr, CronetUrlRequest caller, UrlRequest.StatusListener listener);

        @NativeClassQualifiedName("CronetURLRequestAdapter")
        int synGetStatus(long nativePtr, CronetUrlRequest caller);
    }
}
