/*
 * Powers the card off on the worker, through the bridge or as a native command. A link that isn't
 * ready does nothing, and a failed send is reported as DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

final class PowerOffIccTask implements Runnable {
    private DeviceLink link;

    PowerOffIccTask(DeviceLink link) {
        this.link = link;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        } else if (DeviceLink.useBbDevice) {
            DeviceLink.bbDevice.powerOffIcc();
        } else {
            DeviceLink.keepAlive.reset();
            // Sends command 40 with the header alone. Otherwise it matches PowerOnIccTask.
            boolean success = link.sendCommand(new DeviceCommand((byte) 40, new byte[]{ Protocol.HEADER }));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
