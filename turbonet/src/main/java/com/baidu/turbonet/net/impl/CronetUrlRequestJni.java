/*
 * Bridges URL request calls from Java to the native library. get() decides what callers receive: a
 * mock installed through TEST_HOOKS when testing is enabled, otherwise a new forwarder after the
 * native library load check. createRequestAdapter returns the native adapter handle, and every
 * other method takes that handle as nativePtr together with the calling request. The only shared
 * state is the static testInstance, which TEST_HOOKS writes and get() reads.
 */
package com.baidu.turbonet.net.impl;

import com.baidu.turbonet.net.UrlRequest;

import java.nio.ByteBuffer;

import org.chromium.base.JniStaticTestMocker;
import org.chromium.base.NativeLibraryLoadedStatus;
import org.chromium.base.annotations.CheckDiscard;
import org.chromium.base.natives.GEN_JNI;

/**
 * Forwards each call unchanged to its GEN_JNI entry point, as CronetUrlRequestContextJni does.
 */
@CheckDiscard("crbug.com/993421")
final class CronetUrlRequestJni implements CronetUrlRequest.Natives {
    /**
     * Static, so one mock serves every later get() call until it is replaced; null means no mock
     * is installed.
     */
    private static CronetUrlRequest.Natives testInstance;

    public static final JniStaticTestMocker<CronetUrlRequest.Natives> TEST_HOOKS = new JniStaticTestMocker<CronetUrlRequest.Natives>() {
        public void setInstanceForTesting(CronetUrlRequest.Natives instance) {
            // Installing a mock outside a testing configuration fails loudly, because get() reads
            // testInstance only when testing is enabled and would otherwise ignore it.
            if (!GEN_JNI.TESTING_ENABLED) {
                throw new RuntimeException("Tried to set a JNI mock when mocks aren't enabled!");
            }
            testInstance = instance;
        }
    };

    /**
     * The returned value is the handle that the other methods of this class expect as nativePtr.
     */
    public long createRequestAdapter(CronetUrlRequest caller, long urlRequestContextAdapter, String url, int priority, boolean disableCache, boolean disableConnectionMigration, boolean trafficStatsTagSet, int trafficStatsTag, boolean trafficStatsUidSet, int trafficStatsUid, int idempotency) {
        return GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequest_createRequestAdapter(caller, urlRequestContextAdapter, url, priority, disableCache, disableConnectionMigration, trafficStatsTagSet, trafficStatsTag, trafficStatsUidSet, trafficStatsUid, idempotency);
    }

    public boolean setHttpMethod(long nativePtr, CronetUrlRequest caller, String method) {
        return GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequest_setHttpMethod(nativePtr, caller, method);
    }

    public boolean addRequestHeader(long nativePtr, CronetUrlRequest caller, String name, String value) {
        return GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequest_addRequestHeader(nativePtr, caller, name, value);
    }

    public void setRequestOptions(long nativePtr, CronetUrlRequest caller, int timeoutMs, int tcpConnectTimeoutMs, int responseHeaderRecvTimeoutMs, int responseBodyReadTimeoutMs, String destinationAddress, String requestTag, boolean autoUngzip) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequest_setRequestOptions(nativePtr, caller, timeoutMs, tcpConnectTimeoutMs, responseHeaderRecvTimeoutMs, responseBodyReadTimeoutMs, destinationAddress, requestTag, autoUngzip);
    }

    public void start(long nativePtr, CronetUrlRequest caller) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequest_start(nativePtr, caller);
    }

    public void followDeferredRedirect(long nativePtr, CronetUrlRequest caller) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequest_followDeferredRedirect(nativePtr, caller);
    }

    public boolean readData(long nativePtr, CronetUrlRequest caller, ByteBuffer byteBuffer, int position, int capacity) {
        return GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequest_readData(nativePtr, caller, byteBuffer, position, capacity);
    }

    public void destroy(long nativePtr, CronetUrlRequest caller, boolean sendOnCanceled) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequest_destroy(nativePtr, caller, sendOnCanceled);
    }

    public void getStatus(long nativePtr, CronetUrlRequest caller, UrlRequest.StatusListener listener) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequest_getStatus(nativePtr, caller, listener);
    }

    /**
     * Returns the status as an int, whereas getStatus hands a listener to the native side instead
     * of returning a value.
     */
    public int synGetStatus(long nativePtr, CronetUrlRequest caller) {
        return GEN_JNI.com_baidu_turbonet_net_impl_CronetUrlRequest_synGetStatus(nativePtr, caller);
    }

    /**
     * Order matters: with testing enabled, an installed mock wins, and if none is installed while
     * REQUIRE_MOCK is set, it throws rather than reach native code. Otherwise each call returns a
     * new forwarder.
     */
    public static CronetUrlRequest.Natives get() {
        if (GEN_JNI.TESTING_ENABLED) {
            if (testInstance != null) {
                return testInstance;
            }
            if (GEN_JNI.REQUIRE_MOCK) {
                throw new UnsupportedOperationException("No mock found for the native implementation for com.baidu.turbonet.net.impl.CronetUrlRequest.Natives. The current configuration requires all native implementations to have a mock instance.");
            }
        }
        // Checks the native library's load status before handing out a forwarder that calls into
        // it.
        NativeLibraryLoadedStatus.checkLoaded(false);
        return new CronetUrlRequestJni();
    }
}
