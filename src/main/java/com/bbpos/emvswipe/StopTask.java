/*
 * Stops the reader's current operation. Inside a session it ends the active Protocol exchange
 * locally. Otherwise it sends command 8, whose only payload byte is the protocol header.
 */
package com.bbpos.emvswipe;

final class StopTask implements Runnable {
    private DeviceLink link;

    StopTask(DeviceLink link) {
        this.link = link;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        }
        // During a session nothing is sent. The response waiter is stopped before Protocol is
        // released, and only when Protocol is active.
        if (DeviceLink.inSession) {
            if (Protocol.active) {
                DeviceLink.responseWaiter.stop();
                Protocol.release();
            }
        }
        else {
            DeviceLink.keepAlive.reset();
            boolean success = link.sendCommand(new DeviceCommand((byte) 8, new byte[]{ Protocol.HEADER }));
            // A refused send is reported as DEVICE_BUSY.
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
