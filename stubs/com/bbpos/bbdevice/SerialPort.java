// Stand-in for the native serial-port library (JNI over a tty), which is not available here.
package com.bbpos.bbdevice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens no tty: it connects to the attached ReaderStandIn, and fails like a missing device when
 * none is attached.
 */
public class SerialPort {

    private final InputStream input;
    private final OutputStream output;

    /**
     * The baud rate and flags are ignored here, and device is used only in the error message. A
     * real tty serial port opens that device at the given rate.
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        ReaderStandIn reader = ReaderStandIn.attached();
        if (reader == null) {
            throw new IOException("cannot open " + device.getPath());
        }
        reader.connect();
        input = reader.libraryInput();
        output = reader.libraryOutput();
    }

    /** The native libraries count as present. */
    public static boolean libraryLoaded() {
        return true;
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    /**
     * The reader sees end of stream. The input is left to its reader (the comm link closes it),
     * so closing the port does not look like a line failure to it.
     */
    public void close() {
        try {
            output.close();
        } catch (IOException e) {
        }
    }
}
