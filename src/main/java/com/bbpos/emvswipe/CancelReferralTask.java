/*
 * Cancels a referral as a command-28 frame carrying the value 2. Only the stream path supports it.
 */
package com.bbpos.emvswipe;

final class CancelReferralTask implements Runnable {
    private DeviceLink link;

    CancelReferralTask(DeviceLink link) {
        this.link = link;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        }
        else if (DeviceLink.useBbDevice) {
            // No bbDevice call is made on this path; the listener gets CMD_NOT_AVAILABLE instead.
            link.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE);
        }
        else {
            // This is the third value of command 28, after the 0 and 1 sent by
            // SendReferralResultTask.
            boolean success = link.sendCommand(new DeviceCommand((byte) 28, new byte[] { 0x02 }));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
