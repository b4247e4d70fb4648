package com.bbpos.bbdevice;

import java.util.Arrays;

/**
 * One frame of the reader protocol:
 * <pre>
 * [cmd0, cmd1, (flag &lt;&lt; 4) | (status &amp; 0x0F), lenHi, lenLo, payload..., crc]
 * </pre>
 * len is the payload length, big-endian, and crc is {@link Checksums#computeCrc} over the header
 * and the payload. In a received frame the flag nibble is the battery status and the status
 * nibble the result code.
 */
final class Packet {
    private final byte[] command;
    private final byte flag;
    private final byte status;
    private byte[] data;

    /** Parses a received frame; the caller has already checked its length and CRC. */
    Packet(byte[] frame) {
        command = new byte[] { frame[0], frame[1] };
        flag = (byte) ((frame[2] >> 4) & 0x0F);
        status = (byte) (frame[2] & 0x0F);
        int length = ((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF);
        data = Arrays.copyOfRange(frame, 5, 5 + Math.min(length, frame.length - 5));
    }

    /** A frame to send; a null payload is empty. */
    Packet(byte[] command, byte flag, byte status, byte[] payload) {
        this.command = command.clone();
        this.flag = flag;
        this.status = status;
        this.data = payload == null ? new byte[0] : payload.clone();
    }

    byte[] getCommand() {
        return command;
    }

    byte getBatteryStatus() {
        return flag;
    }

    byte getResultCode() {
        return status;
    }

    byte[] getData() {
        return data;
    }

    /** A copy of this packet, for a resend. */
    Packet create() {
        return new Packet(command, flag, status, data);
    }

    /** Appends b to the payload. */
    void addByte(byte b) {
        data = Arrays.copyOf(data, data.length + 1);
        data[data.length - 1] = b;
    }

    byte[] toFrame() {
        byte[] frame = new byte[5 + data.length + 1];
        frame[0] = command[0];
        frame[1] = command[1];
        frame[2] = (byte) ((flag << 4) | (status & 0x0F));
        frame[3] = (byte) (data.length >> 8);
        frame[4] = (byte) data.length;
        System.arraycopy(data, 0, frame, 5, data.length);
        frame[frame.length - 1] = Checksums.computeCrc(Arrays.copyOf(frame, frame.length - 1));
        return frame;
    }
}
