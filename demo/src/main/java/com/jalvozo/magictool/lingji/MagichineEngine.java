package com.jalvozo.magictool.lingji;

import com.jalvozo.magictool.aigc.AigcClientBuilder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The chat client: one WebSocket connection to the chat service, whose address is the system
 * property magictool.chat.url. Each message sent is a question; each message received (a JSON
 * chunk of the answer) goes to the listeners.
 */
public class MagichineEngine {
    public static final String URL_PROPERTY = "magictool.chat.url";
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private static AigcClientBuilder config;
    private static MagichineEngine instance;

    private final List<ConnectMsgListener> listeners = new CopyOnWriteArrayList<>();
    private WebSocket webSocket;

    public static void initConfig(AigcClientBuilder builder) {
        config = builder;
    }

    public static synchronized MagichineEngine getInstance() {
        if (instance == null) {
            instance = new MagichineEngine();
        }
        return instance;
    }

    public void addConnectListener(ConnectMsgListener listener) {
        listeners.add(listener);
    }

    /** Opens the connection, unless it is open or opening. */
    public synchronized void connect() {
        if (webSocket != null) {
            return;
        }
        Request request = new Request.Builder()
                .url(System.getProperty(URL_PROPERTY))
                .header("Client-Id", config.getClientId())
                .header("Client-Secret", config.getClientSecret())
                .build();
        webSocket = CLIENT.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                for (ConnectMsgListener listener : listeners) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                for (ConnectMsgListener listener : listeners) {
                    listener.onMessage(text);
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                closed(ws);
                for (ConnectMsgListener listener : listeners) {
                    listener.onClose();
                }
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                closed(ws);
                for (ConnectMsgListener listener : listeners) {
                    listener.onError(t.toString());
                }
            }
        });
    }

    private synchronized void closed(WebSocket ws) {
        if (webSocket == ws) {
            webSocket = null;
        }
    }

    /** Sends a question; connect() must have been called. */
    public synchronized void sendMessage(String text) {
        webSocket.send(text);
    }

    /** Closes the connection and drops this engine: getInstance() makes a new one afterwards. */
    public void release() {
        synchronized (this) {
            if (webSocket != null) {
                webSocket.close(1000, null);
                webSocket = null;
            }
        }
        synchronized (MagichineEngine.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
