/*
 * Runs the BLE link as two threads around shared queues. SessionOutput puts the session's writes
 * on outgoing, and SendThread drains that queue in 20-byte characteristic writes paced by
 * writeLock. The GATT callback passes complete frames to handleFrame or dispatchPacket, which put
 * the payloads on incoming for ReceiveThread to write to rawDataStream. The connected flag ties
 * both threads to the link's life: SendThread returns as soon as it sees the flag false, while
 * ReceiveThread first drains incoming. Setup runs in this order: connect, then the callback's
 * service discovery and descriptor write, then setReady(true), which opens the session.
 */
package com.bbpos.wisepad;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bbpos.bbdevice.Checksums;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A WisePadController's BLE link to the reader; its GATT callback is BtV4GattCallback. The link
 * carries the session of WisePadController.btv4Controller: the session's bytes go out through the
 * send thread, and the reader's bytes come back into {@link #rawDataStream}, either unframed
 * (passthrough) or as the contents of the link's frames, handed on by the receive thread.
 * States: 0 idle, 4 connecting, 5 connected and setting up.
 */
final class BtV4Connection {

    /**
     * Setup fails if the connected device does not expose this service.
     */
    static final UUID SERVICE_UUID = UUID.fromString("0616d92f-f1ae-4661-8e0b-117475732ecf");
    /** The reader notifies its bytes on this characteristic. */
    static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("1e4c1840-0bfc-497b-8046-617282c1473c");
    /** The phone writes to this characteristic. */
    static final UUID TX_CHARACTERISTIC_UUID = UUID.fromString("8ac5af8c-455f-402a-8722-4eef34605804");
    /**
     * The standard client characteristic configuration descriptor; writing it switches on
     * notifications.
     */
    static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** BLE writes carry at most the default ATT payload. */
    private static final int CHUNK = 20;

    /** Notified when a characteristic write completes; the send thread waits on it after each chunk. */
    static final Object writeLock = new Object();
    /** Notified on readiness, on data to send and on disconnect; the send thread waits on it. */
    final Object stateLock = new Object();

    final WisePadController controller;
    /**
     * Null before connect and after any teardown. SendThread reads it once per chunk and ends when
     * it finds it null.
     */
    BluetoothGatt bluetoothGatt;
    /**
     * Chosen in onServicesDiscovered: either the separate TX characteristic or the notify
     * characteristic.
     */
    BluetoothGattCharacteristic txCharacteristic;
    boolean separateTxCharacteristic;
    /**
     * Set by the callback on connect. Cleared on disconnect, on setup failure and on a
     * notification failure; after that, session writes throw and both threads wind down.
     */
    volatile boolean connected;
    /**
     * The callback accepts a connection only in state 4. It tells btv4Controller of a drop only
     * when the state is not 0.
     */
    volatile int state;
    /** Frames are 55 LEN body check, instead of AA … BB with CC escapes. */
    volatile boolean newFrameFormat;
    /** Takes the reader's bytes: the input of the carried session. */
    OutputStream rawDataStream;
    SendThread sendThread;
    ReceiveThread receiveThread;

    private BtV4GattCallback callback;
    /**
     * Guarded by stateLock; SendThread holds queued data back until it is true.
     */
    private boolean ready;
    /** Frames counted since setup, and the command code (first two bytes) of the last packet sent. */
    private int sequenceNumber;
    private int lastCommandId;
    /**
     * Guarded by stateLock, since the session's writer thread and SendThread both touch it.
     */
    private final ArrayDeque<byte[]> outgoing = new ArrayDeque<byte[]>();
    /**
     * Filled on the GATT callback thread and drained by ReceiveThread, so frame parsing never
     * waits on the session.
     */
    private final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<byte[]>();

    BtV4Connection(WisePadController controller) {
        this.controller = controller;
    }

    /**
     * State 4 is set before connectGatt so that the callback accepts the connection it reports.
     */
    void connect(Context context, BluetoothDevice device) {
        setState(4);
        callback = new BtV4GattCallback(this);
        bluetoothGatt = device.connectGatt(context, false, callback);
        if (bluetoothGatt == null) {
            fail();
        }
    }

    /**
     * Setup failed: the link is closed as on a disconnect, without telling btv4Controller or the
     * listener of a disconnect, and FAIL_TO_START_BTV4 is reported; a later startBTv4 starts afresh.
     */
    private void fail() {
        // State 0 is set first, so a connection callback that arrives late finds the link not
        // connecting and closes it.
        setState(0);
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        connected = false;
        // Wakes SendThread so it sees connected false and returns.
        synchronized (stateLock) {
            stateLock.notifyAll();
        }
        controller.setConnectionMode(WisePadController.ConnectionMode.NONE);
        controller.reportError(WisePadController.Error.FAIL_TO_START_BTV4, "");
    }

    /** Ends the link from this side: the callback's disconnect steps run now, btv4Controller is not told. */
    void disconnect() {
        setState(0);
        // newState 0 is BluetoothProfile.STATE_DISCONNECTED, and state 0 was set just above, so
        // passthrough's btv4Controller is not called. callback exists only after connect, so
        // connect must have been called first.
        callback.onConnectionStateChange(bluetoothGatt, 0, 0);
    }

    void setState(int state) {
        this.state = state;
    }

    void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    void setLastCommandId(int lastCommandId) {
        this.lastCommandId = lastCommandId;
    }

    /** Once ready, the link opens the session it carries and reports the connection. */
    void setReady(boolean ready) {
        // The flag is set and SendThread woken before the session opens, so bytes the session
        // writes while opening can go out at once.
        synchronized (stateLock) {
            this.ready = ready;
            stateLock.notifyAll();
        }
        if (ready) {
            try {
                rawDataStream = WisePadController.btv4Controller.openBTv4Session(new SessionOutput());
            } catch (IOException e) {
                // If the session cannot open, the link is torn down and the connection is never
                // reported.
                fail();
                return;
            }
            controller.handleBTv4Connected();
        }
    }

    /**
     * A complete frame: AA … BB gives its unescaped bytes between the markers; a new-format frame
     * gives its body, and is dropped when its check byte is wrong.
     */
    void handleFrame(byte[] frame) {
        if (frame[0] == (byte) 0xAA) {
            incoming.add(unescape(frame));
            return;
        }
        // The check byte is the LRC of every byte before it, 55 and LEN included. For example, the
        // 4-byte frame 55 01 X C checks LRC(55 01 X) against C, and X is the body.
        byte[] checked = Arrays.copyOf(frame, frame.length - 1);
        if (Checksums.computeLrc(checked) == frame[frame.length - 1]) {
            incoming.add(Arrays.copyOfRange(frame, 2, frame.length - 1));
        }
    }

    /** A 00 00 LEN packet, wrapped by the callback as AA … BB: its payload goes on. */
    void dispatchPacket(byte[] frame) {
        // After unescaping, the packet is 00 00, two length bytes, the payload and the checksum;
        // indices 4 up to length-1 keep only the payload.
        byte[] packet = unescape(frame);
        incoming.add(Arrays.copyOfRange(packet, 4, packet.length - 1));
    }

    /**
     * Skips the first and last bytes as the markers and copies the byte after each CC as it is, so
     * CC CC yields one CC.
     */
    private static byte[] unescape(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < frame.length - 1; i++) {
            if (frame[i] == (byte) 0xCC) {
                i++;
            }
            out.write(frame[i]);
        }
        return out.toByteArray();
    }

    /** What the session writes is queued for the send thread. */
    private final class SessionOutput extends OutputStream {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Once the link is closed, writes fail instead of queueing bytes that would never go
            // out.
            if (!connected) {
                throw new IOException("BLE link closed");
            }
            synchronized (stateLock) {
                outgoing.add(Arrays.copyOfRange(b, off, off + len));
                stateLock.notifyAll();
            }
        }
    }

    /** Writes the queued bytes in chunks, each after the previous write completed (or a second passed). */
    final class SendThread extends Thread {
        @Override
        public void run() {
            try {
                while (true) {
                    byte[] data;
                    synchronized (stateLock) {
                        // Sleeps until there is data and the link is ready, or until the link goes
                        // down.
                        while (connected && (!ready || outgoing.isEmpty())) {
                            stateLock.wait();
                        }
                        // Bytes still queued at disconnect are dropped.
                        if (!connected) {
                            return;
                        }
                        data = outgoing.poll();
                    }
                    // The first two bytes are read big-endian; for example, 01 02 gives 0x0102.
                    if (data.length >= 2) {
                        lastCommandId = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
                    }
                    // For example, 45 bytes go out as writes of 20, 20 and 5. If connected drops
                    // mid-way, the remaining chunks are skipped.
                    for (int off = 0; off < data.length && connected; off += CHUNK) {
                        synchronized (writeLock) {
                            BluetoothGatt gatt = bluetoothGatt;
                            if (gatt == null) {
                                return;
                            }
                            txCharacteristic.setValue(Arrays.copyOfRange(data, off, Math.min(data.length, off + CHUNK)));
                            gatt.writeCharacteristic(txCharacteristic);
                            // Waits for onCharacteristicWrite's notify, but at most a second, so a
                            // lost completion only delays the next chunk.
                            writeLock.wait(1000);
                        }
                    }
                }
            } catch (InterruptedException e) {
                // The link is going away.
            }
        }
    }

    /** Hands the frames' contents to the session, off the GATT callback thread, in order. */
    final class ReceiveThread extends Thread {
        @Override
        public void run() {
            try {
                // Keeps looping after a disconnect until incoming is empty, so frames received
                // before the drop still reach the session. The 100 ms poll lets the loop notice
                // connected going false.
                while (connected || !incoming.isEmpty()) {
                    byte[] data = incoming.poll(100, TimeUnit.MILLISECONDS);
                    if (data != null) {
                        // Counts delivered payloads, not bytes.
                        sequenceNumber++;
                        rawDataStream.write(data, 0, data.length);
                    }
                }
            } catch (Exception e) {
                // The session no longer takes bytes; the link stays until the reader drops it.
            }
        }
    }
}
