/*
 * Powers the card on on the worker. A link that isn't ready does nothing, BBDeviceController mode
 * asks the bridge, and natively a failed send is reported as DEVICE_BUSY with no retry.
 */
package com.bbpos.emvswipe;

final class PowerOnIccTask implements Runnable {
    private DeviceLink link;

    PowerOnIccTask(DeviceLink link) {
        this.link = link;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        } else if (DeviceLink.useBbDevice) {
            DeviceLink.bbDevice.powerOnIcc();
        } else {
            DeviceLink.keepAlive.reset();
            // Sends command 38 with the header alone. The keep-alive timer is reset before the
            // send.
            boolean success = link.sendCommand(new DeviceCommand((byte) 38, new byte[]{ Protocol.HEADER }));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
