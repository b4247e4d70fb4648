/*
 * Passes entered PIN digits to the reader. bbDevice gets the string unchanged, and the native path
 * sends one byte per digit as command 10.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class SendPinEntryResultTask implements Runnable {
    private DeviceLink link;
    private final String digits;

    SendPinEntryResultTask(DeviceLink link, String digits) {
        this.link = link;
        this.digits = digits;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        }
        else if (DeviceLink.useBbDevice) {
            DeviceLink.bbDevice.sendPinEntryResult(digits);
        }
        else {
            // No header or length byte is added, so the payload is exactly as long as digits. A
            // null string throws at digits.length().
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Each character becomes one byte holding its digit value, so "407" goes out as 0x04
            // 0x00 0x07. A non-digit character throws NumberFormatException.
            for (int i = 0; i < digits.length(); ++i) {
                output.write(Integer.parseInt(digits.substring(i, i + 1)));
            }
            // An empty string sends an empty payload.
            boolean success = link.sendCommand(new DeviceCommand((byte) 10, output.toByteArray()));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
