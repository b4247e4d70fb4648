/*
 * Passes the flag from EmvSwipeController.initSession to the bridge, or natively sends it inverted
 * as command 68, with DEVICE_BUSY reported on a failed send.
 */
package com.bbpos.emvswipe;

final class InitSessionTask implements Runnable {
    private DeviceLink link;
    private final boolean enabled;

    InitSessionTask(DeviceLink link, boolean enabled) {
        this.link = link;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        }
        else if (DeviceLink.useBbDevice) {
            DeviceLink.bbDevice.initSession(enabled);
        }
        else {
            // The value is inverted: enabled sends 0 and disabled sends 1.
            int value = enabled ? 0 : 1;
            // Unlike the other native tasks here, the payload is the value byte alone, with no
            // header, and the keep-alive timer isn't reset.
            boolean success = link.sendCommand(new DeviceCommand((byte) 68, new byte[] { (byte) value }));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
