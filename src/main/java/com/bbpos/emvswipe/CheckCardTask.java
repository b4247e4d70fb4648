/*
 * Starts a plain card check, either through bbDevice's checkCard or as a command-122 frame holding
 * only the header.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

/**
 * Starts a card check with no extra fields. The native frame is the header alone, whereas
 * CheckCardWithDataTask adds a sequence, an order ID and a random number.
 */
final class CheckCardTask implements Runnable {
    private DeviceLink link;

    CheckCardTask(DeviceLink link) {
        this.link = link;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        }
        if (DeviceLink.useBbDevice) {
            Hashtable<String, Object> parameters = new Hashtable<String, Object>();
            // The bbDevice path always asks for swipe or insert; no other mode can be chosen here.
            parameters.put("checkCardMode", com.bbpos.bbdevice.EmvSwipeBridge.CheckCardMode.SWIPE_OR_INSERT);
            DeviceLink.bbDevice.checkCard(parameters);
        } else {
            // Restarts the reader watchdog before the frame goes out, so a reader that stays
            // silent ends the exchange with TIMEOUT.
            DeviceLink.keepAlive.reset();
            boolean success = link.sendCommand(new DeviceCommand((byte) 122, new byte[]{Protocol.HEADER}));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
