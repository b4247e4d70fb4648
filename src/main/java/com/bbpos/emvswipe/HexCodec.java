/*
 * A thin wrapper over the WisePad codec, so the tasks here can decode hex parameters and encode
 * byte ranges.
 */
package com.bbpos.emvswipe;

import java.util.Arrays;

/** Hex strings to bytes and back, by the WisePad front end's codec. */
final class HexCodec {

    private HexCodec() {
    }

    /** Decodes pairs of hex digits (either case); anything else throws IllegalArgumentException. */
    static byte[] decode(String hex) {
        return com.bbpos.wisepad.HexCodec.decode(hex);
    }

    /** Upper-case hex of the bytes from offset on. */
    static String encode(byte[] bytes, int offset) {
        // The range is copied first. An offset equal to the length passes an empty array on, and
        // an offset beyond it throws.
        return com.bbpos.wisepad.HexCodec.encode(Arrays.copyOfRange(bytes, offset, bytes.length));
    }
}
