/*
 * Resets Protocol's state on the worker, with no readiness check and no path choice.
 */
package com.bbpos.emvswipe;

/**
 * Only reinitialises Protocol. The link argument is not kept.
 */
final class InitProtocolTask implements Runnable {

    InitProtocolTask(DeviceLink link) {}

    @Override
    public final void run() {
        Protocol.init();
    }
}
