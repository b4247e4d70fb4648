/*
 * Sends command 56 with only the protocol version byte as payload. Protocol.encode would frame it
 * as 02 38 00 01 01 38, since 0x38 ^ 0x00 ^ 0x01 ^ 0x01 is 0x38.
 */
package com.bbpos.emvswipe;

final class SendCommand56Task implements Runnable {
    private DeviceLink link;

    SendCommand56Task(DeviceLink link) {
        this.link = link;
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
            // Sends command 56 with the header alone. It is not available on the bbDevice path.
            boolean success = link.sendCommand(new DeviceCommand((byte) 56, new byte[]{ Protocol.HEADER }));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
