package com.bbpos.wisepad;

/**
 * Check byte of the BLE link's frames: 0x55 minus the sum of the bytes, as in the fixed start
 * command 55 07 00 3F 00 00 00 01 01, whose check byte is B8.
 */
final class Checksum {

    private Checksum() {
    }

    static byte calculate(byte[] bytes) {
        int sum = 0;
        for (byte b : bytes) {
            sum += b & 0xFF;
        }
        return (byte) (0x55 - sum);
    }
}
