/*
 * Sends the stored transaction fields to the reader as command 4 and then clears them. There is no
 * bbDevice branch, so a ready link always gets the native frame.
 */
package com.bbpos.emvswipe;

final class SendAmountTask implements Runnable {
    private DeviceLink link;

    SendAmountTask(DeviceLink link) {
        this.link = link;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        }
        // The transaction fields are read here before they are cleared below, so they go out once.
        // They are cleared even when the send fails, which is reported as DEVICE_BUSY.
        byte[] transactionData = DeviceLink.getTransactionData();
        if (!link.sendCommand(new DeviceCommand((byte) 4, transactionData))) {
            link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
        }

        DeviceLink.clearTransactionFields();
    }
}
