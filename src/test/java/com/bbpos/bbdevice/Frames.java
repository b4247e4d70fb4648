package com.bbpos.bbdevice;

/** Test support for other packages: command codes by CommandCode name, and ReaderStandIn frames. */
public final class Frames {

    public static byte[] code(String name) {
        try {
            return (byte[]) CommandCode.class.getDeclaredField(name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** A frame of the named command, result code 0, carrying tlvHex. */
    public static byte[] frame(String name, String tlvHex) {
        return new Packet(code(name), (byte) 0, (byte) 0, HexUtil.toBytes(tlvHex)).toFrame();
    }

    /** Waits for the reader's next frame of the named command; its payload as hex, null on timeout. */
    public static String await(ReaderStandIn reader, String name, long timeoutMs) throws InterruptedException {
        Packet p = reader.awaitReceived(code(name), timeoutMs);
        return p == null ? null : p.getData() == null ? "" : HexUtil.toHex(p.getData());
    }

    /** How many frames of the named command the reader has received. */
    public static int count(ReaderStandIn reader, String name) {
        int n = 0;
        for (Packet p : reader.received()) {
            if (java.util.Arrays.equals(p.getCommand(), code(name))) n++;
        }
        return n;
    }
}
