package com.jalvozo.magictool.lingji;

/**
 * Hears the chat client's connection: opened, failed, each message, closed. Called on the
 * connection's thread.
 */
public interface ConnectMsgListener {
    void onSuccess();

    void onError(String msg);

    void onMessage(String text);

    void onClose();
}
