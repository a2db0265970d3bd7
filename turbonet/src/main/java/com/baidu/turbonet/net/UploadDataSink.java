/*
 * Declares the callbacks that report whether a read or rewind of upload data succeeded or failed.
 */
package com.baidu.turbonet.net;

public abstract class UploadDataSink {
    public abstract void onReadSucceeded(boolean finalChunk);

    public abstract void onReadError(Exception exception);

    public abstract void onRewindSucceeded();

    public abstract void onRewindError(Exception exception);
}
