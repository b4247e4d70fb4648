/*
 * Cancels PIN entry through bbDevice or as a command-10 frame whose one byte is 0xfe; a held
 * exchange is reported as DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

final class CancelPinEntryTask implements Runnable {
    private DeviceLink link;

    CancelPinEntryTask(DeviceLink link) {
        this.link = link;
    }

    @Override
    public final void run() {
        // When no reader is there, isReady has already told the listener.
        if (!link.isReady()) {
            return;
        } else if (DeviceLink.useBbDevice) {
            DeviceLink.bbDevice.cancelPinEntry();
        } else {
            // 0xfe, like 0xff in BypassPinEntryTask, lies outside the digit bytes that share command
            // 10.
            boolean success = link.sendCommand(new DeviceCommand((byte) 10, new byte[]{(byte) 0xfe}));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
