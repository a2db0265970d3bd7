/*
 * Bridges WebSocket calls from Java to the native library in the same way as the URL request
 * bridge. get() returns a test mock when one is installed, otherwise a new forwarder after the
 * load check. createWebSocketAdapter returns the handle that every other method takes as
 * nativePtr.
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
final class CronetWebSocketJni implements CronetWebSocket.Natives {
    /**
     * Static and shared by every get() call; null means no mock.
     */
    private static CronetWebSocket.Natives testInstance;

    public static final JniStaticTestMocker<CronetWebSocket.Natives> TEST_HOOKS = new JniStaticTestMocker<CronetWebSocket.Natives>() {
        public void setInstanceForTesting(CronetWebSocket.Natives instance) {
            // Refuses to install a mock unless testing is enabled, since get() would never read it
            // otherwise.
            if (!GEN_JNI.TESTING_ENABLED) {
                throw new RuntimeException("Tried to set a JNI mock when mocks aren't enabled!");
            }
            testInstance = instance;
        }
    };

    /**
     * handshakeTimeoutMs arrives unchanged from the handshakeTimeout argument of CronetWebSocket's
     * constructor.
     */
    public long createWebSocketAdapter(CronetWebSocket caller, long urlRequestContextAdapter, String url, String firstPartyForCookies, String headers, String[] subProtocols, int handshakeTimeoutMs) {
        return GEN_JNI.com_baidu_turbonet_net_impl_CronetWebSocket_createWebSocketAdapter(caller, urlRequestContextAdapter, url, firstPartyForCookies, headers, subProtocols, handshakeTimeoutMs);
    }

    public void sendString(long nativePtr, CronetWebSocket caller, String data) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetWebSocket_sendString(nativePtr, caller, data);
    }

    public void sendByteArray(long nativePtr, CronetWebSocket caller, byte[] data) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetWebSocket_sendByteArray(nativePtr, caller, data);
    }

    public void close(long nativePtr, CronetWebSocket caller, int code, String reason) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetWebSocket_close(nativePtr, caller, code, reason);
    }

    public void setReadTimeout(long nativePtr, CronetWebSocket caller, int timeoutMs) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetWebSocket_setReadTimeout(nativePtr, caller, timeoutMs);
    }

    public void cancelReadTimeout(long nativePtr, CronetWebSocket caller) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetWebSocket_cancelReadTimeout(nativePtr, caller);
    }

    public void destroy(long nativePtr, CronetWebSocket caller) {
        GEN_JNI.com_baidu_turbonet_net_impl_CronetWebSocket_destroy(nativePtr, caller);
    }

    /**
     * With testing enabled, an installed mock is returned; if there is none and REQUIRE_MOCK is
     * set, it throws before native code can be reached. Otherwise a new forwarder is created on
     * each call.
     */
    public static CronetWebSocket.Natives get() {
        if (GEN_JNI.TESTING_ENABLED) {
            if (testInstance != null) {
                return testInstance;
            }
            if (GEN_JNI.REQUIRE_MOCK) {
                throw new UnsupportedOperationException("No mock found for the native implementation for com.baidu.turbonet.net.impl.CronetWebSocket.Natives. The current configuration requires all native implementations to have a mock instance.");
            }
        }
        // Checks the native library's load status before returning an object that calls into it.
        NativeLibraryLoadedStatus.checkLoaded(false);
        return new CronetWebSocketJni();
    }
}
