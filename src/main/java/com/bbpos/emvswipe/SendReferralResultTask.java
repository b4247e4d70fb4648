/*
 * Sends a referral decision to the reader as command 28 with one result byte, or reports
 * CMD_NOT_AVAILABLE on the bbDevice path.
 */
package com.bbpos.emvswipe;

final class SendReferralResultTask implements Runnable {
    private DeviceLink link;
    private final EmvSwipeController.ReferralResult referralResult;

    SendReferralResultTask(DeviceLink link, EmvSwipeController.ReferralResult referralResult) {
        this.link = link;
        this.referralResult = referralResult;
    }

    @Override
    public final void run() {
        // A link that is not ready returns with no send and no error.
        if (!link.isReady()) {
            return;
        }
        else if (DeviceLink.useBbDevice) {
            link.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE);
        }
        else {
            // APPROVED sends 0 and DECLINED sends 1. Any other value, null included, keeps the
            // initial 0. CancelReferralTask sends 2 on the same command.
            int referralResult = 0;
            if (this.referralResult == EmvSwipeController.ReferralResult.APPROVED) {
                referralResult = 0;
            }
            else if (this.referralResult == EmvSwipeController.ReferralResult.DECLINED) {
                referralResult = 1;
            }
            // Protocol.encode would frame DECLINED as 02 1C 00 01 01 1C, since 0x1C ^ 0x00 ^ 0x01
            // ^ 0x01 is 0x1C.
            boolean success = link.sendCommand(new DeviceCommand((byte) 28, new byte[]{ (byte)referralResult }));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
