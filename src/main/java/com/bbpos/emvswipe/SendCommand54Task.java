/*
 * Passes caller hex data to the reader natively as command 54, behind the protocol version byte.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class SendCommand54Task implements Runnable {
    private DeviceLink link;
    private final String data;

    SendCommand54Task(DeviceLink link, String data) {
        this.link = link;
        this.data = data;
    }

    @Override
    public final void run() {
        // A link that is not ready ends the task with no error, while the bbDevice branch below
        // does report one.
        if (!link.isReady()) {
            return;
        }
        else if (DeviceLink.useBbDevice) {
            link.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE);
        }
        else {
            DeviceLink.keepAlive.reset();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(Protocol.HEADER);
            // Sends the header, then the decoded bytes with no length field, as command 54. The
            // bbDevice path cannot send this and reports CMD_NOT_AVAILABLE.
            byte[] authenticationData = HexCodec.decode(this.data);
            // The payload is one byte longer than the decoded data, so three decoded bytes make a
            // four-byte payload and a nine-byte frame.
            output.write(authenticationData, 0, authenticationData.length);
            boolean success = link.sendCommand(new DeviceCommand((byte) 54, output.toByteArray()));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
