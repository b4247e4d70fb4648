/*
 * Asks for the card number on the worker. A link that isn't ready does nothing, and a failed
 * native send is reported as DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

final class GetEmvCardNumberTask implements Runnable {
    private DeviceLink link;

    GetEmvCardNumberTask(DeviceLink link) {
        this.link = link;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        }
        else if (DeviceLink.useBbDevice) {
            DeviceLink.bbDevice.getEmvCardNumber();
        }
        else {
            // The keep-alive timer restarts before the send, even if the send fails.
            DeviceLink.keepAlive.reset();
            // Sends command 42 with the header alone. The bbDevice path delegates to
            // getEmvCardNumber() instead.
            boolean success = link.sendCommand(new DeviceCommand((byte) 42, new byte[]{ Protocol.HEADER }));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
