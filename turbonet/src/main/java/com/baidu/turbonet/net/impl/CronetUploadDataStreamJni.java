/*
 * Implements the upload stream's native interface by passing each call and its arguments unchanged
 * to the matching GEN_JNI static method. get() returns the installed test instance when testing is
 * enabled. It throws when mocks are required but none is set. Otherwise it checks the native
 * library's load status and returns a new forwarding instance.
 */
package com.baidu.turbonet.net.impl;

import org.chromium.base.JniStaticTestMocker;
import org.chromium.base.NativeLibraryLoadedStatus;
import org.chromium.base.annotations.CheckDiscard;
import org.chromium.base.natives.GEN_JNI;

/**
 * Forwards each call unchanged to its GEN_JNI entry point, as CronetUrlRequestContextJni does.
 */
@CheckDiscard("crbug.com/993421")
final class CronetUploadDataStreamJni implements CronetUploadDataStream.Natives {
    /**
     * This field is set only through TEST_HOOKS, and get() consults it only when
     * GEN_JNI.TESTING_ENABLED is true.
     */
    private static CronetUploadDataStream.Natives testInstance;

    public static final JniStaticTestMocker<CronetUploadDataStream.Natives> TEST_HOOKS = new JniStaticTestMocker<CronetUploadDataStream.Natives>() {
        public void setInstanceForTesting(CronetUploadDataStream.Natives instance) {
            // A mock cannot be installed unless testing is enabled, so normal builds always
            // forward to GEN_JNI.
            if (!GEN_JNI.TESTING_ENABLED) {
                throw new RuntimeException("Tried to set a JNI mock when mocks aren't enabled!");
            }
            testInstance = instance;
        }
    };

    public long attachUploadDataToRequest(CronetUploadDataStream caller, long urlRequestAdapter, long length) {
        return GEN_JNI.com_baidu_turbonet_net_impl_CronetUploadDataStream_attachUploadDataToRequest(caller, urlRequestAdapter, length);
    }

    public void onReadSucceeded(long nativePtr, CronetUploadDataStream caller, int bytesRead, boolean finalChunk) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUploadDataStream_onReadSucceeded(nativePtr, caller, bytesRead, finalChunk);
    }

    public void onRewindSucceeded(long nativePtr, CronetUploadDataStream caller) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetUploadDataStream_onRewindSucceeded(nativePtr, caller);
    }

    public static CronetUploadDataStream.Natives get() {
        if (GEN_JNI.TESTING_ENABLED) {
            if (testInstance != null) {
                return testInstance;
            }
            if (GEN_JNI.REQUIRE_MOCK) {
                throw new UnsupportedOperationException("No mock found for the native implementation for com.baidu.turbonet.net.impl.CronetUploadDataStream.Natives. The current configuration requires all native implementations to have a mock instance.");
            }
        }
        // Checks the native library's load status before handing out an instance whose calls go
        // into native code.
        NativeLibraryLoadedStatus.checkLoaded(false);
        // A new forwarder is created on each call; it holds no state, so instances are
        // interchangeable.
        return new CronetUploadDataStreamJni();
    }
}
