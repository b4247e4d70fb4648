/*
 * Carries a command from a task to DeviceLink.sendCommand, and a received frame from Protocol.read
 * to the reading thread.
 */
package com.bbpos.emvswipe;

/** One frame's content: a command code and its payload (null for none). */
final class DeviceCommand {
    final byte code;
    final byte[] payload;

    DeviceCommand(byte code, byte[] payload) {
        this.code = code;
        this.payload = payload;
    }
}
