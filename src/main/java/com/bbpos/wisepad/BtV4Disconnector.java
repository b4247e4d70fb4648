/*
 * Holds the callback only to reach its connection. run calls disconnect, which closes the GATT and
 * tells the controller, on whichever thread runs it.
 */
package com.bbpos.wisepad;

/**
 * Runs once after the notification path failed, which in passthrough means the session stopped
 * taking bytes: the link is torn down from this side (its controller hears the disconnect), and
 * btv4Controller, whose session is already gone, is not told again.
 */
final class BtV4Disconnector implements Runnable {
    private final BtV4GattCallback callback;

    BtV4Disconnector(BtV4GattCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.connection.disconnect();
    }
}
