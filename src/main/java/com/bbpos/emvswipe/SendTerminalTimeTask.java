/*
 * Passes the terminal time to the reader, either as text through bbDevice or as caller bytes in
 * native command 0x80, and reports DEVICE_BUSY when the native send fails.
 */
package com.bbpos.emvswipe;

final class SendTerminalTimeTask implements Runnable {
    private DeviceLink link;
    private final String text;
    private final byte[] data;

    SendTerminalTimeTask(DeviceLink link, String text, byte[] data) {
        this.link = link;
        this.text = text;
        this.data = data;
    }

    @Override
    public final void run() {
        // A link that is not ready returns with no error, and both arguments are ignored.
        if (!link.isReady()) {
            return;
        } else if (DeviceLink.useBbDevice) {
            // Each path uses only its own argument. bbDevice gets text, and the native command
            // 0x80, which is (byte) -128, gets data unchanged.
            DeviceLink.bbDevice.sendTerminalTime(text);
        } else {
            boolean success = link.sendCommand(new DeviceCommand((byte) -128, data));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
