// Stand-in for the EMV swipe reader device, which is not available here.
package com.bbpos.emvswipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * EMV swipe reader stand-in on a pair of pipes, speaking Protocol frames. It records the frames
 * the library writes to {@link #libraryOutput()} and answers through {@link #libraryInput()} with
 * the payloads its caller queued for that command code (first in, first out per code). It holds no
 * data of its own: a command with nothing queued gets no answer.
 */
public final class EmvReaderStandIn {
    private final Map<Byte, ArrayDeque<byte[]>> answers = new HashMap<Byte, ArrayDeque<byte[]>>();
    private final List<DeviceCommand> received = new ArrayList<DeviceCommand>();
    private final PipedInputStream libraryInput = new PipedInputStream(65536);
    private final PipedOutputStream toLibrary = new PipedOutputStream();
    private final PipedOutputStream libraryOutput = new PipedOutputStream();
    private int taken;

    public EmvReaderStandIn() throws IOException {
        toLibrary.connect(libraryInput);
        PipedInputStream fromLibrary = new PipedInputStream(libraryOutput, 65536);
        Thread t = new Thread(new Runnable() {
            public void run() {
                serve(fromLibrary);
            }
        }, "EmvReaderStandIn");
        t.setDaemon(true);
        t.start();
    }

    public InputStream libraryInput() {
        return libraryInput;
    }

    public OutputStream libraryOutput() {
        return libraryOutput;
    }

    /** Queues the payload (hex) of the answer to the next command with this code. */
    public synchronized void answer(int code, String hexPayload) {
        if (!answers.containsKey((byte) code)) {
            answers.put((byte) code, new ArrayDeque<byte[]>());
        }
        answers.get((byte) code).add(HexCodec.decode(hexPayload));
    }

    /** Sends a frame now, unasked. */
    public void push(int code, String hexPayload) {
        send(Protocol.encode(new DeviceCommand((byte) code, HexCodec.decode(hexPayload))));
    }

    /** Sends raw bytes now. */
    public synchronized void send(byte[] bytes) {
        try {
            toLibrary.write(bytes);
            toLibrary.flush();
        } catch (IOException e) {
            // The library closed its end.
        }
    }

    /** Waits for the next received frame no earlier call returned; null on timeout. */
    public synchronized DeviceCommand next(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (taken == received.size()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
        return received.get(taken++);
    }

    private void serve(InputStream in) {
        try {
            while (true) {
                DeviceCommand command = Protocol.read(in);
                byte[] reply;
                synchronized (this) {
                    received.add(command);
                    notifyAll();
                    ArrayDeque<byte[]> queue = command == null ? null : answers.get(command.code);
                    reply = queue == null ? null : queue.poll();
                }
                if (reply != null) {
                    push(command.code, HexCodec.encode(reply, 0));
                }
            }
        } catch (IOException e) {
            // The library closed its end.
        }
    }
}
