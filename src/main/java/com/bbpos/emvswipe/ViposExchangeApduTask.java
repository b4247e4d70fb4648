/*
 * Forwards a hex APDU string to the reader. On the bbDevice route it goes to viposExchangeApdu
 * unchanged; on the frame route it is decoded to bytes and sent as command 18.
 */
package com.bbpos.emvswipe;

final class ViposExchangeApduTask implements Runnable {
    private DeviceLink link;
    private final String data;

    ViposExchangeApduTask(DeviceLink link, String data) {
        this.link = link;
        this.data = data;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        } else if (DeviceLink.useBbDevice) {
            DeviceLink.bbDevice.viposExchangeApdu(data);
        } else {
            boolean success;
            // A null string sends command 18 with a null payload rather than an empty array.
            // Otherwise the decoded bytes go out with no header.
            if (data != null) {
                success = link.sendCommand(new DeviceCommand((byte) 18, HexCodec.decode(data)));
            } else {
                success = link.sendCommand(new DeviceCommand((byte) 18, null));
            }
            // Only a refused send is reported, as DEVICE_BUSY; the task does not wait for a reply.
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
