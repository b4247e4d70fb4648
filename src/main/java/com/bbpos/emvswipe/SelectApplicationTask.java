/*
 * Tells the reader which listed application to use, either through bbDevice with the index
 * unchanged or natively as command 6 with a one-based index byte.
 */
package com.bbpos.emvswipe;

final class SelectApplicationTask implements Runnable {
    private DeviceLink link;
    private final int index;

    SelectApplicationTask(DeviceLink link, int index) {
        this.link = link;
        this.index = index;
    }

    @Override
    public final void run() {
        // When the link is not ready, nothing is sent and no error is reported.
        if (!link.isReady()) {
            return;
        }
        else if (DeviceLink.useBbDevice) {
            DeviceLink.bbDevice.selectApplication(index);
        }
        else {
            // Index 0 goes out as 1. A zero byte is what CancelSelectApplicationTask sends on the
            // same command. Only the low 8 bits of index + 1 are kept.
            byte[] keyIndex = new byte[] { (byte)(index + 1) };
            boolean success = link.sendCommand(new DeviceCommand((byte) 6, keyIndex));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
