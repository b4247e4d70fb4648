package com.bbpos.emvswipe;

/**
 * Only reinitialises Protocol. The link argument is not kept.
 */
final class DeviceLink$5 implements Runnable {

    DeviceLink$5(DeviceLink link) {}

    @Override
    public final void run() {
        Protocol.init();
    }
}
