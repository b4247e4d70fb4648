/*
 * Forwards one hex APDU to the reader. bbDevice gets the string and the length unchanged in a
 * parameter table. The native path sends command 120 with a two-byte length and the decoded bytes.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class SendApduTask implements Runnable {
    private DeviceLink link;
    private final String apdu;
    private final int apduLength;

    SendApduTask(DeviceLink link, String apdu, int apduLength) {
        this.link = link;
        this.apdu = apdu;
        this.apduLength = apduLength;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        }
        else if (DeviceLink.useBbDevice) {
            // Hashtable refuses null values, so a null apdu throws NullPointerException here
            // instead of reaching bbDevice.
            Hashtable<String, Object> parameters = new Hashtable<String, Object>();
            parameters.put("apdu", apdu);
            parameters.put("apduLength", apduLength);
            DeviceLink.bbDevice.sendApdu(parameters);
        }
        else {
            // extendedApdu is cleared before the send. SendExtendedApduTask sets it for the same
            // command 120.
            DeviceLink.extendedApdu = false;
            DeviceLink.keepAlive.reset();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // No protocol header is added. apduLength is written as given, as two big-endian bytes
            // (261 gives 0x01 0x05), and is not checked against the decoded APDU.
            output.write((byte)(apduLength >> 8));
            output.write((byte)apduLength);
            byte[] apdu = HexCodec.decode(this.apdu);
            output.write(apdu, 0, apdu.length);
            // The payload is the two length bytes plus the decoded APDU, so a 5-byte APDU makes a
            // 7-byte payload.
            boolean success = link.sendCommand(new DeviceCommand((byte) 120, output.toByteArray()));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
