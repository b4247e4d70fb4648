package com.bbpos.wisepad;

/**
 * Runs once after the notification path failed, which in passthrough means the session stopped
 * taking bytes: the link is torn down from this side (its controller hears the disconnect), and
 * btv4Controller, whose session is already gone, is not told again.
 */
final class BtV4Connection$8$1 implements Runnable {
    private final BtV4Connection$8 callback;

    BtV4Connection$8$1(BtV4Connection$8 callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.connection.disconnect();
    }
}
