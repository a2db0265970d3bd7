package com.baidu.turbonet.net;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Supplies a request's body. Each read or rewind answers through the given sink.
 */
public abstract class UploadDataProvider implements Closeable {
    /** The body's length in bytes, or -1 when it is sent chunked. */
    public abstract long getLength() throws IOException;

    public abstract void read(UploadDataSink uploadDataSink, ByteBuffer byteBuffer)
            throws IOException;

    public abstract void rewind(UploadDataSink uploadDataSink) throws IOException;

    @Override
    public void close() throws IOException {}
}
