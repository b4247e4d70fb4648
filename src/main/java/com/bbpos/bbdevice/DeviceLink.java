package com.bbpos.bbdevice;

/**
 * State of the audio-jack session on this side of the link, used by DeviceCommands when no
 * reader engine is set.
 * <p>
 * NOTE: This class is for internal use only
 */
final class DeviceLink {
    static volatile boolean connected;
    /** True while the session is starting; input and new sessions are refused meanwhile. */
    static volatile boolean busy;
    /** The last input handed to the session. */
    static volatile String lastInput;

    private DeviceLink() {
    }

    /** Opens the session: busy while it starts, then connected and idle. */
    static void start() {
        busy = true;
        connected = true;
        busy = false;
    }

    static void process(String input) {
        lastInput = input;
    }

    static void disconnect() {
        connected = false;
        busy = false;
        lastInput = null;
    }
}
