package com.bbpos.bbdevice;

/**
 * State of the link echo test: the reader echoes a DF45 pattern whose byte i is i, and the
 * ECHO_TEST or RESEND_REQUEST handling ends the test. The listener hears the outcome as
 * onDeviceHere.
 */
final class LinkTester {
    static volatile boolean running;

    private LinkTester() {
    }

    static void start() {
        running = true;
    }

    static void finishTest(boolean ok) {
        running = false;
        DeviceCommands.controller.onDeviceInfoChecked(ok);
    }
}
