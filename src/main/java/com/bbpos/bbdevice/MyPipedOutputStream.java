package com.bbpos.bbdevice;

import java.io.IOException;
import java.io.PipedOutputStream;

/**
 * Write end of a MyPipedInputStream. Unlike java.io.PipedOutputStream it may be written from
 * short-lived threads (such as the GATT binder thread): the bytes go into the reader's buffer,
 * and no thread liveness is checked.
 */
class MyPipedOutputStream extends PipedOutputStream {

    MyPipedInputStream sink;

    MyPipedOutputStream() {
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (sink == null) {
            throw new IOException("Pipe not connected");
        }
        sink.put(b, off, len);
    }

    @Override
    public void flush() {
    }

    /** The reader sees end of stream once the buffered bytes are read. */
    @Override
    public void close() {
        if (sink != null) {
            sink.writerClosed();
        }
    }
}
