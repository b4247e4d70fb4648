package com.bbpos.bbdevice;

/**
 * State of the link echo test: the reader echoes a DF45 pattern whose byte i is i, and the
 * ECHO_TEST or RESEND_REQUEST handling ends the test.
 */
final class LinkTester {
    static volatile boolean running;
    /** Outcome of the last finished test; null while one runs or before the first. */
    static volatile Boolean lastResult;

    private LinkTester() {
    }

    static void start() {
        lastResult = null;
        running = true;
    }

    static void finishTest(boolean ok) {
        running = false;
        lastResult = ok;
    }
}
