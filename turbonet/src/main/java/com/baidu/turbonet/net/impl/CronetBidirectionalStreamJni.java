/*
 * Gives CronetBidirectionalStream the native calls through get(), which chooses the implementation
 * each time it is called. When testing is enabled, an instance set through TEST_HOOKS wins, and
 * REQUIRE_MOCK makes a missing one an error. Otherwise the library is checked as loaded and a new
 * forwarder is returned, and each of its methods passes its arguments to the matching GEN_JNI
 * method and returns what that gives.
 */
package com.baidu.turbonet.net.impl;

import java.nio.ByteBuffer;

import org.chromium.base.JniStaticTestMocker;
import org.chromium.base.NativeLibraryLoadedStatus;
import org.chromium.base.annotations.CheckDiscard;
import org.chromium.base.natives.GEN_JNI;

/**
 * Forwards each call unchanged to its GEN_JNI entry point, as CronetUrlRequestJni does.
 */
@CheckDiscard("crbug.com/993421")
final class CronetBidirectionalStreamJni implements CronetBidirectionalStream.Natives {
    /**
     * Set only through TEST_HOOKS, and returned by get() only when testing is enabled.
     */
    private static CronetBidirectionalStream.Natives testInstance;

    public static final JniStaticTestMocker<CronetBidirectionalStream.Natives> TEST_HOOKS = new JniStaticTestMocker<CronetBidirectionalStream.Natives>() {
        public void setInstanceForTesting(CronetBidirectionalStream.Natives instance) {
            // A mock cannot be installed unless testing is turned on.
            if (!GEN_JNI.TESTING_ENABLED) {
                throw new RuntimeException("Tried to set a JNI mock when mocks aren't enabled!");
            }
            testInstance = instance;
        }
    };

    /**
     * Returns the native stream handle, which the stream keeps in mNativeStream and passes to
     * every later call.
     */
    public long createBidirectionalStream(CronetBidirectionalStream caller, long urlRequestContextAdapter, boolean sendRequestHeadersAutomatically) {
        return GEN_JNI.com_baidu_turbonet_net_impl_CronetBidirectionalStream_createBidirectionalStream(caller, urlRequestContextAdapter, sendRequestHeadersAutomatically);
    }

    public int start(long nativePtr, CronetBidirectionalStream caller, String url, int priority, String method, String[] headers, boolean endOfStream) {
        return GEN_JNI.com_baidu_turbonet_net_impl_CronetBidirectionalStream_start(nativePtr, caller, url, priority, method, headers, endOfStream);
    }

    public void sendRequestHeaders(long nativePtr, CronetBidirectionalStream caller) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetBidirectionalStream_sendRequestHeaders(nativePtr, caller);
    }

    public boolean readData(long nativePtr, CronetBidirectionalStream caller, ByteBuffer byteBuffer, int position, int limit) {
        return GEN_JNI.com_baidu_turbonet_net_impl_CronetBidirectionalStream_readData(nativePtr, caller, byteBuffer, position, limit);
    }

    public boolean writevData(long nativePtr, CronetBidirectionalStream caller, ByteBuffer[] buffers, int[] positions, int[] limits, boolean endOfStream) {
        return GEN_JNI.com_baidu_turbonet_net_impl_CronetBidirectionalStream_writevData(nativePtr, caller, buffers, positions, limits, endOfStream);
    }

    public void destroy(long nativePtr, CronetBidirectionalStream caller, boolean sendOnCanceled) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetBidirectionalStream_destroy(nativePtr, caller, sendOnCanceled);
    }

    public static CronetBidirectionalStream.Natives get() {
        // With testing on, a set mock always wins. Without one, REQUIRE_MOCK throws rather than
        // falling through to the real library.
        if (GEN_JNI.TESTING_ENABLED) {
            if (testInstance != null) {
                return testInstance;
            }
            if (GEN_JNI.REQUIRE_MOCK) {
                throw new UnsupportedOperationException("No mock found for the native implementation for com.baidu.turbonet.net.impl.CronetBidirectionalStream.Natives. The current configuration requires all native implementations to have a mock instance.");
            }
        }
        // The forwarder holds no state, so each call to get() can return a fresh one after this
        // check.
        NativeLibraryLoadedStatus.checkLoaded(false);
        return new CronetBidirectionalStreamJni();
    }
}
