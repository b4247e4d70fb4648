/*
 * Lets tests in other packages build reader frames and inspect what ReaderStandIn received,
 * through Packet and HexUtil.
 */
package com.bbpos.bbdevice;

/** Test support for other packages: ReaderStandIn frames and what the stand-in received. */
public final class Frames {

    /** A frame of the command, result code 0, carrying tlvHex. */
    public static byte[] frame(byte[] command, String tlvHex) {
        return new Packet(command, (byte) 0, (byte) 0, HexUtil.toBytes(tlvHex)).toFrame();
    }

    /** Waits for the reader's next frame of the command; its payload as hex, null on timeout. */
    public static String await(ReaderStandIn reader, byte[] command, long timeoutMs) throws InterruptedException {
        Packet p = reader.awaitReceived(command, timeoutMs);
        return p == null ? null : HexUtil.toHex(p.getData());
    }

    /** How many frames of the command the reader has received. */
    public static int count(ReaderStandIn reader, byte[] command) {
        int n = 0;
        for (Packet p : reader.received()) {
            // Commands are byte arrays, so they are compared by content and not by reference.
            if (java.util.Arrays.equals(p.getCommand(), command)) n++;
        }
        return n;
    }
}
