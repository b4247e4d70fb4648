/*
 * Sends a hex APDU as command 120 with a zero length field and marks DeviceLink.extendedApdu, or
 * reports CMD_NOT_AVAILABLE on the bbDevice path.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class SendExtendedApduTask implements Runnable {
    private DeviceLink link;
    private final String apdu;

    SendExtendedApduTask(DeviceLink link, String apdu) {
        this.link = link;
        this.apdu = apdu;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        }
        else if (DeviceLink.useBbDevice) {
            link.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE);
        }
        else {
            // The flag is set before the send and stays set if the send fails. SendApduTask clears
            // it again.
            DeviceLink.extendedApdu = true;
            DeviceLink.keepAlive.reset();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Both length bytes are zero and extendedApdu was set to true just before. This is
            // what separates the frame from SendApduTask on command 120. Not offered on the
            // bbDevice path.
            output.write(0);
            output.write(0);
            byte[] apdu = HexCodec.decode(this.apdu);
            output.write(apdu, 0, apdu.length);
            // The payload is two zero bytes and then the decoded APDU, so a 5-byte APDU gives a
            // 7-byte payload.
            boolean success = link.sendCommand(new DeviceCommand((byte) 120, output.toByteArray()));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
