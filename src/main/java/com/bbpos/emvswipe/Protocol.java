/*
 * Converts DeviceCommand objects to reader bytes and back, and holds the flag that marks the
 * channel as taken. encode writes the frame and folds its XOR check in one pass. read skips to a
 * start byte, rebuilds the same XOR while it consumes the payload, and returns a command only when
 * both checks agree. init and release only ever clear active.
 */
package com.bbpos.emvswipe;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The reader link's framing and channel state. A frame, either way, is STX (0x02), the command
 * code, the payload length as two big-endian bytes, the payload, and the XOR of the code, length
 * and payload bytes. The host opens an exchange with each frame it sends; the reader's frame with
 * the same code answers it and closes the exchange. Any other frame from the reader is a request
 * or report of its own.
 */
final class Protocol {
    /** First payload byte of the host's commands that carry it (the protocol version). */
    static final byte HEADER = 0x01;
    static final int STX = 0x02;
    /** True while an exchange holds the channel: a command was sent and not yet answered. */
    static volatile boolean active;

    private Protocol() {
    }

    /** Resets the channel for a new link. */
    static void init() {
        active = false;
    }

    /** Drops the current exchange, answered or not. */
    static void release() {
        active = false;
    }

    static byte[] encode(DeviceCommand command) {
        byte[] payload = command.payload == null ? new byte[0] : command.payload;
        // Only the low 16 bits of a payload length fit in the two length bytes.
        byte[] frame = new byte[payload.length + 5];
        frame[0] = STX;
        frame[1] = command.code;
        frame[2] = (byte) (payload.length >> 8);
        frame[3] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        // The check slot starts at zero, and the loop skips both STX and that slot. Code 0x04 with
        // no payload gives 02 04 00 00 04.
        for (int i = 1; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }

    /**
     * Reads the next frame, skipping bytes up to its STX; null if its check byte is wrong. Throws
     * EOFException when the stream ends.
     */
    static DeviceCommand read(InputStream in) throws IOException {
        while (next(in) != STX) {
        }
        int code = next(in);
        int length = next(in) << 8 | next(in);
        byte[] payload = new byte[length];
        // Payload bytes are masked back to 0-255, so the sum matches the unsigned check byte that
        // next returns.
        int check = code ^ (length >> 8) ^ (length & 0xFF);
        for (int i = 0; i < length; i++) {
            payload[i] = (byte) next(in);
            check ^= payload[i] & 0xFF;
        }
        // A bad check still consumes the whole frame, so the next call starts after it.
        return next(in) == check ? new DeviceCommand((byte) code, payload) : null;
    }

    private static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }
}
