/*
 * Sends one numbered block of hex data to the reader natively as command 58. On the bbDevice path
 * it reports CMD_NOT_AVAILABLE and sends nothing.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class SendBlockTask implements Runnable {
    private DeviceLink link;
    private final int sequence;
    private final String data;

    SendBlockTask(DeviceLink link, int sequence, String data) {
        this.link = link;
        this.sequence = sequence;
        this.data = data;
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
            DeviceLink.keepAlive.reset();
            // A negative sequence also keeps only its low 16 bits, so -1 goes out as 0xFF 0xFF.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // No header is added. A two-byte big-endian sequence comes first, so 258 gives 0x01
            // 0x02 and only the low 16 bits count. The decoded bytes follow, as command 58.
            output.write((byte)(sequence >> 8));
            output.write((byte)sequence);
            // The local data shadows the field: this.data is the hex string and data holds its
            // decoded bytes.
            byte[] data = HexCodec.decode(this.data);
            output.write(data, 0, data.length);
            boolean success = link.sendCommand(new DeviceCommand((byte) 58, output.toByteArray()));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
