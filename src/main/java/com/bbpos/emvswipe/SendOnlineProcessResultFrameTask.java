/*
 * Sends the next queued pendingHexData entry to the reader as command 118, behind the same
 * seven-byte prefix that SendOnlineProcessResultTask writes.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

/**
 * Sends the next pendingHexData entry. The index advances before the send, so a failed send skips
 * that entry instead of resending it.
 */
final class SendOnlineProcessResultFrameTask implements Runnable {
    private DeviceLink link;

    SendOnlineProcessResultFrameTask(DeviceLink link) {
        this.link = link;
    }

    @Override
    public final void run() {
        // There is no bbDevice branch, so a ready link always gets the native frame.
        if (!link.isReady()) {
            return;
        }
        DeviceLink.keepAlive.reset();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // With pendingHexIndex at 2, entry 2 is decoded and the index is left at 3.
        byte[] hexData = HexCodec.decode(DeviceLink.pendingHexData[DeviceLink.pendingHexIndex++]);
        output.write(Protocol.HEADER);
        output.write(0x1b);
        output.write(0xff);
        output.write(0);
        output.write(0);
        // The length is written as in SendHexPayloadTask: high byte first, then low byte.
        output.write(0x00ff & (hexData.length >> 8));
        output.write(0x00ff & hexData.length);
        output.write(hexData, 0, hexData.length);
        // A 10-byte entry gives a 17-byte payload with length bytes 0x00 0x0A.
        boolean success = link.sendCommand(new DeviceCommand((byte) 118, output.toByteArray()));
        if (!success) {
            link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
        }
    }
}
