/*
 * Runs EmvSwipeController.getKsn on the worker. When the link isn't ready, nothing is sent and no
 * error is reported.
 */
package com.bbpos.emvswipe;

/**
 * Sends command 126 with the header alone. The bbDevice path delegates to getKsn() instead.
 */
final class GetKsnTask implements Runnable {
    private DeviceLink link;

    GetKsnTask(DeviceLink link) {
        this.link = link;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        }
        // A plain if rather than else-if; the early return above makes this the same branch.
        if (DeviceLink.useBbDevice) {
            DeviceLink.bbDevice.getKsn();
        } else {
            DeviceLink.keepAlive.reset();
            boolean success = link.sendCommand(new DeviceCommand((byte) 126, new byte[]{ Protocol.HEADER }));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
