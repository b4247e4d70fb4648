/*
 * Passes the table from EmvSwipeController.enableInputAmount to the bridge on the worker; a link
 * that isn't ready returns with no callback at all.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

/**
 * Supported only on the bbDevice path. The native path reports CMD_NOT_AVAILABLE and sends
 * nothing.
 */
final class EnableInputAmountTask implements Runnable {
    private DeviceLink link;
    /**
     * A raw Hashtable passed through untouched; no key is read here.
     */
    private final Hashtable parameters;

    EnableInputAmountTask(DeviceLink link, Hashtable parameters) {
        this.link = link;
        this.parameters = parameters;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        }
        else if (DeviceLink.useBbDevice) {
            DeviceLink.bbDevice.enableInputAmount(parameters);
        }
        else {
            link.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE);
        }
    }
}
