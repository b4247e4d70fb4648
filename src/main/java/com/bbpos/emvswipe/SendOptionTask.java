/*
 * Sends a single flag byte to the reader as command 12 on the native path, and reports DEVICE_BUSY
 * when that send fails.
 */
package com.bbpos.emvswipe;

/**
 * On the bbDevice path this does nothing and reports no error.
 */
final class SendOptionTask implements Runnable {
    private DeviceLink link;
    private final boolean enabled;

    SendOptionTask(DeviceLink link, boolean enabled) {
        this.link = link;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        } else if (DeviceLink.useBbDevice) {
        } else {
            // The value is inverted: enabled sends 0 and disabled sends 1.
            int value = enabled ? 0 : 1;
            // Protocol.encode would frame the enabled case as 02 0C 00 01 00 0D.
            boolean success = link.sendCommand(new DeviceCommand((byte) 12, new byte[]{(byte) value}));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
