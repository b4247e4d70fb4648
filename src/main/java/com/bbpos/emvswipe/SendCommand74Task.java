/*
 * Sends caller bytes to the reader as command 74 when no session is open. Inside a session it only
 * ends an exchange that is in progress.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class SendCommand74Task implements Runnable {
    private DeviceLink link;
    private final byte[] data;

    SendCommand74Task(DeviceLink link, byte[] data) {
        this.link = link;
        this.data = data;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        }
        // As in StopTask, an active session is only released, and nothing is sent.
        if (DeviceLink.inSession) {
            // In a session with no active exchange, the task does nothing and reports nothing.
            if (Protocol.active) {
                DeviceLink.responseWaiter.stop();
                Protocol.release();
            }
        }
        else {
            DeviceLink.keepAlive.reset();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Sends the header, then the caller bytes unchanged and without a length field, as
            // command 74.
            output.write(Protocol.HEADER);
            // The bytes are written as given, so a null array throws NullPointerException at
            // data.length.
            output.write(data, 0, data.length);
            boolean success = link.sendCommand(new DeviceCommand((byte) 74, output.toByteArray()));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
