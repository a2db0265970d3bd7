package com.baidu.turbonet.net.proxy;

import com.baidu.turbonet.net.ExperimentalCronetEngine;
import com.baidu.turbonet.net.urlconnection.CronetHttpURLConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * The HttpURLConnection that the engine's URL stream handler hands out. It is served by the
 * engine (a CronetHttpURLConnection) while the lib type is TURBONET, and by the platform's
 * connection while it is NATIVE, and passes each HttpURLConnection call to the one that serves.
 * The platform connection's body comes wrapped in a ProxyInputStream, whose end is reported to the
 * engine's uploadNativeRequestLog.
 */
public class ProxyURLConnection extends HttpURLConnection {
    // Net error codes reported for a body read that was given up or failed; 0 when complete.
    private static final int NET_ERROR_FAILED = -2;
    private static final int NET_ERROR_ABORTED = -3;

    private final ExperimentalCronetEngine mTurbonetEngine;
    private final HttpURLConnection mConnection;
    private final boolean mUseNativeLib;
    private final long mBeginTimeMs = System.currentTimeMillis();
    private InputStream mInputStream;

    /** The lib type is read once, here: a connection keeps the library it was opened with. */
    public ProxyURLConnection(URL url, ExperimentalCronetEngine turbonetEngine,
            HttpURLConnection fallbackConnection, ProxyConfig proxyConfig) throws IOException {
        super(url);
        mTurbonetEngine = turbonetEngine;
        mUseNativeLib = proxyConfig.isUseNativeLib() && fallbackConnection != null;
        mConnection = mUseNativeLib ? fallbackConnection
                : CronetHttpURLConnection.openConnection(url, turbonetEngine, Proxy.NO_PROXY);
    }

    @Override
    public void connect() throws IOException {
        mConnection.connect();
    }

    @Override
    public void disconnect() {
        mConnection.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return mConnection.usingProxy();
    }

    @Override
    public URL getURL() {
        return mConnection.getURL();
    }

    @Override
    public int getResponseCode() throws IOException {
        return mConnection.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return mConnection.getResponseMessage();
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return mConnection.getHeaderFields();
    }

    @Override
    public String getHeaderField(String name) {
        return mConnection.getHeaderField(name);
    }

    @Override
    public String getHeaderField(int n) {
        return mConnection.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return mConnection.getHeaderFieldKey(n);
    }

    /** The platform connection's body is wrapped once, so its end is reported once. */
    @Override
    public InputStream getInputStream() throws IOException {
        if (!mUseNativeLib) {
            return mConnection.getInputStream();
        }
        if (mInputStream == null) {
            mInputStream = new ProxyInputStream(mConnection.getInputStream(),
                    new NativeRequestLogListener());
        }
        return mInputStream;
    }

    @Override
    public InputStream getErrorStream() {
        return mConnection.getErrorStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return mConnection.getOutputStream();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        mConnection.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return mConnection.getRequestMethod();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        mConnection.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        mConnection.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return mConnection.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return mConnection.getRequestProperties();
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        mConnection.setDoOutput(doOutput);
    }

    @Override
    public boolean getDoOutput() {
        return mConnection.getDoOutput();
    }

    @Override
    public void setDoInput(boolean doInput) {
        mConnection.setDoInput(doInput);
    }

    @Override
    public boolean getDoInput() {
        return mConnection.getDoInput();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        mConnection.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return mConnection.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        mConnection.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return mConnection.getReadTimeout();
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        mConnection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return mConnection.getInstanceFollowRedirects();
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        mConnection.setUseCaches(useCaches);
    }

    @Override
    public boolean getUseCaches() {
        return mConnection.getUseCaches();
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        mConnection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        mConnection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        mConnection.setChunkedStreamingMode(chunkLength);
    }

    /**
     * Reports how the read of the platform connection's body ended, in the native side's terms:
     * the URL, the method, a net error code (0 complete, -3 given up, -2 failed), the response
     * code, the begin and end times, the bytes read, and a hop count of 0 (the platform connection
     * does not tell how many redirects it followed).
     */
    private final class NativeRequestLogListener implements ProxyStreamListener {
        @Override
        public void onComplete(long bytesRead) {
            report(0, bytesRead);
        }

        @Override
        public void onCancelled(long bytesRead) {
            report(NET_ERROR_ABORTED, bytesRead);
        }

        @Override
        public void onError(Exception exception, long bytesRead) {
            report(NET_ERROR_FAILED, bytesRead);
        }

        private void report(int errorCode, long bytesRead) {
            int responseCode;
            try {
                responseCode = mConnection.getResponseCode();
            } catch (IOException e) {
                responseCode = -1;
            }
            mTurbonetEngine.uploadNativeRequestLog(url.toString(),
                    mConnection.getRequestMethod(), errorCode, responseCode, mBeginTimeMs,
                    System.currentTimeMillis(), bytesRead, 0);
        }
    }
}
