/*
 * Hands a caller's PIN-entry parameters unchanged to bbDevice.startPinEntry. If the link is not
 * ready, run does nothing.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

/**
 * Only the bbDevice path supports this. Otherwise CMD_NOT_AVAILABLE is reported and nothing is
 * sent.
 */
final class StartPinEntryTask implements Runnable {
    private DeviceLink link;
    /**
     * The table is a raw Hashtable; this task neither reads nor checks its entries.
     */
    private final Hashtable parameters;

    StartPinEntryTask(DeviceLink link, Hashtable parameters) {
        this.link = link;
        this.parameters = parameters;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        } else if (DeviceLink.useBbDevice) {
            DeviceLink.bbDevice.startPinEntry(parameters);
        } else {
            link.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE);
        }
    }
}
