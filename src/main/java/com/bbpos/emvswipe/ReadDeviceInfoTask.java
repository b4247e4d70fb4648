/*
 * Asks the reader for its device information as command 80 and turns the wait for the answer into
 * a result passed to link.setResult. A failed send reports DEVICE_BUSY and sets no result.
 */
package com.bbpos.emvswipe;

/**
 * This skips the isReady check and blocks the running thread on responseLock until notified. The
 * result is true only if tlvData is non-null afterwards.
 */
final class ReadDeviceInfoTask implements Runnable {
    private DeviceLink link;

    ReadDeviceInfoTask(DeviceLink link) {
        this.link = link;
    }

    @Override
    public final void run() {
        DeviceLink.keepAlive.reset();
        boolean success = link.sendCommand(new DeviceCommand((byte) 80, new byte[]{ Protocol.HEADER, 0x00, (byte) 0xfa }));
        if (!success) {
            link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            return;
        }
        // The waiter starts only after a successful send.
        DeviceLink.responseWaiter.start();
        // wait needs this object's monitor. An interrupt ends the wait just as a notify does, and
        // tlvData is then checked as it stands.
        synchronized (DeviceLink.responseLock) {
            try {
                DeviceLink.responseLock.wait();
            } catch (InterruptedException e) {}
        }
        if (DeviceLink.tlvData == null) {
            link.setResult(false);
        }
        else {
            link.setResult(true);
        }
    }
}
