/*
 * Runs EmvSwipeController.encryptData on the worker by handing its table, unread, to the bridge; a
 * link that isn't ready returns silently, with no error.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

/**
 * bbDevice-only, like StartPinEntryTask. The native path reports CMD_NOT_AVAILABLE.
 */
final class EncryptDataTask implements Runnable {
    private DeviceLink link;
    private final Hashtable parameters;

    EncryptDataTask(DeviceLink link, Hashtable parameters) {
        this.link = link;
        this.parameters = parameters;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        } else if (DeviceLink.useBbDevice) {
            DeviceLink.bbDevice.encryptData(parameters);
        } else {
            link.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE);
        }
    }
}
