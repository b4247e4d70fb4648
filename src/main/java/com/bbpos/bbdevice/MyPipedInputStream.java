package com.bbpos.bbdevice;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.util.Arrays;

/**
 * Read end of a byte pipe built on its own growable buffer, so it does not break when the
 * writing thread dies (java.io.PipedInputStream reports "Write end dead" then). A read blocks
 * until bytes arrive, the writer closes (end of stream) or the reading thread is interrupted
 * (InterruptedIOException).
 */
class MyPipedInputStream extends PipedInputStream {

    private byte[] data = new byte[1024];
    private int count;
    private boolean closed;
    private boolean writerClosed;

    MyPipedInputStream(MyPipedOutputStream src) throws IOException {
        if (src.sink != null) {
            throw new IOException("Already connected");
        }
        src.sink = this;
    }

    synchronized void put(byte[] b, int off, int len) throws IOException {
        if (closed || writerClosed) {
            throw new IOException("Pipe closed");
        }
        if (count + len > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, count + len));
        }
        System.arraycopy(b, off, data, count, len);
        count += len;
        notifyAll();
    }

    synchronized void writerClosed() {
        writerClosed = true;
        notifyAll();
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        while (count == 0 && !closed && !writerClosed) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        if (closed) {
            throw new IOException("Pipe closed");
        }
        if (count == 0) {
            return -1;
        }
        int n = Math.min(len, count);
        System.arraycopy(data, 0, b, off, n);
        System.arraycopy(data, n, data, 0, count - n);
        count -= n;
        return n;
    }

    @Override
    public synchronized int available() {
        return count;
    }

    @Override
    public synchronized void close() {
        closed = true;
        count = 0;
        notifyAll();
    }
}
