/*
 * Reports the final confirmation choice to the reader, either through bbDevice or natively as
 * command 36 with a single byte.
 */
package com.bbpos.emvswipe;

final class SendFinalConfirmResultTask implements Runnable {
    private DeviceLink link;
    private final boolean enabled;

    SendFinalConfirmResultTask(DeviceLink link, boolean enabled) {
        this.link = link;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        // A link that is not ready gets no send and no error.
        if (!link.isReady()) {
            return;
        }
        else if (DeviceLink.useBbDevice) {
            // bbDevice receives the flag as it is. The inversion applies only to the native byte.
            DeviceLink.bbDevice.sendFinalConfirmResult(enabled);
        }
        else {
            boolean success;
            // Inverted as in InitSessionTask: new byte[1] holds a single 0, which is sent when
            // enabled. Disabled sends 1.
            if (enabled) {
                success = link.sendCommand(new DeviceCommand((byte) 36, new byte[1]));
            }
            else {
                success = link.sendCommand(new DeviceCommand((byte) 36, new byte[] { 0x01 }));
            }
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
