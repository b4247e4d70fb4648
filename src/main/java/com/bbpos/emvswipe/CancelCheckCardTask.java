/*
 * Cancels a running card check through bbDevice or as a command-8 frame; the reader's answer
 * reaches the listener as onReturnCancelCheckCardResult(true).
 */
package com.bbpos.emvswipe;

final class CancelCheckCardTask implements Runnable {
    private DeviceLink link;

    CancelCheckCardTask(DeviceLink link) {
        this.link = link;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        }
        if (DeviceLink.useBbDevice) {
            DeviceLink.bbDevice.cancelCheckCard();
        } else {
            // The watchdog restarts, so the cancel gets its own wait for an answer.
            DeviceLink.keepAlive.reset();
            // This is the same command-8 header frame that StopTask sends outside a session.
            boolean success = link.sendCommand(new DeviceCommand((byte) 8, new byte[]{ Protocol.HEADER }));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
