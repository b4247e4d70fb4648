/*
 * Opens and closes one serial port on a fixed device path at 115200 baud and reports each change
 * to the controller. open hands the port's streams to the controller and sets state 3, while close
 * releases the port, sets state 0 and notifies the controller; toHex renders bytes as uppercase
 * hex.
 */
package com.bbpos.bbdevice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class SerialConnection {
    private BBDeviceController controller;
    private InputStream inputStream;
    private SerialPort serialPort;
    /**
     * Set to 3 once open succeeds and to 0 by close, which returns early on 0.
     */
    private int state;
    private OutputStream outputStream;

    static {
        SerialConnection.class.getName();
    }

    protected SerialConnection(BBDeviceController controller) {
        this.controller = controller;
    }

    protected synchronized void open() {
        // A second open while a port exists does nothing, so the controller receives the streams
        // once per open.
        if (serialPort == null) {
            try {
                serialPort = new SerialPort(new File("/dev/ttyMT1"), 115200, 0);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If construction threw, state stays unchanged and the controller gets no callback.
            if (serialPort == null) {
                return;
            }
            outputStream = serialPort.getOutputStream();
            inputStream = serialPort.getInputStream();
            setState(3);
            controller.onSerialStreamsReady(inputStream, outputStream);
        }
    }

    protected synchronized boolean hasPort() {
        return serialPort != null;
    }

    private synchronized void setState(int state) {
        this.state = state;
    }

    protected synchronized void close() {
        if (this.state == 0) {
            return;
        }
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
        setState(0);
        controller.onSerialClosed();
    }

    private static char[] hexDigits;

    static {
        hexDigits = "0123456789ABCDEF".toCharArray();
    }

    public static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length << 1];
        for (int i = 0; i < bytes.length; i++) {
            // For example, byte -1 becomes 255, giving high digit F and low digit F, so "FF".
            int value = bytes[i] & 0xFF; // convert to unsigned value
            chars[(i << 1)] = hexDigits[value >>> 4];
            chars[(i << 1) + 1] = hexDigits[value & 0xF];
        }
        return new String(chars);
    }
}
