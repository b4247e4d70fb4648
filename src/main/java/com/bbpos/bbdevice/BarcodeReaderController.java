/*
 * Drives a line-based barcode scanner on a fixed serial port. startBarcodeReader opens the port
 * and starts a daemon thread that splits incoming bytes into lines. getBarcode arms a one-shot
 * flag, and the thread hands the next complete line to the listener and disarms the flag. Each
 * session's thread keeps its own stream, so a thread that outlives its port cannot close a newer
 * port or report on it.
 */
package com.bbpos.bbdevice;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The barcode reader on its serial port. The reader sends each barcode it scans as a line of text
 * (ended by CR or LF); getBarcode asks for the next one, which the listener hears through
 * onReturnBarcode. Lines read while no barcode is asked for are dropped.
 */
public class BarcodeReaderController {

    private static final String PORT = "/dev/ttyMT2";
    private static final int BAUD_RATE = 9600;

    private final BarcodeControllerListener listener;
    private SerialPort serialPort;
    private InputStream input;
    /**
     * Written under the monitor by getBarcode and close, but read and cleared by the reader thread
     * without the monitor, hence volatile.
     */
    private volatile boolean barcodeWanted;

    public BarcodeReaderController(Context context, BarcodeControllerListener listener) {
        this.listener = listener;
    }

    public interface BarcodeControllerListener {
        void onBarcodeReaderConnected();

        void onBarcodeReaderDisconnected();

        void onReturnBarcode(String barcode);
    }

    /** Opens the reader's port; the listener hears onBarcodeReaderConnected. Nothing is heard if the port cannot be opened. */
    public synchronized void startBarcodeReader() {
        // A second start while the port is open does nothing and sends no second connected
        // callback.
        if (serialPort != null) {
            return;
        }
        try {
            serialPort = new SerialPort(new File(PORT), BAUD_RATE, 0);
        } catch (IOException e) {
            // A failure leaves serialPort null, so a later call can try again.
            return;
        } catch (SecurityException e) {
            return;
        }
        // The stream is captured per session and close(in) compares it by identity. After start,
        // stop, start, the first thread's close(oldIn) finds that input is the new stream and
        // returns false, so no stray disconnect is reported.
        final InputStream in = serialPort.getInputStream();
        input = in;
        Thread reader = new Thread(new Runnable() {
            public void run() {
                readLines(in);
            }
        }, "BarcodeReader");
        reader.setDaemon(true);
        reader.start();
        listener.onBarcodeReaderConnected();
    }

    /** Closes the port; the listener hears onBarcodeReaderDisconnected. */
    public void stopBarcodeReader() {
        // close returns false when nothing was open, so stopping twice reports only once.
        if (close(null)) {
            listener.onBarcodeReaderDisconnected();
        }
    }

    /** Asks for the next barcode; false when the reader is not started. */
    public synchronized boolean getBarcode() {
        // A request made while stopped is not remembered, and repeated calls before a line arrives
        // still yield one barcode.
        barcodeWanted = serialPort != null;
        return barcodeWanted;
    }

    /** Closes the port if it is still the one read by {@code in} (any port when null); true if it closed one. */
    private synchronized boolean close(InputStream in) {
        if (serialPort == null || (in != null && in != input)) {
            return false;
        }
        serialPort.close();
        try {
            input.close();
        } catch (IOException e) {
        }
        // Clearing the fields lets startBarcodeReader open again, and clearing the flag keeps a
        // request from carrying into the next session.
        serialPort = null;
        input = null;
        barcodeWanted = false;
        return true;
    }

    private void readLines(InputStream in) {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = in.read()) >= 0) {
                // CR and LF both end a line, and the empty line between a CR and its LF is
                // skipped, so 123 followed by CR LF gives one barcode, 123.
                if (b != '\r' && b != '\n') {
                    line.write(b);
                } else if (line.size() > 0) {
                    // ISO-8859-1 maps each byte to one char, so no byte value is lost or replaced.
                    String barcode = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
                    line.reset();
                    if (barcodeWanted) {
                        // The flag is cleared before the callback, so one request gets exactly one
                        // line. Unwanted lines are still reset and dropped.
                        barcodeWanted = false;
                        listener.onReturnBarcode(barcode);
                    }
                }
            }
        } catch (IOException e) {
            // Closed by stopBarcodeReader, or the line failed.
        }
        // A reader that went away on its own is reported here; a stop has reported already.
        if (close(in)) {
            listener.onBarcodeReaderDisconnected();
        }
    }
}
