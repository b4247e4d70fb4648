/*
 * Starts an EMV transaction on the reader with a terminal time, by one of two routes chosen by the
 * static DeviceLink.useBbDevice flag. On the bbDevice route the option, time and any pending
 * transaction fields go into a parameter table for bbDevice.startEmv. Otherwise a byte frame is
 * built and sent through link.sendCommand. The transaction fields are held statically on
 * DeviceLink: the bbDevice route clears them after startEmv, and the frame route clears them only
 * when it writes them. Problems are reported through link.notifyError rather than thrown.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Captures only its inputs at construction. Every other value it uses (the route flag, the
 * transaction fields, tlvData) is static on DeviceLink and read when run executes.
 */
final class StartEmvWithTimeTask implements Runnable {
    private DeviceLink link;
    private final EmvSwipeController.EmvOption emvOption;
    private final String terminalTime;
    /**
     * The raw-byte form of the terminal time, read only by the frame route; terminalTime is the
     * string form used by the bbDevice route.
     */
    private final byte[] terminalTimeData;

    StartEmvWithTimeTask(DeviceLink link, EmvSwipeController.EmvOption emvOption, String terminalTime, byte[] terminalTimeData) {
        this.link = link;
        this.emvOption = emvOption;
        this.terminalTime = terminalTime;
        this.terminalTimeData = terminalTimeData;
    }

    @Override
    public final void run() {
        // A link that is not ready makes the task a silent no-op, with no error reported.
        if (!link.isReady()) {
            return;
        } else if (DeviceLink.useBbDevice) {
            Hashtable<String, Object> parameters = new Hashtable<String, Object>();

            // Only START and START_WITH_FORCE_ONLINE map to bridge options. Any other option
            // reports INPUT_INVALID and returns before anything is sent or cleared.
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

            // terminalTime is added unconditionally. Because Hashtable rejects null values, it
            // must be set on this path.
            parameters.put("terminalTime", terminalTime);
            // The currency and amount fields are only included along with a transaction type.
            // Without one, the device gets only the option, the time and the check mode.
            if (DeviceLink.transactionType != null) {
                com.bbpos.bbdevice.EmvSwipeBridge.TransactionType transactionType = EnumConverter.convert(DeviceLink.transactionType);
                // A type that does not convert aborts with INPUT_INVALID and leaves the
                // transaction fields set.
                if (transactionType == null) {
                    link.notifyError(EmvSwipeController.Error.INPUT_INVALID);
                    return;
                }
                parameters.put("transactionType", transactionType);
                parameters.put("currencyCode", DeviceLink.currencyCode);
                parameters.put("amount", DeviceLink.amount);
                parameters.put("cashbackAmount", DeviceLink.cashbackAmount);
            }
            // Card checking is fixed to insert on this route.
            parameters.put("checkCardMode", com.bbpos.bbdevice.EmvSwipeBridge.CheckCardMode.INSERT);
            DeviceLink.bbDevice.startEmv(parameters);
            // The fields are cleared after startEmv returns, so a later start does not pick them
            // up again.
            DeviceLink.clearTransactionFields();
        } else {
            DeviceLink.keepAlive.reset();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(Protocol.HEADER);
            // Any option other than START, null included, is sent as 0x01.
            if (emvOption == EmvSwipeController.EmvOption.START) {
                output.write(0x00);
            } else {
                output.write(0x01);
            }

            boolean success;
            // The frame layout depends on whether tlvData contains the bytes decoded from this
            // constant.
            if (DeviceLink.findTlv(DeviceLink.tlvData, HexCodec.decode("070963")) >= 0) {
                // The layout is: header, option, terminal time, then 0x01 plus the transaction
                // data, or 0x00 when no type is set. It is sent as command 0x87,
                // START_EMV_WITH_DATA.
                output.write(terminalTimeData, 0, terminalTimeData.length);
                if (DeviceLink.transactionType != null) {
                    output.write(0x01);
                    byte[] transactionData = DeviceLink.getTransactionData();
                    output.write(transactionData, 0, transactionData.length);
                    // These fields are cleared as soon as they are written, before the send, so
                    // they stay cleared even if the send fails.
                    DeviceLink.clearTransactionFields();
                }
                else {
                    output.write(0x00);
                }
                success = link.sendCommand(new DeviceCommand(DeviceLink.START_EMV_WITH_DATA, output.toByteArray()));
            } else {
                // Otherwise this sends a short 0x86 frame with only the header and option. The
                // terminal time is handed to addTerminalTime after the send.
                success = link.sendCommand(new DeviceCommand(DeviceLink.START_EMV, output.toByteArray()));
                // addTerminalTime runs whether or not the send succeeded.
                DeviceLink.addTerminalTime(terminalTimeData);
            }
            // A refused send is reported as DEVICE_BUSY and is not retried.
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
