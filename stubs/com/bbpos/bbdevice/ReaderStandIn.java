// Stand-in for the card reader device, which is not available here.
package com.bbpos.bbdevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Card reader stand-in on a pair of pipes. It reads the frames the library writes to
 * {@link #libraryOutput()}, records them, and answers through {@link #libraryInput()} with the
 * frames its caller queued for that command (first in, first out per command). It holds no data
 * of its own: a command with nothing queued gets no answer. A frame with a bad CRC is answered
 * with result code 0x0F, which makes the library resend.
 */
public final class ReaderStandIn {

    private static ReaderStandIn attached;

    private final Map<String, ArrayDeque<List<byte[]>>> answers = new HashMap<String, ArrayDeque<List<byte[]>>>();
    private final List<Packet> received = new ArrayList<Packet>();
    private final Set<Packet> awaited = Collections.newSetFromMap(new IdentityHashMap<Packet, Boolean>());
    private int resultCode;
    private int batteryStatus;
    private MyPipedInputStream libraryInput;
    private MyPipedOutputStream libraryOutput;
    private MyPipedOutputStream toLibrary;

    private ReaderStandIn() {
    }

    /** Creates a reader and makes it the one SerialPort opens. */
    public static synchronized ReaderStandIn attach() {
        detach();
        attached = new ReaderStandIn();
        try {
            attached.connect();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return attached;
    }

    public static synchronized void detach() {
        if (attached != null) {
            attached.close();
            attached = null;
        }
    }

    static synchronized ReaderStandIn attached() {
        return attached;
    }

    /** Starts a fresh connection (new pipes, new reading thread); the previous one is closed. */
    synchronized void connect() throws IOException {
        close();
        toLibrary = new MyPipedOutputStream();
        libraryInput = new MyPipedInputStream(toLibrary);
        libraryOutput = new MyPipedOutputStream();
        final MyPipedInputStream fromLibrary = new MyPipedInputStream(libraryOutput);
        Thread t = new Thread(new Runnable() {
            public void run() {
                serve(fromLibrary);
            }
        }, "ReaderStandIn");
        t.setDaemon(true);
        t.start();
    }

    /** The stream the library reads the reader's frames from. */
    public synchronized InputStream libraryInput() {
        return libraryInput;
    }

    /** The stream the library writes its frames to. */
    public synchronized OutputStream libraryOutput() {
        return libraryOutput;
    }

    /** Queues one answer frame (result code 0, battery 0) for the next {@code command}. */
    public void answer(byte[] command, byte[] responseCommand, String tlvHex) {
        answerFrames(command, new Packet(responseCommand, (byte) 0, (byte) 0, HexUtil.toBytes(tlvHex)).toFrame());
    }

    /** Queues frames sent together as the answer to the next {@code command}. */
    public synchronized void answerFrames(byte[] command, byte[]... frames) {
        String key = Arrays.toString(command);
        if (!answers.containsKey(key)) {
            answers.put(key, new ArrayDeque<List<byte[]>>());
        }
        answers.get(key).add(Arrays.asList(frames));
    }

    /** A non-zero code (0x0B busy, 0x0C invalid, 0x0D not supported) replaces that of every answer. */
    public synchronized void setResultCode(int code) {
        resultCode = code;
    }

    /** A non-zero status (1 low, 2 critically low) replaces that of every answer. */
    public synchronized void setBatteryStatus(int status) {
        batteryStatus = status;
    }

    /** Sends a frame now, unasked. */
    public void push(byte[] frame) {
        OutputStream out;
        synchronized (this) {
            out = toLibrary;
        }
        try {
            out.write(frame, 0, frame.length);
        } catch (IOException e) {
            // The library closed its end; the frame is lost like on a dropped line.
        }
    }

    /** Every frame received with a valid CRC, in order. */
    public synchronized List<Packet> received() {
        return new ArrayList<Packet>(received);
    }

    /**
     * Waits for a received frame with this command that no earlier call returned; null on
     * timeout.
     */
    public synchronized Packet awaitReceived(byte[] command, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Packet p : received) {
                if (Arrays.equals(p.getCommand(), command) && awaited.add(p)) {
                    return p;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    public synchronized void close() {
        if (libraryOutput != null) {
            libraryOutput.close();
            toLibrary.close();
        }
    }

    private void serve(InputStream in) {
        byte[] buf = new byte[512];
        byte[] pending = new byte[0];
        try {
            int n;
            while ((n = in.read(buf)) >= 0) {
                pending = Arrays.copyOf(pending, pending.length + n);
                System.arraycopy(buf, 0, pending, pending.length - n, n);
                int size;
                while (pending.length >= 5 && pending.length >= (size = 6 + (((pending[3] & 0xFF) << 8) | (pending[4] & 0xFF)))) {
                    onFrame(Arrays.copyOf(pending, size));
                    pending = Arrays.copyOfRange(pending, size, pending.length);
                }
            }
        } catch (IOException e) {
            // Connection closed.
        }
    }

    private void onFrame(byte[] frame) {
        int body = frame.length - 1;
        if (Checksums.computeCrc(Arrays.copyOf(frame, body)) != frame[body]) {
            // Sent as an unsolicited frame, naming the bad frame's command, so the library keeps
            // its pending packet to resend.
            push(new Packet(CommandCode.UNSOLICITED_COMMAND, (byte) 0, (byte) 0x0F, Arrays.copyOf(frame, 2)).toFrame());
            return;
        }
        List<byte[]> reply;
        synchronized (this) {
            Packet packet = new Packet(frame);
            received.add(packet);
            notifyAll();
            ArrayDeque<List<byte[]>> queue = answers.get(Arrays.toString(packet.getCommand()));
            reply = queue == null ? null : queue.poll();
        }
        if (reply != null) {
            for (byte[] f : reply) {
                push(applyStatus(f));
            }
        }
    }

    /** Applies the set result code (low nibble) and battery status (high nibble) to byte 2. */
    private synchronized byte[] applyStatus(byte[] frame) {
        if (resultCode == 0 && batteryStatus == 0) {
            return frame;
        }
        byte[] f = frame.clone();
        int b = f[2] & 0xFF;
        if (resultCode != 0) {
            b = (b & 0xF0) | (resultCode & 0x0F);
        }
        if (batteryStatus != 0) {
            b = (batteryStatus << 4) | (b & 0x0F);
        }
        f[2] = (byte) b;
        f[f.length - 1] = Checksums.computeCrc(Arrays.copyOf(f, f.length - 1));
        return f;
    }
}
