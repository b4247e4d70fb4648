package com.bbpos.emvswipe;

import java.util.Locale;

/** Hex strings to bytes and back. */
final class HexCodec {

    private HexCodec() {
    }

    /** Decodes pairs of hex digits (either case); anything else throws IllegalArgumentException. */
    static byte[] decode(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    /** Upper-case hex of the bytes from offset on. */
    static String encode(byte[] bytes, int offset) {
        StringBuilder hex = new StringBuilder();
        for (int i = offset; i < bytes.length; i++) {
            hex.append(String.format(Locale.ROOT, "%02X", bytes[i] & 0xFF));
        }
        return hex.toString();
    }
}
