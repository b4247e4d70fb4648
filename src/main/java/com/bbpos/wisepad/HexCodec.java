/*
 * Converts between byte arrays and hex strings with two static methods, where decode undoes encode
 * apart from letter case.
 */
package com.bbpos.wisepad;

import java.util.Locale;

/**
 * Hex strings and bytes: two digits per byte, high nibble first. Public, so that the EMV swipe
 * front end's HexCodec uses the same code.
 */
public final class HexCodec {

    private HexCodec() {
    }

    /** Upper-case hex; an empty array gives "". */
    public static String encode(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xFF turns a negative byte into 0..255, so 0xF0 prints as F0 and not as
            // FFFFFFF0.
            sb.append(String.format(Locale.ENGLISH, "%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** Either case is read; an odd length or a non-hex digit throws IllegalArgumentException. */
    public static byte[] decode(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit returns -1 for anything that is not a hex digit in radix 16, which
            // the check below catches.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            // For example "a3" gives hi 10 and lo 3, so the byte is 0xA3, which is -93 as a Java
            // byte.
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }
}
