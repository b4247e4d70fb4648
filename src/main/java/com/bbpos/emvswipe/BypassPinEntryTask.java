/*
 * Skips PIN entry through bbDevice or as a command-10 frame with payload 0xff, and reports
 * DEVICE_BUSY when the frame cannot be sent.
 */
package com.bbpos.emvswipe;

final class BypassPinEntryTask implements Runnable {
    private DeviceLink link;

    BypassPinEntryTask(DeviceLink link) {
        this.link = link;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        } else if (DeviceLink.useBbDevice) {
            DeviceLink.bbDevice.bypassPinEntry();
        } else {
            // 0xff lies outside the digit bytes 0 to 9 that SendPinEntryResultTask sends on command
            // 10, so it cannot be read as a digit.
            boolean success = link.sendCommand(new DeviceCommand((byte) 10, new byte[]{(byte) 0xff}));
            // sendCommand returns false both when an exchange is open and when the write fails,
            // and both cases come out as DEVICE_BUSY.
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
