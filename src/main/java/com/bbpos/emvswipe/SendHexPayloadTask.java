/*
 * Sends one stored hex entry to the reader as command 118 behind a seven-byte prefix, or hands
 * DeviceLink.hexPayload to bbDevice.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

/**
 * Sends the entry at hexIndex in a command-118 frame. hexIndex is not advanced here, so repeated
 * runs resend the same entry.
 */
final class SendHexPayloadTask implements Runnable {
    private DeviceLink link;

    SendHexPayloadTask(DeviceLink link) {
        this.link = link;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        }
        else if (DeviceLink.useBbDevice) {
            // bbDevice takes hexPayload, not the hexValues entry that the native branch reads.
            DeviceLink.bbDevice.sendHexPayload(DeviceLink.hexPayload);
        }
        else {
            DeviceLink.keepAlive.reset();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // hexIndex must lie within hexValues, or the array access throws before anything is
            // written to the output.
            byte[] hexData = HexCodec.decode(DeviceLink.hexValues[DeviceLink.hexIndex]);
            output.write(Protocol.HEADER);
            // The second prefix byte, 0x21, is the only one that differs from the prefix the
            // online-process-result tasks write for the same command 118.
            output.write(0x21);
            output.write(0xff);
            output.write(0);
            output.write(0);
            // The length goes out as two big-endian bytes. For example, 300 bytes gives 0x01 0x2C,
            // and only the low 16 bits are kept.
            output.write(0x00ff & (hexData.length >> 8));
            output.write(0x00ff & hexData.length);
            output.write(hexData, 0, hexData.length);
            boolean success = link.sendCommand(new DeviceCommand((byte) 118, output.toByteArray()));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
