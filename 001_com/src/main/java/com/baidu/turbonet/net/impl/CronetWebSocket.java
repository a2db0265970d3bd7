package com.baidu.turbonet.net.impl;

import com.baidu.turbonet.net.WebSocket;

import java.util.concurrent.Executor;

// SKELETON: to be completed with the WebSocket issue.
public class CronetWebSocket implements WebSocket {
    CronetWebSocket(CronetUrlRequestContext requestContext, String url, String cookie,
            String extrasHeader, String[] protocol, WebSocket.Callback callback, Executor executor,
            int handshakeTimeout) {}

    @Override public void sendString(String data) {}
    @Override public void sendByteArray(byte[] data) {}
    @Override public void close() {}
    @Override public void close(int code, String data) {}
    @Override public void cancel() {}
    @Override public void setReadTimeout(int timeout) {}
    @Override public void cancelReadTimeout() {}
}
