/*
 * Defines a WebSocket client contract for the Turbonet network layer. Callers build a socket
 * through Builder, which checks the required arguments and collects an optional cookie party,
 * header string, subprotocol list and handshake timeout, then hands them to the TurbonetEngine to
 * create the socket. Events come back through a Callback subclass: onOpen after the handshake,
 * onMessage with raw bytes, onError with a reason, and onClosed with a code such as those in
 * WebSocketCloseCode. Sending, closing, cancelling and read-timeout control go through the
 * interface methods on the built instance.
 */
package com.baidu.turbonet.net;

import java.util.concurrent.Executor;

public interface WebSocket {

    /**
     * Callback关闭时传递错误信息
     */
    class WebSocketCloseCode {
        /**
         * Values 1000 to 1015 follow the standard WebSocket close status codes, with 1004 and 1012
         * to 1014 left out; 4001 lies in the 4000 range beyond the standard codes.
         */
        public static final int WebSocketNormalClosure       = 1000;
        public static final int WebSocketErrorGoingAway = 1001;
        public static final int WebSocketErrorProtocolError = 1002;
        public static final int WebSocketErrorUnsupportedData = 1003;

        public static final int WebSocketErrorNoStatusReceived = 1005;
        public static final int WebSocketErrorAbnormalClosure  = 1006;

        public static final int WebSocketErrorInvalidFramePayloadData = 1007;
        public static final int WebSocketErrorPolicyViolation = 1008;
        public static final int WebSocketErrorMessageTooBig = 1009;
        public static final int WebSocketErrorMandatoryExtension = 1010;

        public static final int WebSocketErrorInternalServerError = 1011;

        public static final int WebSocketErrorTlsHandshake = 1015;

        public static final int WebSocketErrorReadTimeout = 4001;
    }

    /**
     * Callback类,用于接收网络层发送的相应信息
     */
    abstract class Callback {
        /**
         * onOpen 会在完成握手之后调用
         * @param webSocket 接收相应的WebSocket实例
         * @param selectedProtocol 服务器选择的协议
         * @param negotiatedExtensions 协商的扩展
         */
        public abstract void onOpen(WebSocket webSocket,
                                    String selectedProtocol,
                                    String negotiatedExtensions);

        /**
         * 收到消息
         * @param webSocket 接收相应的WebSocket实例
         * @param data 收到的数据
         */
        public abstract void onMessage(WebSocket webSocket,
                                       byte[] data);

        /**
         * 发生错误
         * @param webSocket 接收相应的WebSocket实例
         * @param reason 表示错误信息
         */
        public abstract void onError(WebSocket webSocket,
                                     String reason);

        /**
         * 连接关闭
         * @param webSocket 接收相应的WebSocket实例
         * @param wasClean 是否正常关闭
         * @param code 关闭错误码
         * @param reason 表示关闭的原因
         */
        public abstract void onClosed(WebSocket webSocket,
                                      boolean wasClean,
                                      int code,
                                      String reason);

    }

    /**
     * 发送字符串
     * @param data 发送数据
     */
    void sendString(String data);

    /**
     * 发送字节数组
     * @param data 发送数据
     */
    void sendByteArray(byte[] data);

    /**
     * 发送关闭握手
     */
    void close();

    /**
     * @param code 关闭错误码
     * @param data 关闭reason字符串
     *
     */
    void close(int code, String data);

    /**
     * 取消连接
     */
    void cancel();

    /**
     * 设置 Read 超时
     */
    void setReadTimeout(int timeout);

    /**
     * 取消 Read 超时
     */
    void cancelReadTimeout();

    /**
     * Builder
     */
    final class Builder {
        /**
         * Required fields are final and set once in the constructor, while optional ones start as
         * empty strings, null or zero and are replaced only through the setters.
         */
        final TurbonetEngine mTurbonetEngine;
        final String mSocketUrl;
        String mFirstPartyForCookies;
        String mHeadersString;
        String [] mSubProtocols;
        final Callback mCallback;
        final Executor mExecutor;
        int mHandshakeTimeout;
        int mReadTimeout;

        /**
         * Arguments are checked in the order url, callback, executor, engine, and the first null
         * throws NullPointerException, so none of the final fields can ever hold null.
         */
        public Builder(String url, Callback callback, Executor executor, TurbonetEngine engine) {
            if(url == null) {
                throw new NullPointerException("Url is required");
            }

            if (callback == null) {
                throw new NullPointerException("Callback is required");
            }

            if (executor == null) {
                throw new NullPointerException("Executor is required.");
            }
            
            if (engine == null) {
                throw new NullPointerException("TurbonetEngine is required.");
            }

            this.mSocketUrl = url;
            // Empty strings rather than null are the defaults, and the setters also reject null,
            // so build always passes non-null cookie and header strings.
            this.mFirstPartyForCookies = "";
            this.mHeadersString = "";
            // Stays null until setSubProtocols is called, and is then handed to the engine as
            // null.
            this.mSubProtocols = null;
            this.mCallback = callback;
            this.mExecutor = executor;
            // Zero marks an unset timeout, and the handshake value is only replaced by a positive
            // number.
            this.mHandshakeTimeout = 0;
            this.mReadTimeout = 0;
            this.mTurbonetEngine = engine;
        }

        /**
         * 设置 first-party-for-cookies
         */
        public Builder setFirstPartyForCookies(String cookies) {
            if (cookies == null) {
                throw new NullPointerException("Cookies is required.");
            }
            this.mFirstPartyForCookies = cookies;
            return this;
        }

        /**
         * 设置请求头部
         */
        public Builder setHeadersString(String headers) {
            if(headers == null) {
                throw new NullPointerException("Headers are required.");
            }
            this.mHeadersString = headers;
            return this;
        }

        /**
         * 设置子协议列表
         */
        public Builder setSubProtocols(String [] protocols) {
            if(protocols == null) {
                throw new NullPointerException("Protocols are required.");
            }
            // The clone keeps later writes to the caller's array from changing the builder. It is
            // a shallow copy, so the String elements are shared, which is harmless because they
            // are immutable.
            this.mSubProtocols = protocols.clone();
            return this;
        }

        /**
         * 设置握手超时时间，非正数时忽略
         */
        public Builder setHandshakeTimeout(int timeout) {
            // For example, setHandshakeTimeout(0) or setHandshakeTimeout(-5) leaves the previous
            // value as it was, so once a positive timeout is set it cannot be reset to zero.
            if(timeout > 0) {
                mHandshakeTimeout = timeout;
            }
            return this;
        }

        /**
         * Each call asks the engine for a new socket from the builder's current values, so sockets
         * built from one builder share the same callback and executor.
         */
        public WebSocket build() {
            return mTurbonetEngine.createWebSocket(mSocketUrl, mFirstPartyForCookies, mHeadersString,
                    mSubProtocols, mCallback, mExecutor, mHandshakeTimeout);
        }
    }
}
