/*
 * Turns the reader's display on as a worker task. Nothing happens when the link isn't ready, the
 * bridge is asked when BBDeviceController is in use, and otherwise command 44 goes out, with
 * DEVICE_BUSY reported if the send fails.
 */
package com.bbpos.emvswipe;

final class EnableDisplayTask implements Runnable {
    private DeviceLink link;

    EnableDisplayTask(DeviceLink link) {
        this.link = link;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        }
        else if (DeviceLink.useBbDevice) {
            DeviceLink.bbDevice.enableDisplay();
        }
        else {
            // The keep-alive timer restarts before the send, even when the send then fails.
            DeviceLink.keepAlive.reset();
            boolean success = link.sendCommand(new DeviceCommand((byte) 44, new byte[]{ Protocol.HEADER }));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
                return;
            }
            else {
                // The flag is set only after a successful send. The frame is the same command 44
                // that DisableDisplayTask sends.
                DeviceLink.displayEnabled = true;
            }
        }
    }
}
