/*
 * Differs from SendCommand70Task only in its command code, 72. A ready native link sends the
 * version byte followed by the decoded caller data.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

/**
 * Builds the same frame as SendCommand70Task but as command 72: the header, then the decoded caller
 * bytes, with no length field.
 */
final class SendCommand72Task implements Runnable {
    private DeviceLink link;
    private final String hexData;

    SendCommand72Task(DeviceLink link, String hexData) {
        this.link = link;
        this.hexData = hexData;
    }

    @Override
    public final void run() {
        // When the link is not ready, nothing is sent and no error is raised.
        if (!link.isReady()) {
            return;
        }
        else if (DeviceLink.useBbDevice) {
            // Not offered through bbDevice, so callers get CMD_NOT_AVAILABLE rather than silence.
            link.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE);
        }
        else {
            byte[] hexData = HexCodec.decode(this.hexData);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(Protocol.HEADER);
            output.write(hexData, 0, hexData.length);
            DeviceLink.keepAlive.reset();
            // With n decoded bytes the payload holds n + 1, the extra byte being the header, so
            // two decoded bytes give a three-byte payload.
            boolean success = link.sendCommand(new DeviceCommand((byte) 72, output.toByteArray()));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
