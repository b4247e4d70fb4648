/*
 * Owns one open transport to the reader and runs its receive side. The constructor registers the
 * link as current and starts a daemon reader thread. send writes a whole frame under a lock,
 * either straight to the output stream or as 20-byte GATT writes paced by write callbacks. The
 * reader cuts stream bytes into complete frames with assemble and feeds each to
 * commands.processPacket. stop pauses reading and send restarts it; close or the end of the stream
 * ends it for good, with a COMM_ERROR only for an unexpected end.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import com.bbpos.bbdevice.BBDeviceController.ConnectionMode;

/**
 * One transport to the device: serial streams, a BTv2 socket, a BTv4 GATT characteristic (with
 * notifications arriving through a pipe) or audio. Frames are written by send; a reader thread
 * assembles incoming frames and hands each to DeviceCommands.processPacket.
 */
final class CommLink {

    /**
     * Frame size per mode, sent to the device as DF39. beginTransaction pads DF45 up to it, so
     * each value must exceed 10 plus the DF39 element.
     */
    static final Map<ConnectionMode, Integer> tagLengths;

    static {
        // An EnumMap keyed by mode, wrapped unmodifiable so the shared sizes cannot be changed at
        // runtime.
        Map<ConnectionMode, Integer> m = new EnumMap<ConnectionMode, Integer>(ConnectionMode.class);
        m.put(ConnectionMode.AUDIO, 128);
        m.put(ConnectionMode.SERIAL, 512);
        m.put(ConnectionMode.BTV2, 512);
        m.put(ConnectionMode.BTV4, 128);
        tagLengths = Collections.unmodifiableMap(m);
    }

    /** BLE writes are limited to the default ATT payload. */
    private static final int GATT_CHUNK = 20;
    private static final long GATT_WRITE_TIMEOUT_MS = 1000;

    /** The link most recently opened and not yet closed, for reset(). */
    private static CommLink current;

    /** Set by startAudio; cleared by the caller before a handshake that restarts audio. */
    boolean audioReady;

    private final BBDeviceController controller;
    private final DeviceCommands commands;
    private final ConnectionMode mode;
    private final BluetoothSocket socket;
    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic characteristic;
    private final InputStream input;
    private final OutputStream output;
    private final Object sendLock = new Object();

    private Thread reader;
    private volatile boolean stopped;
    private volatile boolean closed;
    /**
     * Set once the stream ends or fails, after which startReader never starts another reader.
     */
    private boolean failed;
    /** Bytes of the incoming frame assembled so far. */
    private byte[] pending = new byte[0];

    CommLink(BBDeviceController controller, DeviceCommands commands, ConnectionMode mode, BluetoothSocket socket, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, MyPipedInputStream pipe, boolean useAudio, Object audioInput, Hashtable<String, String> params, InputStream in, OutputStream out) {
        this.controller = controller;
        this.commands = commands;
        this.mode = mode;
        this.socket = socket;
        this.gatt = gatt;
        this.characteristic = characteristic;
        // An explicit stream wins; otherwise reads come from the pipe, the path that GATT
        // notifications take.
        input = in != null ? in : pipe;
        output = out;
        synchronized (CommLink.class) {
            current = this;
        }
        // Started last, once every final field is set, because the new thread reads those fields
        // right away.
        startReader();
    }

    ConnectionMode getConnectionMode() {
        return mode;
    }

    /**
     * No audio hardware is driven here: audio counts as started only when the link has a stream
     * or characteristic to write to.
     */
    void startAudio() {
        audioReady = output != null || (gatt != null && characteristic != null);
    }

    void send(Packet packet) {
        // The frame is built outside the lock, so only the write itself is serialized.
        byte[] frame = packet.toFrame();
        // A link stopped earlier resumes reading when it is used again.
        startReader();
        synchronized (sendLock) {
            try {
                if (gatt != null && characteristic != null) {
                    writeGatt(frame);
                } else if (output != null) {
                    output.write(frame);
                    output.flush();
                }
            } catch (IOException e) {
                // Errors after close are expected as its streams shut, so they are not reported.
                if (!closed) {
                    controller.onError(BBDeviceController.Error.COMM_ERROR, "");
                }
            }
        }
    }

    /**
     * Writes in chunks, each followed by a bounded wait for onCharacteristicWrite, so a lost
     * callback delays the frame instead of hanging the sender.
     */
    private void writeGatt(byte[] frame) throws IOException {
        for (int off = 0; off < frame.length; off += GATT_CHUNK) {
            // writeCharacteristic runs with writeLock held, so onCharacteristicWrite cannot notify
            // until wait releases the lock, and its notify cannot be missed. A 45-byte frame goes
            // out as 20, 20 and 5 bytes and waits at most 3 s in all.
            synchronized (BluetoothConnection.writeLock) {
                characteristic.setValue(Arrays.copyOfRange(frame, off, Math.min(frame.length, off + GATT_CHUNK)));
                if (!gatt.writeCharacteristic(characteristic)) {
                    throw new IOException("GATT write refused");
                }
                try {
                    BluetoothConnection.writeLock.wait(GATT_WRITE_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    // The interrupt status is restored for the caller, and the remaining chunks
                    // are not written.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Stops reading but keeps the transport; the next send resumes reading. */
    void stop() {
        Thread t;
        synchronized (this) {
            // Set under the monitor, so it is ordered against startReader and keepReading, which
            // take the same lock.
            stopped = true;
            t = reader;
        }
        if (t != null) {
            t.interrupt();
        }
    }

    /** Stops reading and closes the streams and socket. The gatt belongs to BluetoothConnection. */
    void close() {
        // Set before the streams close, so the reader and send treat the resulting errors as a
        // quiet close.
        closed = true;
        stop();
        synchronized (CommLink.class) {
            // Only this link's own entry is cleared, so closing an older link leaves a newer
            // current in place.
            if (current == this) {
                current = null;
            }
        }
        closeQuietly(input);
        closeQuietly(output);
        closeQuietly(socket);
    }

    /** Drops a partly assembled incoming frame, so a new transaction starts from a clean state. */
    static void reset() {
        CommLink link;
        synchronized (CommLink.class) {
            link = current;
        }
        if (link != null) {
            // This is the same monitor that assemble holds, so the swap never lands in the middle
            // of cutting a frame.
            synchronized (link) {
                link.pending = new byte[0];
            }
        }
    }

    private synchronized void startReader() {
        // Cleared even when a reader is already running; that reader then finds keepReading true
        // and carries on after a stop.
        stopped = false;
        if (input == null || closed || failed || reader != null) {
            return;
        }
        reader = new Thread(new Runnable() {
            public void run() {
                readLoop();
            }
        }, "CommLink");
        reader.setDaemon(true);
        reader.start();
    }

    /** Whether the reader goes on; a stopped reader clears its slot so send can start another. */
    private synchronized boolean keepReading() {
        if (stopped || closed) {
            // The slot is cleared under the same lock that startReader checks, so a send that
            // comes after this sees no reader and starts a fresh one.
            reader = null;
            return false;
        }
        return true;
    }

    private void readLoop() {
        byte[] buf = new byte[512];
        while (keepReading()) {
            int n;
            try {
                n = input.read(buf);
            } catch (InterruptedIOException e) {
                // Interrupted by stop(); keepReading decides whether a later send resumed it.
                continue;
            } catch (IOException e) {
                n = -1;
            }
            if (n < 0) {
                boolean report;
                synchronized (this) {
                    reader = null;
                    // A socket closed by its owner (disconnectBTv2) ends the link quietly too.
                    report = !stopped && !closed && !failed && (socket == null || socket.isConnected());
                    // failed is set even on a quiet end, so no later send restarts a reader on a
                    // dead stream.
                    failed = true;
                }
                if (report) {
                    controller.onError(BBDeviceController.Error.COMM_ERROR, "");
                }
                return;
            }
            for (byte[] frame : assemble(buf, n)) {
                // Checked before each frame, so frames already cut are not delivered after a stop
                // or close.
                if (!keepReading()) {
                    return;
                }
                try {
                    commands.processPacket(frame, false);
                } catch (RuntimeException e) {
                    // A bad reply must not end the reader thread.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Appends received bytes and cuts out every complete frame: a 5-byte header whose bytes 3-4
     * give the payload length, the payload and 1 CRC byte.
     */
    private synchronized List<byte[]> assemble(byte[] buf, int n) {
        List<byte[]> frames = new ArrayList<byte[]>();
        byte[] all = Arrays.copyOf(pending, pending.length + n);
        System.arraycopy(buf, 0, all, pending.length, n);
        int pos = 0;
        while (all.length - pos >= 5) {
            // Lengths are big-endian: header bytes 3-4 of 0x00 0x04 give 5 + 4 + 1 = 10 bytes.
            // With only 7 bytes buffered the loop breaks and all 7 stay pending. The largest frame
            // is 65541 bytes.
            int size = 5 + (((all[pos + 3] & 0xFF) << 8) | (all[pos + 4] & 0xFF)) + 1;
            if (all.length - pos < size) {
                break;
            }
            frames.add(Arrays.copyOfRange(all, pos, pos + size));
            pos += size;
        }
        // Leftover bytes, including a partial header, start the next call's buffer.
        pending = Arrays.copyOfRange(all, pos, all.length);
        return frames;
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
