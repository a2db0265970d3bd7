/*
 * Wraps an InputStream, counts the bytes consumed, and reports the stream's outcome to a
 * ProxyStreamListener. onComplete fires when a read reaches end of stream or close finds no data
 * left, onCancelled fires when close finds data remaining, and onError fires with the count so far
 * on failures. The isClosed flag is shared by every path: once end of stream or close sets it,
 * reads return -1 without touching the wrapped stream. An IllegalStateException from the wrapped
 * stream is turned into an IOException, so callers see the usual stream contract.
 */
package com.baidu.turbonet.net.proxy;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implements a wrapper InputStream which can be used to track the number of bytes read.
 * 
 */
public class ProxyInputStream extends InputStream {

    /**
     * Log tag
     */
    private static final String TAG = ProxyInputStream.class.getName();

    /**
     * Real input stream
     */
    private InputStream inputStream;

    /**
     * Number of bytes read.
     */
    private long bytesRead;

    /**
     * Indicates closed state.
     */
    private boolean isClosed;

    /**
     * Must be non-null, since every outcome path calls it without a check.
     */
    private ProxyStreamListener listener;

    /**
     * Constructor.
     *
     * @param listener listener to Progress
     */
    public ProxyInputStream(InputStream inputStream, ProxyStreamListener listener) {
        super();
        this.inputStream = inputStream;
        this.listener = listener;
    }

    @Override
    public int read(byte[] b) throws IOException {
        if (isClosed) {
            return -1;
        }
        try {
            // A zero-length array gives nbytes 0, which is counted as zero bytes and not treated
            // as end of stream.
            int nbytes = inputStream.read(b, 0, b.length);
            if (nbytes >= 0) {
                bytesRead += nbytes;
            } else {
                // The flag is set before onComplete, so later reads return -1 and the read paths
                // report completion only once.
                isClosed = true;
                listener.onComplete(bytesRead);
            }
            return nbytes;
        } catch (IOException e) {
            // The listener gets the count reached before the failure, then the same exception is
            // rethrown.
            listener.onError(e, bytesRead);
            throw e;
        } catch (IllegalStateException e) {
            Log.e(TAG, "Exception reading data from InputStream", e);
            listener.onError(e, bytesRead);
            throw new IOException(e);
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (isClosed) {
            return -1;
        }
        try {
            int nbytes = inputStream.read(b, off, len);
            if (nbytes >= 0) {
                bytesRead += nbytes;
            } else {
                isClosed = true;
                listener.onComplete(bytesRead);
            }
            return nbytes;
        } catch (IOException e) {
            listener.onError(e, bytesRead);
            throw e;
        } catch (IllegalStateException e) {
            Log.e(TAG, "Exception reading data from InputStream", e);
            listener.onError(e, bytesRead);
            throw new IOException(e);
        }
    }

    @Override
    public long skip(long n) throws IOException {
        // Skip forwards directly, with no isClosed check and no listener call; skipped bytes are
        // counted, so bytesRead tracks position, e.g. reading 10 and skipping 5 gives 15.
        long skippedBytes = inputStream.skip(n);
        bytesRead += skippedBytes;
        return skippedBytes;
    }

    @Override
    public int available() throws IOException {
        try {
            return inputStream.available();
        } catch (IOException e) {
            listener.onError(e, bytesRead);
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        if (!isClosed) {
            isClosed = true;
            try {
                // Probes one more byte to choose the outcome: -1 means the caller consumed
                // everything (completion), and any byte means data remained (cancellation). The
                // probed byte is not added to bytesRead.
                if (inputStream.read() == -1) {
                    listener.onComplete(bytesRead);
                } else {
                    listener.onCancelled(bytesRead);
                }

            } catch (Exception e) {// ignore
            } finally {
                // Runs even if the probe threw, in which case neither outcome callback fired; a
                // close failure goes to onError and is not rethrown.
                try {
                    inputStream.close();
                } catch (Exception e) {
                    listener.onError(e, bytesRead);
                }
                
            }
        } else {
            // End of stream already reported completion; the real stream still needs closing.
            inputStream.close();
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        try {
            // bytesRead is not rewound, so bytes read again after a reset are counted a second
            // time.
            inputStream.reset();
        } catch (IOException e) {
            listener.onError(e, bytesRead);
            throw e;
        }
    }

    @Override
    public int read() throws IOException {
        if (isClosed) {
            return -1;
        }
        try {
            // A returned byte is 0 to 255, so a zero byte still counts as one; only -1 ends the
            // stream.
            int nbyte = inputStream.read();
            if (nbyte >= 0) {
                bytesRead += 1;
            } else {
                isClosed = true;
                listener.onComplete(bytesRead);
            }
            return nbyte;
        } catch (IOException e) {
            listener.onError(e, bytesRead);
            throw e;
        } catch (IllegalStateException e) {
            Log.e(TAG, "Exception reading data from InputStream", e);
            listener.onError(e, bytesRead);
            throw new IOException(e);
        }
    }

}
