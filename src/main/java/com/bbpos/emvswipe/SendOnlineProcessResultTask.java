/*
 * Sends the caller's hex data to the reader. bbDevice gets the string unchanged. The native path
 * wraps the decoded bytes in a command-118 frame and then drops the queued pendingHexData.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class SendOnlineProcessResultTask implements Runnable {
    private DeviceLink link;
    private final String data;

    SendOnlineProcessResultTask(DeviceLink link, String data) {
        this.link = link;
        this.data = data;
    }

    @Override
    public final void run() {
        // A link that is not ready returns with no error, and pendingHexData is kept.
        if (!link.isReady()) {
            return;
        }
        else if (DeviceLink.useBbDevice) {
            // On this path pendingHexData is left untouched.
            DeviceLink.bbDevice.sendOnlineProcessResult(data);
        }
        else {
            DeviceLink.keepAlive.reset();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] hexData = HexCodec.decode(data);
            // Seven prefix bytes come before the data, so a 20-byte decode gives a 27-byte payload
            // with length bytes 0x00 0x14.
            output.write(Protocol.HEADER);
            // Builds the same 0x1b frame as SendOnlineProcessResultFrameTask, but from the
            // argument. The length is two big-endian bytes, so only the low 16 bits are kept.
            output.write(0x1b);
            output.write(0xff);
            output.write(0);
            output.write(0);
            output.write(0x00ff & (hexData.length >> 8));
            output.write(0x00ff & hexData.length);
            output.write(hexData, 0, hexData.length);
            boolean success = link.sendCommand(new DeviceCommand((byte) 118, output.toByteArray()));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
            else {
                // pendingHexData is dropped only after a successful send. A busy device leaves it
                // in place.
                DeviceLink.pendingHexData = null;
            }
        }
    }
}
