/*
 * Cancels application selection through bbDevice or as a command-6 frame, and reports DEVICE_BUSY
 * when the frame cannot go out.
 */
package com.bbpos.emvswipe;

final class CancelSelectApplicationTask implements Runnable {
    private DeviceLink link;

    CancelSelectApplicationTask(DeviceLink link) {
        this.link = link;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        }
        else if (DeviceLink.useBbDevice) {
            DeviceLink.bbDevice.cancelSelectApplication();
        }
        else {
            // The payload is a single zero byte. SelectApplicationTask sends index + 1, so indices
            // 0 to 254 never produce it.
            boolean success = link.sendCommand(new DeviceCommand((byte) 6, new byte[1]));
            // sendCommand returns false while another exchange is open or when the write fails.
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
