/*
 * Forwards caller hex data to the reader as command 70 behind the version byte, or reports
 * CMD_NOT_AVAILABLE when the bbDevice path is in use.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

/**
 * Sends the caller's hex bytes after the protocol header as command 70. No length field is added,
 * so the payload ends where the decoded bytes end.
 */
final class SendCommand70Task implements Runnable {
    private DeviceLink link;
    private final String hexData;

    SendCommand70Task(DeviceLink link, String hexData) {
        this.link = link;
        this.hexData = hexData;
    }

    @Override
    public final void run() {
        // A link that is not ready returns here with no error and no send.
        if (!link.isReady()) {
            return;
        }
        else if (DeviceLink.useBbDevice) {
            // Not offered on the bbDevice path, so callers get CMD_NOT_AVAILABLE.
            link.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE);
        }
        else {
            // The local array shadows the field, so this.hexData is the hex string and hexData its
            // decoded bytes. Decoding happens before keepAlive is reset.
            byte[] hexData = HexCodec.decode(this.hexData);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(Protocol.HEADER);
            output.write(hexData, 0, hexData.length);
            DeviceLink.keepAlive.reset();
            boolean success = link.sendCommand(new DeviceCommand((byte) 70, output.toByteArray()));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
