/*
 * Wraps a native request-context adapter, held as a long handle, and exposes the engine API on top
 * of it. Requests, bidirectional streams and web sockets are created against that handle, and most
 * setters forward to a native call after checking under mLock that the handle is still nonzero.
 * The constructor creates the adapter and posts its initialization to the init thread. Native code
 * later calls initNetworkThread, which opens mInitCompleted; shutdown waits on that before
 * destroying the adapter and zeroing the handle. Native callbacks deliver network quality, data
 * traffic, QUIC status, NetLog completion and host resolution results, which are kept under their
 * own locks or posted to listener executors; where two locks are held, the listener or result lock
 * comes first and mLock second.
 */
package com.baidu.turbonet.net.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.PowerManager;
import android.os.Process;

import androidx.annotation.VisibleForTesting;

import com.baidu.turbonet.net.BidirectionalStream;
import com.baidu.turbonet.net.DataTrafficListener;
import com.baidu.turbonet.net.ExperimentalBidirectionalStream;
import com.baidu.turbonet.net.NetworkQualityListener;
import com.baidu.turbonet.net.RequestFinishedInfo;
import com.baidu.turbonet.net.TurbonetEngine;
import com.baidu.turbonet.net.UrlRequest;
import com.baidu.turbonet.net.WebSocket;
import com.baidu.turbonet.net.X509Util;
import com.baidu.turbonet.net.proxy.ProxyConfig;
import com.baidu.turbonet.net.urlconnection.CronetURLStreamHandlerFactory;

import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.annotation.concurrent.GuardedBy;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.X509TrustManager;

import org.chromium.base.Log;
import org.chromium.base.ObserverList;
import org.chromium.base.annotations.CalledByNative;
import org.chromium.base.annotations.JNINamespace;
import org.chromium.base.annotations.NativeClassQualifiedName;
import org.chromium.base.annotations.UsedByReflection;

/**
 * CronetEngine using Chromium HTTP stack implementation.
 */
@JNINamespace("cronet")
@UsedByReflection("CronetEngine.java")
@VisibleForTesting
public class CronetUrlRequestContext extends CronetEngineBase {
    // Logging levels passed to the native library.
    private static final int LOG_VERBOSE = -2;
    private static final int LOG_DEBUG = -1;
    private static final int LOG_NONE = 3;

    public static final String LOG_TAG = CronetUrlRequestContext.class.getSimpleName();

    /**
     * resolveHost rejects any domain that does not match this pattern. A match is one or more
     * dot-separated labels of ASCII letters, digits and inner hyphens, with no leading or trailing
     * dot. For example "a-b.example" matches, while "-a.example", "a..b", "a_b" and "example." do
     * not.
     */
    private static final Pattern DOMAIN_PATTERN = Pattern
            .compile("^((([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9-]*[a-zA-Z0-9])\\.)*)([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9-]*[A-Za-z0-9])$"); // NOLINT
    private static final int MIN_LENGTH_DOMAIN = 1;
    private static final int MAX_LENGTH_DOMAIN = 127;

    /**
     * Values of the index that native code passes to onNetworkQualityObservation.
     * refreshTCPNetworkQualityStatus acts on DEFAULT, BAD, OFFLINE, PROBING and CONNECTED; the
     * other values leave the TCP status as it was.
     */
    private static final int NETWORK_QUALITY_DEFAULT = 0;
    private static final int NETWORK_QUALITY_EXCELLENT = 1;
    private static final int NETWORK_QUALITY_GOOD = 2;
    private static final int NETWORK_QUALITY_BAD = 3;
    private static final int NETWORK_QUALITY_OFFLINE = 4;
    private static final int NETWORK_QUALITY_UNKNOWN = 5;
    private static final int NETWORK_QUALITY_PROBING = 6;
    private static final int NETWORK_QUALITY_CONNECTED = 7;
    private static final int NETWORK_QUALITY_APP_NOT_CONNECTED = 8;

    private static final int NETWORK_QUALITY_LAST = NETWORK_QUALITY_APP_NOT_CONNECTED;

    /**
     * Guards mUrlRequestContextAdapter and mIsLogging. Most native calls are made while holding
     * it, so shutdown cannot zero the handle between the check and the call.
     */
    private final Object mLock = new Object();

    /**
     * Opened by initNetworkThread on the network thread. shutdown blocks on it, so the adapter is
     * not destroyed before native initialization has reported back.
     */
    private final ConditionVariable mInitCompleted = new ConditionVariable(false);

    /**
     * Incremented by onRequestStarted and decremented by onRequestDestroyed; shutdown throws while
     * it is nonzero.
     */
    private final AtomicInteger mActiveRequestCount = new AtomicInteger(0);

    /**
     * Native pointer to the request-context adapter. Zero means it failed to be created or was
     * destroyed by shutdown, and checkHaveAdapter turns zero into an IllegalStateException.
     */
    @GuardedBy("mLock")
    private long mUrlRequestContextAdapter;
    /**
     * Set by initNetworkThread to the thread that native code calls it on. It is null until then,
     * so isNetworkThread returns false for any non-null thread before initialization.
     */
    private Thread mNetworkThread;

    /**
     * These are static, so each newly constructed engine overwrites the managers and package name
     * read by the static getAppState callback. A manager stays null when its getSystemService
     * lookup threw.
     */
    private static volatile PowerManager sPowerManager;
    private static volatile ActivityManager sActivityManager;
    private static volatile String sAppPackageName;
    /**
     * Fixed at construction. When false, the network quality getters and the listener add and
     * remove methods throw IllegalStateException.
     */
    private final boolean mNetworkQualityEstimatorEnabled;

    /**
     * Mailbox shared by resolveHost and the native onResolveComplete callback. The caller waits on
     * its lock, and the callback stores the string and notifies under the same lock. The result
     * starts as an empty string, which is what resolveHost returns when nothing arrives in time.
     */
    public static final class ResolveResult {
        // The resolve result set by native code
        String mResult = "";

        // The lock used to wait for the result of this resolve request
        private final Object mLock = new Object();

        // Setter for the result
        public void set(String result) {
            mResult = result;
        }

        // Getter for the result
        public String get() {
            return mResult;
        }

        // Getter for the resolve lock
        public Object getLock() {
            return mLock;
        }
    }

    /**
     * Guards the network quality listener list and the four cached estimates written by native
     * callbacks.
     */
    private final Object mNetworkQualityLock = new Object();
    /**
     * Set by enableDataTrafficMonitor; every data traffic observation task is posted to this
     * single executor.
     */
    private Executor mDataTrafficMonitorExecutor;

    /**
     * Set to true by enableDataTrafficMonitor and never cleared, so the monitor can be enabled
     * once per engine. The data traffic listener and threshold methods throw until it is set.
     */
    private boolean mDataTrafficMonitorEnabled;
    private final Object mDataTrafficMonitorLock = new Object();

    /**
     * Maps each request tag to the wrappers of its live requests, and the map object itself serves
     * as the lock. A tag's entry is removed once its set becomes empty.
     */
    private final Map<Object, HashSet<VersionSafeCallbacks.UrlRequestWrapper>> mTaggedRequestList =
            new HashMap<Object, HashSet<VersionSafeCallbacks.UrlRequestWrapper>>();

    /**
     * Handed to each URL stream handler factory. initNetworkThread switches its library type to
     * native when native code reports a fallback, and isUseNativeLib reads that type.
     */
    private ProxyConfig mProxyConfig = ProxyConfig.TURBONET;

    /**
     * Last QUIC status accepted by updateQUICConnectStatus; it starts as UNKNOWN.
     */
    private TurbonetEngine.QUICConnectStatus mQUICConnectStatus =
            TurbonetEngine.QUICConnectStatus.UNKNOWN;
    /**
     * Inclusive bounds on the native status index that updateQUICConnectStatus accepts.
     */
    private static final int MAX_QUIC_STATUS = 2;
    private static final int MIN_QUIC_STATUS = 0;

    /**
     * Derived from network quality observations by refreshTCPNetworkQualityStatus; it starts as
     * UNKNOWN.
     */
    private TurbonetEngine.TCPNetworkQualityStatus mTCPNetworkQualityStatus =
            TurbonetEngine.TCPNetworkQualityStatus.UNKNOWN;

    /**
     * getAppState returns the ordinal of these constants to native code, so ERROR is 0, BACKGROUND
     * is 1 and FOREGROUND is 2. Reordering them changes the values that native code receives.
     */
    private static enum AppThreadState {
        APP_THREAD_ERROR, // sth wrong
        APP_THREAD_BACKGROUND, // thread is in background
        APP_THREAD_FOREGROUND // thread is in foreground
    }

    /**
     * Adding the first listener to either of these two lists turns the matching native
     * observations on, and removing the last one turns them off.
     */
    @GuardedBy("mDataTrafficMonitorLock")
    private final ObserverList<VersionSafeCallbacks.DataTrafficListenerWrapper>
            mDataTrafficListenerList =
                    new ObserverList<VersionSafeCallbacks.DataTrafficListenerWrapper>();

    @GuardedBy("mNetworkQualityLock")
    private final ObserverList<VersionSafeCallbacks.NetworkQualityListenerWrapper>
            mNetworkQualityListenerList =
                    new ObserverList<VersionSafeCallbacks.NetworkQualityListenerWrapper>();
    /**
     * Guards mFinishedListenerMap. reportRequestFinished holds it only while copying the
     * listeners, not while posting tasks to them.
     */
    private final Object mFinishedListenerLock = new Object();

    /**
     * Raw native effective connection type, stored by onEffectiveConnectionTypeChanged and
     * converted only when read. An out-of-range value therefore shows up as an exception in
     * getEffectiveConnectionType, not when it is stored.
     */
    @GuardedBy("mNetworkQualityLock")
    private int mEffectiveConnectionType;

    /**
     * The RTT and throughput fields start at -1, meaning no estimate yet, and
     * onRTTOrThroughputEstimatesComputed replaces all three together.
     */
    @GuardedBy("mNetworkQualityLock")
    private int mHttpRttMs;

    @GuardedBy("mNetworkQualityLock")
    private int mTransportRttMs;

    @GuardedBy("mNetworkQualityLock")
    private int mDownstreamThroughputKbps;

    /**
     * Keyed by the caller's listener, so adding the same listener twice keeps a single wrapper,
     * and removal needs only the original object.
     */
    @GuardedBy("mFinishedListenerLock")
    private final Map<RequestFinishedInfo.Listener,
            VersionSafeCallbacks.RequestFinishedInfoListener> mFinishedListenerMap =
                    new HashMap<RequestFinishedInfo.Listener,
                            VersionSafeCallbacks.RequestFinishedInfoListener>();

    /**
     * Each stopNetLog replaces it with a fresh, closed ConditionVariable before the native stop
     * call, and the stopNetLogCompleted callback opens it.
     */
    private volatile ConditionVariable mStopNetLogCompleted;

    /**
     * Disk cache paths of live engines using the disk cache mode, guarded by the set's own
     * monitor.
     */
    @GuardedBy("sInUseStoragePaths")
    private static HashSet<String> sInUseStoragePaths = new HashSet<String>();

    /**
     * Non-null only in disk cache mode. shutdown removes it from sInUseStoragePaths so that
     * another engine can then use the path.
     */
    private final String mInUseStoragePath;

    /**
     * True from a successful NetLog start until the next stopNetLog, so stopNetLog and shutdown
     * skip the native stop when nothing is logging.
     */
    @GuardedBy("mLock")
    private boolean mIsLogging;

    // Cached handles of the loaded TurboNet library.
    private static long sLibTurbonetSoHandler;
    /**
     * Per-path cache of nonzero handles returned by CronetLibraryLoader, created lazily by
     * getTurboNetHandler(String).
     */
    private static Map<String, Long> sLibTurbonetSoHandleMap;

    /**
     * Constructor.
     *
     * @param builder NativeCronetEngineBuilderImpl containing config params
     * for building url request context
     */
    @UsedByReflection("TurbonetEngine.java")
    public CronetUrlRequestContext(final CronetEngineBuilderImpl builder) {
        // The quality fields start as unknown and -1, which are the values the getters report
        // until native estimates arrive.
        mEffectiveConnectionType = EFFECTIVE_CONNECTION_TYPE_UNKNOWN;
        mHttpRttMs = -1;
        mTransportRttMs = -1;
        mDownstreamThroughputKbps = -1;

        // The package name and the two system services feed the screen and foreground checks made
        // by native callbacks. A failing lookup is logged and leaves the service null, and those
        // checks then return false or the error state.
        sAppPackageName = builder.getAppPackageName();
        try {
            sPowerManager = (PowerManager) builder.getContext().getSystemService(Context.POWER_SERVICE);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            sPowerManager = null;
        }
        try {
            sActivityManager =
                    (ActivityManager) builder.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            sActivityManager = null;
        }
        mNetworkQualityEstimatorEnabled = builder.networkQualityEstimatorEnabled();

        // The native library must be loaded and initialized before any JNI call, so this step
        // comes before setMinLogLevel and before the adapter is created.
        CronetLibraryLoader.ensureInitialized(builder.getContext(), builder);
        CronetUrlRequestContextJni.get().setMinLogLevel(getLoggingLevel());

        // The disk cache mode keeps the cache on disk, so the storage path must be exclusive.
        if (builder.httpCacheMode() == CronetEngineBuilderImpl.HTTP_CACHE_MODE_DISK) {
            mInUseStoragePath = builder.storagePath();
            synchronized (sInUseStoragePaths) {
                // A second engine using the disk cache on the same path fails here until the
                // first one calls shutdown.
                if (!sInUseStoragePaths.add(mInUseStoragePath)) {
                    throw new IllegalStateException("Disk cache storage path already in use");
                }
            }
        } else {
            // Other cache modes register no path, so shutdown has nothing to release for them.
            mInUseStoragePath = null;
        }

        // The adapter is created from a native config built out of the builder's settings. A zero
        // handle means creation failed, and the constructor throws before any initialization is
        // posted.
        synchronized (mLock) {
            mUrlRequestContextAdapter = CronetUrlRequestContextJni.get().createRequestContextAdapter(
                    createNativeUrlRequestContextConfig(builder));
            if (mUrlRequestContextAdapter == 0) {
                throw new NullPointerException("Context Adapter creation failed.");
            }
        }

        // Init native Chromium URLRequestContext on init thread.
        CronetLibraryLoader.postToInitThread(new Runnable() {
            @Override
            public void run() {
                // The init thread finishes its own setup before the native context is initialized.
                // The handle is read under mLock to stay consistent with other threads that take
                // mLock.
                CronetLibraryLoader.ensureInitializedOnInitThread();
                synchronized (mLock) {
                    CronetUrlRequestContextJni.get().initRequestContextOnInitThread(
                            mUrlRequestContextAdapter, CronetUrlRequestContext.this);
                }
            }
        });
    }

    /**
     * Builds the native config with arguments in the order Natives.createRequestContextConfig
     * declares. The QUIC user agent id and mock cert verifier are passed as empty strings, the
     * NetLog size as 0 and the two load flags as false. THREAD_PRIORITY_BACKGROUND is the value
     * handed to builder.threadPriority. Returns the native config handle that
     * createRequestContextAdapter consumes.
     */
    @VisibleForTesting
    public static long createNativeUrlRequestContextConfig(CronetEngineBuilderImpl builder) {
        long urlRequestContextConfig =
                CronetUrlRequestContextJni.get().createRequestContextConfig(builder.getUserAgent(),
                        builder.storagePath(), builder.quicEnabled(), "", builder.http2Enabled(),
                        builder.brotliEnabled(), builder.cacheDisabled(), builder.httpCacheMode(),
                        builder.httpCacheMaxSize(), "", 0, false, false,
                        builder.threadPriority(Process.THREAD_PRIORITY_BACKGROUND));
        // The extra configuration string and dictionary are applied to the same config handle,
        // each only when the builder has it.
        if (builder.getBaiduConfiguration() != null) {
            CronetUrlRequestContextJni.get().applyBaiduConfiguration(
                    urlRequestContextConfig, builder.getBaiduConfiguration());
        }
        if (builder.getBaiduDict() != null) {
            CronetUrlRequestContextJni.get().applyBaiduConfigDictionary(
                    urlRequestContextConfig, builder.getBaiduDict());
        }

        return urlRequestContextConfig;
    }

    /**
     * Only captures the arguments and makes no adapter check here; createBidirectionalStream makes
     * that check.
     */
    @Override
    public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(
            String url, BidirectionalStream.Callback callback, Executor executor) {
        return new BidirectionalStreamBuilderImpl(url, callback, executor, this);
    }

    /**
     * The request is built under mLock after checkHaveAdapter, so no request is constructed
     * against an engine whose handle is already zero. Every option is passed to the request
     * unchanged.
     */
    @Override
    public UrlRequestBase createRequest(String url, UrlRequest.Callback callback, Executor executor,
            int priority, Collection<Object> requestAnnotations, boolean disableCache,
            boolean disableConnectionMigration, boolean allowDirectExecutor,
            boolean trafficStatsTagSet, int trafficStatsTag, boolean trafficStatsUidSet,
            int trafficStatsUid, RequestFinishedInfo.Listener requestFinishedListener,
            int idempotency) {
        synchronized (mLock) {
            checkHaveAdapter();
            return new CronetUrlRequest(this, url, priority, callback, executor, requestAnnotations,
                    disableCache, disableConnectionMigration, allowDirectExecutor,
                    trafficStatsTagSet, trafficStatsTag, trafficStatsUidSet, trafficStatsUid,
                    requestFinishedListener, idempotency);
        }
    }

    @Override
    protected ExperimentalBidirectionalStream createBidirectionalStream(String url,
            BidirectionalStream.Callback callback, Executor executor, String httpMethod,
            List<Map.Entry<String, String>> requestHeaders, int priority,
            boolean delayRequestHeadersUntilFirstFlush, Collection<Object> requestAnnotations,
            boolean trafficStatsTagSet, int trafficStatsTag, boolean trafficStatsUidSet,
            int trafficStatsUid) {
        synchronized (mLock) {
            checkHaveAdapter();
            return new CronetBidirectionalStream(this, url, priority, callback, executor, httpMethod,
                    requestHeaders, delayRequestHeadersUntilFirstFlush, requestAnnotations,
                    trafficStatsTagSet, trafficStatsTag, trafficStatsUidSet, trafficStatsUid);
        }
    }

    @Override
    public String getVersionString() {
        return "TurboNet/" + ImplVersion.getTurbonetVersionWithLastChange();
    }

    /**
     * Tears the engine down in a fixed order. It releases the disk cache path, refuses to continue
     * with active requests or on the network thread, waits for init, stops NetLog synchronously,
     * and then destroys the adapter and zeroes the handle. A second call throws from
     * checkHaveAdapter because the handle is already zero.
     */
    @Override
    public void shutdown() {
        if (mInUseStoragePath != null) {
            synchronized (sInUseStoragePaths) {
                sInUseStoragePaths.remove(mInUseStoragePath);
            }
        }
        synchronized (mLock) {
            checkHaveAdapter();
            if (mActiveRequestCount.get() != 0) {
                throw new IllegalStateException("Cannot shutdown with active requests.");
            }

            // mNetworkThread is the thread initNetworkThread ran on. shutdown blocks on condition
            // variables, and it is refused on that thread.
            if (Thread.currentThread() == mNetworkThread) {
                throw new IllegalThreadStateException("Cannot shutdown from network thread.");
            }
        }
        // If the network thread is not initialized, Wait for the network thread
        // to be initialized so we can clean it up.
        mInitCompleted.block();

        // Stop NetLog synchronously on shutdown so that the log file is complete
        // before returning from this call.
        stopNetLog();

        synchronized (mLock) {
            // mLock was released while stopping the NetLog, so the adapter may
            // already have been destroyed.
            if (!haveRequestContextAdapter()) {
                return;
            }
            CronetUrlRequestContextJni.get().destroy(mUrlRequestContextAdapter, this);
            mUrlRequestContextAdapter = 0;
        }
    }

    /**
     * Throws RuntimeException when native code reports failure. mIsLogging then stays false, so a
     * later stopNetLog does nothing.
     */
    @Override
    public void startNetLogToFile(String fileName, boolean logAll) {
        synchronized (mLock) {
            checkHaveAdapter();
            if (CronetUrlRequestContextJni.get().startNetLogToFile(
                        mUrlRequestContextAdapter, this, fileName, logAll)
                    == false) {
                throw new RuntimeException("Unable to start NetLog");
            }
            mIsLogging = true;
        }
    }

    /**
     * Unlike the file variant, there is no native result to check, so mIsLogging becomes true
     * whenever the adapter exists.
     */
    @Override
    public void startNetLogToDisk(String dirPath, boolean logAll, int maxSize) {
        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().startNetLogToDisk(
                    mUrlRequestContextAdapter, this, dirPath, logAll, maxSize);
            mIsLogging = true;
        }
    }

    /**
     * The condition variable is created before the native stop, so the completion callback has one
     * to open. stopNetLog then blocks outside mLock until stopNetLogCompleted runs, and other
     * engine calls can take mLock during the wait.
     */
    @Override
    public void stopNetLog() {
        synchronized (mLock) {
            // Exit silently if the NetLog was not started.
            if (!mIsLogging) {
                return;
            }
            checkHaveAdapter();
            mStopNetLogCompleted = new ConditionVariable();
            CronetUrlRequestContextJni.get().stopNetLog(mUrlRequestContextAdapter, this);
            mIsLogging = false;
        }
        mStopNetLogCompleted.block();
    }

    /**
     * Native completion callback for stopNetLog; it opens the variable that stopNetLog is blocked
     * on.
     */
    @CalledByNative
    public void stopNetLogCompleted() {
        mStopNetLogCompleted.open();
    }

    /**
     * Forwards one request's outcome, timing, byte and hop fields to native code unchanged, under
     * mLock.
     */
    @Override
    public void uploadNativeRequestLog(String url, String method, int errorCode, int statusCode, long beginTimeMs,
            long endTimeMs, long byteCount, long hopCount) {
        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().uploadNativeRequestLog(
                    mUrlRequestContextAdapter,
                    this,
                    url,
                    method,
                    errorCode,
                    statusCode,
                    beginTimeMs,
                    endTimeMs,
                    byteCount,
                    hopCount);
        }
    }

    /**
     * Invalid input is logged and ignored rather than thrown: a null or empty host, or a
     * non-positive interval or timeout, returns without a native call. An interval not greater
     * than the timeout only logs a warning. For example, interval 5 with timeout 10 warns and
     * still enables pinging.
     */
    @Override
    public void enableSpdyPingByHost(String host, int interval, int timeout) {
        if (host == null || host.isEmpty()) {
            Log.w(LOG_TAG, "Spdy ping host is null or empty.");
            return;
        }
        if (interval <= 0) {
            Log.w(LOG_TAG, "Spdy ping interval (" + interval + ") equal or less than 0");
            return;
        }
        if (timeout <= 0) {
            Log.w(LOG_TAG, "Spdy ping timeout (" + timeout + ") equal or less than 0");
            return;
        }
        if (interval <= timeout) {
            Log.w(LOG_TAG, "Spdy ping interval (" + interval + ") equal or less than timeout("
                            + timeout + ")");
        }

        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().enableSpdyPingByHost(
                    mUrlRequestContextAdapter, this, host, interval, timeout);
        }
    }

    /**
     * A null or empty host is logged and ignored; any other host is forwarded without further
     * checks.
     */
    @Override
    public void disableSpdyPingByHost(String host) {
        if (host == null || host.isEmpty()) {
            Log.w(LOG_TAG, "Spdy ping host is null or empty.");
            return;
        }

        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().disableSpdyPingByHost(
                    mUrlRequestContextAdapter, this, host);
        }
    }

    @Override
    public void uploadNetLog(String tag) {
        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().uploadNetLog(mUrlRequestContextAdapter, this, tag);
        }
    }

    /**
     * A null or empty URL is logged and ignored. numStreams and the credential flag are passed on
     * without range checks.
     */
    @Override
    public void preconnectURL(String url, int numStreams, boolean allowWithoutCredential) {
        if (url == null || url.isEmpty()) {
            Log.w(LOG_TAG, "url to preconnect is null or empty.");
            return;
        }

        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().preconnectURL(
                    mUrlRequestContextAdapter, this, url, numStreams, allowWithoutCredential);
        }
    }

    /**
     * Returns nothing. A new status can reach mQUICConnectStatus only through the
     * updateQUICConnectStatus callback.
     */
    public void detectQuicConnectStatusByPreconnect() {
        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().detectQuicConnectStatusByPreconnect(
                    mUrlRequestContextAdapter, this);
        }
    }

    /**
     * Static native call that needs no adapter, so it also runs after shutdown.
     */
    @Override
    public byte[] getGlobalMetricsDeltas() {
        return CronetUrlRequestContextJni.get().getHistogramDeltas();
    }

    /**
     * One-time switch: a second call throws, and a null executor throws NullPointerException
     * before anything is stored. The flag and executor are stored before the adapter check. The
     * executor given here runs every data traffic observation task.
     */
    @Override
    public void enableDataTrafficMonitor(Executor executor) {
        if (mDataTrafficMonitorEnabled) {
            throw new IllegalStateException("Data traffic monitor already enabled");
        }
        if (executor == null) {
            throw new NullPointerException("Data traffic monitor  requires an executor");
        }
        mDataTrafficMonitorEnabled = true;
        mDataTrafficMonitorExecutor = executor;

        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().enableDataTrafficMonitor(
                    mUrlRequestContextAdapter, this);
        }
    }

    /**
     * The native feed is turned on only when the list goes from empty to one listener, so further
     * additions cost no native call. The lock order is mDataTrafficMonitorLock then mLock, which
     * matches the removal and network quality paths.
     */
    @Override
    public void addDataTrafficListener(DataTrafficListener listener) {
        if (!mDataTrafficMonitorEnabled) {
            throw new IllegalStateException("Data traffic monitor must be enabled");
        }

        synchronized (mDataTrafficMonitorLock) {
            if (mDataTrafficListenerList.isEmpty()) {
                synchronized (mLock) {
                    checkHaveAdapter();
                    CronetUrlRequestContextJni.get().provideDataTrafficObservations(
                            mUrlRequestContextAdapter, this, true /* provide */);
                }
            }
            mDataTrafficListenerList.addObserver(
                    new VersionSafeCallbacks.DataTrafficListenerWrapper(listener));
        }
    }

    /**
     * Removal builds a fresh wrapper, so finding the stored one depends on wrapper equality. When
     * the list becomes empty, the native feed is switched off.
     */
    @Override
    public void removeDataTrafficListener(DataTrafficListener listener) {
        if (!mDataTrafficMonitorEnabled) {
            throw new IllegalStateException("Data traffic monitor must be enabled");
        }

        synchronized (mDataTrafficMonitorLock) {
            mDataTrafficListenerList.removeObserver(
                    new VersionSafeCallbacks.DataTrafficListenerWrapper(listener));
            if (mDataTrafficListenerList.isEmpty()) {
                synchronized (mLock) {
                    checkHaveAdapter();
                    CronetUrlRequestContextJni.get().provideDataTrafficObservations(
                            mUrlRequestContextAdapter, this, false /* provide */);
                }
            }
        }
    }

    /**
     * connectionType must be 1 to 5 inclusive; for example, 0 or 6 throws IllegalStateException.
     * The period and byte threshold are forwarded without checks.
     */
    @Override
    public void setDataTrafficThreshold(int connectionType, int periodMinutes, int thresholdBytes) {
        if (!mDataTrafficMonitorEnabled) {
            throw new IllegalStateException("Data traffic monitor must be enabled");
        }
        if (connectionType < 1 || connectionType > 5) {
            throw new IllegalStateException("Connection type incorrect");
        }

        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().setDataTrafficThreshold(mUrlRequestContextAdapter, this,
                    connectionType, periodMinutes, thresholdBytes);
        }
    }

    /**
     * The tag's requests are copied under the map lock and cancelled after it is released. Cancel
     * code therefore never runs while this lock is held, and cannot change the set while it is
     * being iterated. An unknown tag is only logged.
     */
    @Override
    public void cancelByTag(Object tag) {
        List<VersionSafeCallbacks.UrlRequestWrapper> cancelRequests =
                new LinkedList<VersionSafeCallbacks.UrlRequestWrapper>();
        synchronized (mTaggedRequestList) {
            HashSet<VersionSafeCallbacks.UrlRequestWrapper> requestsList = mTaggedRequestList.get(tag);
            if (requestsList == null) {
                Log.i(LOG_TAG, "Tagged request as " + tag + " does not exist.");
            } else {
                for (VersionSafeCallbacks.UrlRequestWrapper request : requestsList) {
                    cancelRequests.add(request);
                }
            }
        }
        for (VersionSafeCallbacks.UrlRequestWrapper request : cancelRequests) {
            request.cancel();
        }
    }

    /**
     * Forwards the flag to native code. Like the forwarding setters below, it throws
     * IllegalStateException once shutdown has zeroed the adapter.
     */
    @Override
    public void forceDisableQuic(boolean forceQuicDisabled) {
        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().forceDisableQuic(
                    mUrlRequestContextAdapter, this, forceQuicDisabled);
        }
    }

    /**
     * Starting and shutting down the interceptor both go through setAltQuicInterceptor and differ
     * only in the flag.
     */
    @Override
    public void startAltQuicInterceptor() {
        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().setAltQuicInterceptor(
                    mUrlRequestContextAdapter, this, true);
        }
    }

    /**
     * The whitelist string is passed to native code as given, with no null or format check.
     */
    @Override
    public void setAltQuicInterceptorWhitelist(String whitelist) {
        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().setAltQuicInterceptorWhitelist(
                    mUrlRequestContextAdapter, this, whitelist);
        }
    }

    @Override
    public void shutdownAltQuicInterceptor() {
        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().setAltQuicInterceptor(
                    mUrlRequestContextAdapter, this, false);
        }
    }

    @Override
    public void enableCustomProxy(boolean enable) {
        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().enableCustomProxy(
                    mUrlRequestContextAdapter, this, enable);
        }
    }

    /**
     * The rule strings for URLs and hosts are passed through as given; nothing is parsed on the
     * Java side.
     */
    @Override
    public void setRequestRulesByUrl(String parsedRequestRules) {
        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().setRequestRulesByUrl(
                    mUrlRequestContextAdapter, this, parsedRequestRules);
        }
    }

    @Override
    public void setRequestRulesByHost(String parsedRequestRules) {
        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().setRequestRulesByHost(
                    mUrlRequestContextAdapter, this, parsedRequestRules);
        }
    }

    /**
     * The timeout values go to native code unvalidated, so zero or negative values reach it as
     * they are.
     */
    @Override
    public void setFirstPacketTimeoutMs(int timeOut) {
        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().setFirstPacketTimeoutMs(
                    mUrlRequestContextAdapter, this, timeOut);
        }
    }

    @Override
    public void setHandshakeTimeoutMs(int timeOut) {
        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().setHandshakeTimeoutMs(
                    mUrlRequestContextAdapter, this, timeOut);
        }
    }

    @Override
    public void setReadPacketTimeoutMs(int timeOut) {
        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().setReadPacketTimeoutMs(
                    mUrlRequestContextAdapter, this, timeOut);
        }
    }

    @Override
    public void setAntiAvalancheConf(int conf) {
        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().setAntiAvalancheConf(
                    mUrlRequestContextAdapter, this, conf);
        }
    }

    @Override
    public void setEdgeNodeChannelMode(int edgeNodeChannelMode) {
        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().setEdgeNodeChannelMode(
                    mUrlRequestContextAdapter, this, edgeNodeChannelMode);
        }
    }

    @Override
    public void setEdgeNodeHttpDetectIntervalMs(int interval) {
        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().setEdgeNodeHttpDetectIntervalMs(
                    mUrlRequestContextAdapter, this, interval);
        }
    }

    @Override
    public void onlyTTFBRequestSwitchToEdgeNode(boolean only) {
        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().onlyTTFBRequestSwitchToEdgeNode(
                    mUrlRequestContextAdapter, this, only);
        }
    }

    /**
     * The integer policy and timeout values for these setters are passed through unchecked.
     */
    @Override
    public void setDualStackBdnsCachePolicy(int bdns_cache_dual_stack_policy) {
        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().setDualStackBdnsCachePolicy(
                    mUrlRequestContextAdapter, this, bdns_cache_dual_stack_policy);
        }
    }

    @Override
    public void setDualStackBdnsServerIpPolicy(int bdns_server_ip_dual_stack_policy) {
        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().setDualStackBdnsServerIpPolicy(
                    mUrlRequestContextAdapter, this, bdns_server_ip_dual_stack_policy);
        }
    }

    @Override
    public void setBdnsRequestTimeout(int bdns_request_timeout) {
        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().setBdnsRequestTimeout(
                    mUrlRequestContextAdapter, this, bdns_request_timeout);
        }
    }

    @Override
    public void setBdnsConnectTimeout(int bdns_connect_timeout) {
        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().setBdnsConnectTimeout(
                    mUrlRequestContextAdapter, this, bdns_connect_timeout);
        }
    }

    /**
     * Blocks the caller for up to timeout_remain milliseconds, waiting for a native resolution. A
     * null, empty or pattern-failing domain returns an empty string without a native call.
     * Otherwise the result is whatever the callback stored, or empty if it never arrived.
     */
    @Override
    public String resolveHost(String domain, boolean needCache, int timeout_remain) {
        String resultStr = "";
        if (domain == null || domain.length() == 0) {
            return resultStr;
        }

        if (!DOMAIN_PATTERN.matcher(domain).matches()) {
            return resultStr;
        }

        ResolveResult resolveResult = new ResolveResult();
        try {
            // Wait until native code delivers the result or the timeout expires
            synchronized (resolveResult.getLock()) {
                // The result lock is held across the native call. A callback on another thread
                // therefore blocks in onResolveComplete until the wait below releases the lock,
                // and so it cannot notify before anyone is waiting.
                synchronized (mLock) {
                    checkHaveAdapter();
                    CronetUrlRequestContextJni.get().resolveHost(
                            mUrlRequestContextAdapter, this, resolveResult, domain, needCache);
                }
                // start is taken after the native call, so the wait budget excludes the time spent
                // in that call. With timeout_remain 300, a wake-up at 120 ms with no result leaves
                // time at 180 and waits again, and at 300 or later the loop ends. A timeout of 0
                // or less skips waiting entirely.
                long start = System.currentTimeMillis();
                long time = timeout_remain - (System.currentTimeMillis() - start);
                while (time > 0) {
                    resolveResult.getLock().wait(time);
                    time = timeout_remain - (System.currentTimeMillis() - start);
                    // woken up by onResolveComplete
                    resultStr = resolveResult.get();
                    // An empty string counts as no answer yet, which also covers spurious
                    // wake-ups.
                    if (null != resultStr && resultStr.length() > 0) {
                        break;
                    }
                }
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and whatever result was stored is still returned.
            Log.e(LOG_TAG, "resolveHost get exception: ", e);
            Thread.currentThread().interrupt();
        }
        return resolveResult.get();
    }

    /**
     * Requires the estimator to have been enabled at construction. The first listener switches
     * native observations on, taking mNetworkQualityLock and then mLock.
     */
    @Override
    public void addNetworkQualityListener(NetworkQualityListener listener) {
        if (!mNetworkQualityEstimatorEnabled) {
            throw new IllegalStateException("Network quality estimator must be enabled");
        }
        synchronized (mNetworkQualityLock) {
            if (mNetworkQualityListenerList.isEmpty()) {
                synchronized (mLock) {
                    checkHaveAdapter();
                    CronetUrlRequestContextJni.get().provideNetworkQualityObservations(
                            mUrlRequestContextAdapter, this, true /* provide */);
                }
            }

            mNetworkQualityListenerList.addObserver(
                    new VersionSafeCallbacks.NetworkQualityListenerWrapper(listener));
        }
    }

    /**
     * Removing the last listener switches native observations off; removal matches through a
     * freshly built wrapper.
     */
    @Override
    public void removeNetworkQualityListener(NetworkQualityListener listener) {
        if (!mNetworkQualityEstimatorEnabled) {
            throw new IllegalStateException("Network quality estimator must be enabled");
        }
        synchronized (mNetworkQualityLock) {
            mNetworkQualityListenerList.removeObserver(
                    new VersionSafeCallbacks.NetworkQualityListenerWrapper(listener));
            if (mNetworkQualityListenerList.isEmpty()) {
                synchronized (mLock) {
                    checkHaveAdapter();
                    CronetUrlRequestContextJni.get().provideNetworkQualityObservations(
                            mUrlRequestContextAdapter, this, false /* provide */);
                }
            }
        }
    }

    @Override
    public void enableMulConnect(boolean enable) {
        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().enableMulConnect(
                    mUrlRequestContextAdapter, this, enable);
        }
    }

    /**
     * The stats arrive later through onGetNetworkQualityStatsComplete, which posts them to this
     * listener's executor. Unlike the getters, this method does not check that the estimator is
     * enabled.
     */
    @Override
    public void getNetworkQualityStats(NetworkQualityListener listener) {
        synchronized (mLock) {
            checkHaveAdapter();
            CronetUrlRequestContextJni.get().getNetworkQualityStats(
                    mUrlRequestContextAdapter, this, listener);
        }
    }

    /**
     * Converts the stored native value on each read, and throws if the estimator was not enabled.
     */
    @Override
    public int getEffectiveConnectionType() {
        if (!mNetworkQualityEstimatorEnabled) {
            throw new IllegalStateException("Network quality estimator must be enabled");
        }

        synchronized (mNetworkQualityLock) {
            return convertConnectionTypeToApiValue(mEffectiveConnectionType);
        }
    }

    /**
     * Returns -1 until native code reports an estimate; the transport RTT and throughput getters
     * behave the same way.
     */
    @Override
    public int getHttpRttMs() {
        if (!mNetworkQualityEstimatorEnabled) {
            throw new IllegalStateException("Network quality estimator must be enabled");
        }

        synchronized (mNetworkQualityLock) {
            return mHttpRttMs != -1 ? mHttpRttMs : -1;
        }
    }

    @Override
    public int getTransportRttMs() {
        if (!mNetworkQualityEstimatorEnabled) {
            throw new IllegalStateException("Network quality estimator must be enabled");
        }

        synchronized (mNetworkQualityLock) {
            return mTransportRttMs != -1 ? mTransportRttMs : -1;
        }
    }

    @Override
    public int getDownstreamThroughputKbps() {
        if (!mNetworkQualityEstimatorEnabled) {
            throw new IllegalStateException("Network quality estimator must be enabled");
        }

        synchronized (mNetworkQualityLock) {
            return mDownstreamThroughputKbps != -1 ? mDownstreamThroughputKbps : -1;
        }
    }

    /**
     * Wraps the listener once; reportRequestFinished later uses the wrapper's executor.
     */
    @Override
    public void addRequestFinishedListener(RequestFinishedInfo.Listener listener) {
        synchronized (mFinishedListenerLock) {
            mFinishedListenerMap.put(
                    listener, new VersionSafeCallbacks.RequestFinishedInfoListener(listener));
        }
    }

    @Override
    public void removeRequestFinishedListener(RequestFinishedInfo.Listener listener) {
        synchronized (mFinishedListenerLock) {
            mFinishedListenerMap.remove(listener);
        }
    }

    /**
     * Package-private check, taken under the listener lock, for whether any finished listener is
     * registered.
     */
    boolean hasRequestFinishedListener() {
        synchronized (mFinishedListenerLock) {
            return !mFinishedListenerMap.isEmpty();
        }
    }

    /**
     * Each factory receives this engine and the same mProxyConfig object, so a library switch made
     * by initNetworkThread is visible through it.
     */
    @Override
    public URLStreamHandlerFactory createURLStreamHandlerFactory() {
        return new CronetURLStreamHandlerFactory(this, mProxyConfig);
    }

    /**
     * Groups requests by the tag their wrapper reports, creating the set when a tag's first
     * request arrives.
     */
    void addTaggedRequest(UrlRequest request) {
        synchronized (mTaggedRequestList) {
            VersionSafeCallbacks.UrlRequestWrapper requestWrapper =
                    new VersionSafeCallbacks.UrlRequestWrapper(request);
            HashSet<VersionSafeCallbacks.UrlRequestWrapper> requestsList =
                    mTaggedRequestList.get(requestWrapper.getTag());
            if (requestsList == null) {
                requestsList = new HashSet<VersionSafeCallbacks.UrlRequestWrapper>();
                mTaggedRequestList.put(requestWrapper.getTag(), requestsList);
            }
            requestsList.add(requestWrapper);
        }
    }

    /**
     * Drops the tag's entry when its last request goes, so a later cancelByTag on that tag finds
     * nothing and only logs.
     */
    void removeTaggedRequest(UrlRequest request) {
        synchronized (mTaggedRequestList) {
            VersionSafeCallbacks.UrlRequestWrapper requestWrapper =
                    new VersionSafeCallbacks.UrlRequestWrapper(request);
            HashSet<VersionSafeCallbacks.UrlRequestWrapper> requestsList =
                    mTaggedRequestList.get(requestWrapper.getTag());
            if (requestsList == null) {
                Log.e(LOG_TAG, "Remove a tagged request which is not in mTaggedRequestList");
            } else {
                requestsList.remove(requestWrapper);
                if (requestsList.isEmpty()) {
                    mTaggedRequestList.remove(requestWrapper.getTag());
                }
            }
        }
    }

    /**
     * These two calls must stay balanced; otherwise shutdown either keeps throwing or passes while
     * requests are still live.
     */
    void onRequestStarted() {
        mActiveRequestCount.incrementAndGet();
    }

    void onRequestDestroyed() {
        mActiveRequestCount.decrementAndGet();
    }

    /**
     * @return the Native adapter pointer that backs this object
     */
    @VisibleForTesting
    public long getUrlRequestContextAdapter() {
        // Throws once shutdown has zeroed the handle, so callers never receive 0.
        synchronized (mLock) {
            checkHaveAdapter();
            return mUrlRequestContextAdapter;
        }
    }

    // Checks mUrlRequestContextAdapter is not 0. Must be called under mLock
    @GuardedBy("mLock")
    private void checkHaveAdapter() throws IllegalStateException {
        if (!haveRequestContextAdapter()) {
            throw new IllegalStateException("Engine is shut down.");
        }
    }

    @GuardedBy("mLock")
    private boolean haveRequestContextAdapter() {
        return mUrlRequestContextAdapter != 0;
    }

    // Maps the Android log level of LOG_TAG to the native minimum log level.
    private int getLoggingLevel() {
        // VERBOSE takes precedence over DEBUG. A tag loggable at VERBOSE yields -2, one loggable
        // only at DEBUG yields -1, and anything else yields 3.
        if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
            return LOG_VERBOSE;
        } else if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            return LOG_DEBUG;
        }
        return LOG_NONE;
    }

    // Native values 0 to 5 are passed on unchanged.
    private static int convertConnectionTypeToApiValue(int connectionType) {
        switch (connectionType) {
            case 0:
                return EFFECTIVE_CONNECTION_TYPE_UNKNOWN;
            case 1:
                return EFFECTIVE_CONNECTION_TYPE_OFFLINE;
            case 2:
                return EFFECTIVE_CONNECTION_TYPE_SLOW_2G;
            case 3:
                return EFFECTIVE_CONNECTION_TYPE_2G;
            case 4:
                return EFFECTIVE_CONNECTION_TYPE_3G;
            case 5:
                return EFFECTIVE_CONNECTION_TYPE_4G;
        }
        // Any native value outside 0 to 5 throws RuntimeException to the caller of
        // getEffectiveConnectionType.
        throw new RuntimeException(
                "Internal Error: Illegal EffectiveConnectionType value " + connectionType);
    }

    /**
     * Native callback run on the network thread. It switches the proxy config to the native
     * library type when fallbackNativeLib is true, records the thread, and opens mInitCompleted so
     * a waiting shutdown can proceed. The thread is renamed last.
     */
    @CalledByNative
    private void initNetworkThread(boolean fallbackNativeLib) {
        if (fallbackNativeLib) mProxyConfig.setLibType(ProxyConfig.LibType.NATIVE);
        mNetworkThread = Thread.currentThread();
        mInitCompleted.open();
        Thread.currentThread().setName("TurboNet");
    }

    /**
     * Uses isInteractive from API 20 (KITKAT_WATCH) and isScreenOn below it. A null manager or any
     * exception yields false.
     */
    @CalledByNative
    private boolean isInteractive() {
        try {
            if (sPowerManager == null) throw new NullPointerException("Error: sPowerManager is null.");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
                return sPowerManager.isInteractive();
            } else {
                // For API level under 20
                return sPowerManager.isScreenOn();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
    }

    /**
     * The first running process whose name equals the package name, ignoring case, decides the
     * result, which is true only at IMPORTANCE_FOREGROUND. No match, a null manager, a null
     * process list or any other exception gives false.
     */
    @CalledByNative
    private boolean isAppForeground() {
        // return false if it is in background,
        // return true if in foreground
        try {
            if (sActivityManager == null) throw new NullPointerException("Error: sActivityManager is null.");
            List<ActivityManager.RunningAppProcessInfo> infoList =
                    sActivityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo info : infoList) {
                if (info.processName.equalsIgnoreCase(sAppPackageName)) {
                    if ((info.importance
                            == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)) {
                        return true;
                    }
                    return false;
                }
            }
            return false;
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Static native callback that combines both checks. A non-interactive screen means background
     * without looking at processes. Otherwise the matching process decides between foreground and
     * background, and no match counts as background. A null manager or any exception gives the
     * error ordinal 0.
     */
    @CalledByNative
    private static int getAppState() {
        // return AppThreadState.APP_THREAD_ERROR if anything wrong
        // return AppThreadState.APP_THREAD_BACKGROUND if it is in background
        // return AppThreadState.APP_THREAD_FOREGROUND if in foreground
        try {
            if (sActivityManager == null) throw new NullPointerException("Error: sActivityManager is null.");
            if (sPowerManager == null) throw new NullPointerException("Error: sPowerManager is null.");

            boolean isInteractive = false;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
                isInteractive = sPowerManager.isInteractive();
            } else {
                // For API level under 20
                isInteractive = sPowerManager.isScreenOn();
            }
            if (isInteractive == false) {
                return AppThreadState.APP_THREAD_BACKGROUND.ordinal();
            }

            List<ActivityManager.RunningAppProcessInfo> infoList =
                    sActivityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo info : infoList) {
                if (info.processName.equalsIgnoreCase(sAppPackageName)) {
                    if ((info.importance
                            == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)) {
                        return AppThreadState.APP_THREAD_FOREGROUND.ordinal();
                    }
                    return AppThreadState.APP_THREAD_BACKGROUND.ordinal();
                }
            }
            return AppThreadState.APP_THREAD_BACKGROUND.ordinal();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return AppThreadState.APP_THREAD_ERROR.ordinal();
        }
    }

    /**
     * Posts one task to the monitor executor. The task walks the listener list under
     * mDataTrafficMonitorLock on the executor's thread, so each listener runs while that lock is
     * held. The executor must already have been set by enableDataTrafficMonitor.
     */
    @CalledByNative
    private void onDataTrafficObservation(final int dataUsedBytes, final int durationSeconds) {
        final class DataTrafficObservationTask implements Runnable {
            @Override
            public void run() {
                synchronized (mDataTrafficMonitorLock) {
                    for (VersionSafeCallbacks.DataTrafficListenerWrapper listener
                            : mDataTrafficListenerList) {
                        listener.onDataTrafficObservation(dataUsedBytes, durationSeconds);
                    }
                }
            }
        }

        postObservationTaskToDataTrafficMonitorExecutor(new DataTrafficObservationTask());
    }

    /**
     * Posts the index to each listener's own executor while holding mNetworkQualityLock, then
     * updates the TCP status. A listener without an executor throws NullPointerException.
     * Listeners after it get no task for this observation, and the TCP status is not refreshed.
     */
    @CalledByNative
    private void onNetworkQualityObservation(final int index) {
        synchronized (mNetworkQualityLock) {
            for (final VersionSafeCallbacks.NetworkQualityListenerWrapper listener
                    : mNetworkQualityListenerList) {
                final class NetworkQualityObservationTask implements Runnable {
                    @Override
                    public void run() {
                        listener.onNetworkQualityObservation(index);
                    }
                }
                if (listener.getExecutor() == null) {
                    throw new NullPointerException("Executor of listener is null");
                }
                postObservationTaskToExecutor(listener.getExecutor(),
                        new NetworkQualityObservationTask());
            }
        }

        refreshTCPNetworkQualityStatus(index);
    }

    /**
     * Delivers the stats string on the executor of the listener passed to getNetworkQualityStats;
     * a listener without one throws NullPointerException.
     */
    @CalledByNative
    private void onGetNetworkQualityStatsComplete(final NetworkQualityListener listener, final String stats) {
        final VersionSafeCallbacks.NetworkQualityListenerWrapper wrapperListener =
                new VersionSafeCallbacks.NetworkQualityListenerWrapper(listener);
        final class NetworkQualityObservationTask implements Runnable {
            @Override
            public void run() {
                wrapperListener.onNetworkQualityStats(stats);
            }
        }
        if (wrapperListener.getExecutor() == null) {
            throw new NullPointerException("Executor of listener is null");
        }
        postObservationTaskToExecutor(wrapperListener.getExecutor(),
                        new NetworkQualityObservationTask());
    }

    // Refresh TCPNetworkQualityStatus when the network quality changed
    private void refreshTCPNetworkQualityStatus(int networkQuality) {
        // CONNECTED (7) upgrades the status to NORMAL only when it is not WEAK. BAD (3) or PROBING
        // (6) set WEAK, DEFAULT (0) or OFFLINE (4) reset it to UNKNOWN, and 1, 2, 5 and 8 change
        // nothing. So once the status is WEAK, a 7 keeps it WEAK, and only a 0 or 4 followed by a
        // 7 brings it back to NORMAL.
        if ((mTCPNetworkQualityStatus != TurbonetEngine.TCPNetworkQualityStatus.WEAK)
                && (networkQuality == NETWORK_QUALITY_CONNECTED)) {
            mTCPNetworkQualityStatus = TurbonetEngine.TCPNetworkQualityStatus.NORMAL;
        } else if (networkQuality == NETWORK_QUALITY_BAD || networkQuality == NETWORK_QUALITY_PROBING) {
            mTCPNetworkQualityStatus = TurbonetEngine.TCPNetworkQualityStatus.WEAK;
        } else if (networkQuality == NETWORK_QUALITY_DEFAULT || networkQuality == NETWORK_QUALITY_OFFLINE) {
            mTCPNetworkQualityStatus = TurbonetEngine.TCPNetworkQualityStatus.UNKNOWN;
        }
    }

    // Update QUICConnectStatus reported by native code
    @CalledByNative
    private void updateQUICConnectStatus(int status) {
        // Statuses below 0 or above 2 are ignored. A status from 0 to 2 picks the enum constant at
        // that position in declaration order, so 1 selects the second constant.
        if (status >= MIN_QUIC_STATUS && status <= MAX_QUIC_STATUS) {
            mQUICConnectStatus = TurbonetEngine.QUICConnectStatus.values()[status];
        }
    }

    @CalledByNative
    private void onEffectiveConnectionTypeChanged(int effectiveConnectionType) {
        synchronized (mNetworkQualityLock) {
            mEffectiveConnectionType = effectiveConnectionType;
        }
    }

    @CalledByNative
    private void onRTTOrThroughputEstimatesComputed(
            int httpRttMs, int transportRttMs, int downstreamThroughputKbps) {
        synchronized (mNetworkQualityLock) {
            mHttpRttMs = httpRttMs;
            mTransportRttMs = transportRttMs;
            mDownstreamThroughputKbps = downstreamThroughputKbps;
        }
    }

    // Report RequestInfo to the registered request finished listeners
    void reportRequestFinished(final RequestFinishedInfo requestInfo) {
        // If mFinishedListenerMap is empty at the moment the request finishes,
        // no RequestFinishedInfo.Listener will receive the reportRequestFinished() callback.
        final ArrayList<VersionSafeCallbacks.RequestFinishedInfoListener> currentListeners;
        synchronized (mFinishedListenerLock) {
            if (mFinishedListenerMap.isEmpty()) {
                return;
            }
            // Copying the values lets listeners be added or removed while tasks are being posted,
            // and the lock is not held while any executor runs.
            currentListeners = new ArrayList<VersionSafeCallbacks.RequestFinishedInfoListener>(
                    mFinishedListenerMap.values());
        }

        for (final VersionSafeCallbacks.RequestFinishedInfoListener listener : currentListeners) {
            class ReportFinishedListener implements Runnable {
                @Override
                public void run() {
                    listener.onRequestFinished(requestInfo);
                }
            }
            // Each listener's task goes to that listener's own executor; a rejected task is logged
            // and skipped.
            postObservationTaskToExecutor(listener.getExecutor(), new ReportFinishedListener());
        }
    }

    // Post observation task to the executor provided by the user.
    private static void postObservationTaskToExecutor(Executor executor, Runnable task) {
        try {
            // A RejectedExecutionException is logged and swallowed, so one refusing executor does
            // not stop delivery to the others. Other exceptions propagate to the caller.
            executor.execute(task);
        } catch (RejectedExecutionException failException) {
            Log.e(LOG_TAG, "Exception posting task to executor", failException);
        }
    }

    /**
     * Compares against the thread recorded by initNetworkThread, so it is false for any non-null
     * thread before then.
     */
    public boolean isNetworkThread(Thread thread) {
        return thread == mNetworkThread;
    }

    @CalledByNative
    private void onResolveComplete(ResolveResult result, String resultStr) {
        // Storing and notifying under the result's lock pairs with the wait in resolveHost. If
        // that caller has already timed out, the value is stored but never read.
        synchronized (result.getLock()) {
            result.set(resultStr);
            result.getLock().notifyAll();
        }
    }

    void postObservationTaskToDataTrafficMonitorExecutor(Runnable task) {
        try {
            // Uses the executor stored by enableDataTrafficMonitor; rejected tasks are logged and
            // dropped.
            mDataTrafficMonitorExecutor.execute(task);
        } catch (RejectedExecutionException failException) {
            Log.e(LOG_TAG, "Exception posting task to executor", failException);
        }
    }

    @Override
    public void notifyBdAppStatusChange(TurbonetEngine.AppState newState) {
        synchronized (mLock) {
            checkHaveAdapter();
            // The new state reaches native code as the integer returned by
            // TurbonetEngineWrapper.ordinal.
            CronetUrlRequestContextJni.get().onBdAppStatusChange(mUrlRequestContextAdapter, this,
                    VersionSafeCallbacks.TurbonetEngineWrapper.ordinal(newState));
        }
    }

    @Override
    public String getTurboNetVersion() {
        synchronized (mLock) {
            // Static native query with no adapter check, so unlike most calls here it works after
            // shutdown.
            return CronetUrlRequestContextJni.get().getTurboNetVersion();
        }
    }

    @Override
    public boolean isUseNativeLib() {
        // Reflects the library type that initNetworkThread may have switched to native.
        return mProxyConfig.isUseNativeLib();
    }

    @Override
    public TurbonetEngine.QUICConnectStatus getQUICConnectStatus() {
        // When the last status is UNREACHABLE, a native probe is started and the current, still
        // UNREACHABLE value is returned. After shutdown this path throws IllegalStateException
        // from the probe.
        if (mQUICConnectStatus == TurbonetEngine.QUICConnectStatus.UNREACHABLE) {
            detectQuicConnectStatusByPreconnect();
        }
        return mQUICConnectStatus;
    }

    @Override
    public TurbonetEngine.TCPNetworkQualityStatus getTCPNetworkQualityStatus() {
        // Returns the status last set by refreshTCPNetworkQualityStatus.
        return mTCPNetworkQualityStatus;
    }

    @Override
    public long getTurboNetHandler() {
        // The first nonzero handle is cached in a static field. A 0 from the loader is not cached,
        // so the next call asks the loader again.
        if (sLibTurbonetSoHandler == 0) {
            sLibTurbonetSoHandler = CronetLibraryLoader.getTurboNetHandler();
        }
        return sLibTurbonetSoHandler;
    }

    @Override
    public long getTurboNetHandler(String soPath) {
        // A null or empty path returns 0 without any load. Nonzero handles are cached per path,
        // and a zero result is retried on the next call for that path.
        if (soPath == null || soPath.length() == 0) return 0;

        if (sLibTurbonetSoHandleMap == null) {
            sLibTurbonetSoHandleMap = new HashMap<String, Long>();
        }

        if (sLibTurbonetSoHandleMap.containsKey(soPath)) {
            return sLibTurbonetSoHandleMap.get(soPath);
        }

        long soHandle = CronetLibraryLoader.getTurboNetHandler(soPath);
        if (soHandle != 0) sLibTurbonetSoHandleMap.put(soPath, soHandle);
        return soHandle;
    }

    @Override
    public CronetWebSocket createWebSocket(
            String url,
            String firstPartyForCookies,
            String headers,
            String[] subProtocols,
            WebSocket.Callback callback,
            Executor executor,
            int handshakeTimeout) {
        // Built under mLock after the adapter check, like requests and bidirectional streams.
        synchronized (mLock) {
            checkHaveAdapter();
            return new CronetWebSocket(
                    this, url, firstPartyForCookies, headers, subProtocols, callback, executor, handshakeTimeout);
        }
    }
    @Override
    public void setCustomTrustManager(X509TrustManager x509TrustManager) {
        // Calls a static X509Util setter that does not use this engine's adapter, so it takes no
        // lock and works after shutdown; the same holds for the hostname verifier below.
        X509Util.setCustomTrustManager(x509TrustManager);
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        X509Util.setHostnameVerifier(hostnameVerifier);
    }

    /**
     * JNI bindings reached through CronetUrlRequestContextJni.get(). Methods taking nativePtr
     * receive mUrlRequestContextAdapter and this engine as caller, and each argument order must
     * match the native side.
     */
    interface Natives {
        /**
         * createNativeUrlRequestContextConfig passes its arguments in exactly this order, so any
         * change to the parameters must be made in both places.
         */
        long createRequestContextConfig(String userAgent, String storagePath, boolean quic_enabled,
                String quic_user_agent_id, boolean http2_enabled, boolean brotliEnabled,
                boolean disable_cache, int httpCacheMode, long httpCacheMaxSize, String mockCertVerifier,
                long netLogMaxSize, boolean load_disable_cache_flags_, boolean load_main_context_,
                int threadPriority);

        void applyBaiduConfiguration(long config, String baiduConfiguration);

        void applyBaiduConfigDictionary(long config, String baiduConfigDictionary);

        long createRequestContextAdapter(long config);

        int setMinLogLevel(int loggingLevel);

        byte[] getHistogramDeltas();

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void destroy(long nativePtr, CronetUrlRequestContext caller);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        boolean startNetLogToFile(
                long nativePtr, CronetUrlRequestContext caller, String fileName, boolean logAll);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void startNetLogToDisk(long nativePtr, CronetUrlRequestContext caller, String dirPath,
                boolean logAll, int maxSize);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void stopNetLog(long nativePtr, CronetUrlRequestContext caller);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void enableSpdyPingByHost(
                long nativePtr, CronetUrlRequestContext caller, String host, int interval, int timeout);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void disableSpdyPingByHost(long nativePtr, CronetUrlRequestContext caller, String host);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void uploadNetLog(long nativePtr, CronetUrlRequestContext caller, String tag);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void uploadNativeRequestLog(long nativePtr, CronetUrlRequestContext caller,
                String url, String method, int errorCode, int statusCode, long beginTimeMs,
                long endTimeMs, long byteCount, long hopCount);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void preconnectURL(long nativePtr, CronetUrlRequestContext caller, String url, int numStreams,
                boolean allowWithoutCredential);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void detectQuicConnectStatusByPreconnect(long nativePtr, CronetUrlRequestContext caller);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void forceDisableQuic(long nativePtr, CronetUrlRequestContext caller, boolean forceQuicDisabled);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void setAltQuicInterceptor(long nativePtr, CronetUrlRequestContext caller, boolean enable);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void setAltQuicInterceptorWhitelist(long nativePtr, CronetUrlRequestContext caller, String rules);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void enableCustomProxy(long nativePtr, CronetUrlRequestContext caller, boolean enable);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void setDualStackBdnsCachePolicy(
                long nativePtr, CronetUrlRequestContext caller, int dual_stack_policy);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void setDualStackBdnsServerIpPolicy(
                long nativePtr, CronetUrlRequestContext caller, int dual_stack_policy);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void setBdnsRequestTimeout(long nativePtr, CronetUrlRequestContext caller, int timeout);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void setBdnsConnectTimeout(long nativePtr, CronetUrlRequestContext caller, int timeout);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void initRequestContextOnInitThread(long nativePtr, CronetUrlRequestContext caller);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void enableDataTrafficMonitor(long nativePtr, CronetUrlRequestContext caller);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void provideDataTrafficObservations(
                long nativePtr, CronetUrlRequestContext caller, boolean provide);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void setDataTrafficThreshold(long nativePtr, CronetUrlRequestContext caller, int connectionType,
                int periodMinutes, int thresholdBytes);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void provideNetworkQualityObservations(
                long nativePtr, CronetUrlRequestContext caller, boolean provide);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void setRequestRulesByUrl(
                long nativePtr, CronetUrlRequestContext caller, String parsedRequestRules);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void setRequestRulesByHost(
                long nativePtr, CronetUrlRequestContext caller, String parsedRequestRules);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void setFirstPacketTimeoutMs(long nativePtr, CronetUrlRequestContext caller, int timeOut);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void setHandshakeTimeoutMs(long nativePtr, CronetUrlRequestContext caller, int timeOut);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void setReadPacketTimeoutMs(long nativePtr, CronetUrlRequestContext caller, int timeOut);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void setAntiAvalancheConf(long nativePtr, CronetUrlRequestContext caller, int conf);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void setEdgeNodeChannelMode(long nativePtr, CronetUrlRequestContext caller, int value);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void setEdgeNodeHttpDetectIntervalMs(long nativePtr, CronetUrlRequestContext caller, int interval);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void onlyTTFBRequestSwitchToEdgeNode(long nativePtr, CronetUrlRequestContext caller, boolean only);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void onBdAppStatusChange(long nativePtr, CronetUrlRequestContext caller, int newState);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        String getTurboNetVersion();

        /**
         * The ResolveResult object is passed in so that the answer comes back through
         * onResolveComplete on that same object.
         */
        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void resolveHost(long nativePtr, CronetUrlRequestContext caller, ResolveResult resolveResult,
                String domain, boolean needCache);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void enableMulConnect(long nativePtr, CronetUrlRequestContext caller, boolean enable);

        @NativeClassQualifiedName("CronetURLRequestContextAdapter")
        void getNetworkQualityStats(long nativePtr, CronetUrlRequestContext caller, NetworkQualityListener listener);
    }
}
