/*
 * Starts an EMV transaction and accepts only START or START_WITH_FORCE_ONLINE; any other option
 * reports INPUT_INVALID. bbDevice gets a parameter table with the converted option, the stored
 * transaction fields when a type is set, and insert mode, after which those fields are cleared.
 * The native path sends START_EMV with the header and one option byte, and leaves the stored
 * fields as they were.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class StartEmvTask implements Runnable {
    private DeviceLink link;
    private final EmvSwipeController.EmvOption emvOption;

    StartEmvTask(DeviceLink link, EmvSwipeController.EmvOption emvOption) {
        this.link = link;
        this.emvOption = emvOption;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        } else if (DeviceLink.useBbDevice) {
            Hashtable<String, Object> parameters = new Hashtable<String, Object>();

            // A null emvOption throws NullPointerException at this switch, before any error is
            // reported.
            switch (emvOption) {
                case START:
                    parameters.put("emvOption", com.bbpos.bbdevice.EmvSwipeBridge.EmvOption.START);
                    break;
                case START_WITH_FORCE_ONLINE:
                    parameters.put("emvOption", com.bbpos.bbdevice.EmvSwipeBridge.EmvOption.START_WITH_FORCE_ONLINE);
                    break;
                default:
                    link.notifyError(EmvSwipeController.Error.INPUT_INVALID);
                    return;
            }

            // Transaction fields are added only when a type has been set. A type that cannot be
            // converted reports INPUT_INVALID, and nothing is sent.
            if (DeviceLink.transactionType != null) {
                com.bbpos.bbdevice.EmvSwipeBridge.TransactionType transactionType = EnumConverter.convert(DeviceLink.transactionType);
                if (transactionType == null) {
                    link.notifyError(EmvSwipeController.Error.INPUT_INVALID);
                    return;
                }
                parameters.put("transactionType", transactionType);
                // Hashtable refuses null values, so a null stored currency code or amount would
                // throw NullPointerException here.
                parameters.put("currencyCode", DeviceLink.currencyCode);
                parameters.put("amount", DeviceLink.amount);
                parameters.put("cashbackAmount", DeviceLink.cashbackAmount);
            }
            // The check-card mode is always INSERT on this path.
            parameters.put("checkCardMode", com.bbpos.bbdevice.EmvSwipeBridge.CheckCardMode.INSERT);
            DeviceLink.bbDevice.startEmv(parameters);
            // Clearing comes after startEmv, so the early INPUT_INVALID returns above leave the
            // fields set.
            DeviceLink.clearTransactionFields();
        } else {
            // keepAlive is reset before the option check, so an invalid option still resets it.
            DeviceLink.keepAlive.reset();
            boolean success;
            if (emvOption == EmvSwipeController.EmvOption.START) {
                // START_EMV is 0x86. The option byte is 0x00 for START and 0x01 for forced
                // online. Any other option reports INPUT_INVALID and sends nothing.
                success = link.sendCommand(new DeviceCommand(DeviceLink.START_EMV, new byte[]{Protocol.HEADER, 0x00}));
            } else if (emvOption == EmvSwipeController.EmvOption.START_WITH_FORCE_ONLINE) {
                // The two native payloads are 01 00 for START and 01 01 for forced online.
                success = link.sendCommand(new DeviceCommand(DeviceLink.START_EMV, new byte[]{Protocol.HEADER, 0x01}));
            } else {
                link.notifyError(EmvSwipeController.Error.INPUT_INVALID);
                return;
            }
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
