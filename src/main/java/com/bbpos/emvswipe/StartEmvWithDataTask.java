/*
 * Starts an EMV transaction from a full set of caller values, which the constructor stores and run
 * reads once. The bbDevice path builds a table from whichever values are non-null, adds the stored
 * transaction fields, and then clears them. The native path resets keepAlive, writes the header
 * and an option byte, and probes tlvData for "070963", "070B61" and "070B63" in that order; the
 * first test that holds picks the layout. A null terminalTimeData picks the shorter variant of
 * each layout, and only variants that write transaction data clear the stored fields.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Starts an EMV transaction. The bbDevice path takes a parameter table. The native path picks one
 * of several frame layouts, according to which constants' decoded bytes appear in tlvData.
 */
final class StartEmvWithDataTask implements Runnable {
    private DeviceLink link;
    private final EmvSwipeController.EmvOption emvOption;
    /**
     * Converted through EnumConverter and used only on the bbDevice path, where a failed
     * conversion just leaves the entry out.
     */
    private final EmvSwipeController.CheckCardMode checkCardMode;
    /**
     * The string form of the time, used only for bbDevice. Native frames use terminalTimeData
     * instead.
     */
    private final String terminalTime;
    /**
     * These six timeout strings are passed to bbDevice unchanged, under keys that match their
     * field names.
     */
    private final String checkCardTimeout;
    private final String setAmountTimeout;
    private final String selectApplicationTimeout;
    private final String finalConfirmTimeout;
    private final String onlineProcessTimeout;
    private final String pinEntryTimeout;
    /**
     * A hex string. bbDevice receives it unchanged. Native frames decode it and prefix a one-byte
     * length, and only in the "070B63" layouts.
     */
    private final String orderId;
    /**
     * Handled exactly like orderId.
     */
    private final String randomNumber;
    /**
     * Passed to bbDevice as whatever object the caller gave.
     */
    private final Object enableDisplayText;
    /**
     * Native time bytes written as given. Null selects the shorter variant of each layout.
     */
    private final byte[] terminalTimeData;
    /**
     * Five 16-bit values, ten bytes in all, written big-endian only in the "070B61" layout with a
     * time and in both "070B63" variants.
     */
    private final int limit1;
    private final int limit2;
    private final int limit3;
    private final int limit4;
    private final int limit5;

    StartEmvWithDataTask(DeviceLink link, EmvSwipeController.EmvOption emvOption, EmvSwipeController.CheckCardMode checkCardMode, String terminalTime, String checkCardTimeout,
                  String setAmountTimeout, String selectApplicationTimeout, String finalConfirmTimeout,
                  String onlineProcessTimeout, String pinEntryTimeout, String orderId,
                  String randomNumber, Object enableDisplayText, byte[] terminalTimeData, int limit1, int limit2, int limit3, int limit4, int limit5) {
        this.link = link;
        this.emvOption = emvOption;
        this.checkCardMode = checkCardMode;
        this.terminalTime = terminalTime;
        this.checkCardTimeout = checkCardTimeout;
        this.setAmountTimeout = setAmountTimeout;
        this.selectApplicationTimeout = selectApplicationTimeout;
        this.finalConfirmTimeout = finalConfirmTimeout;
        this.onlineProcessTimeout = onlineProcessTimeout;
        this.pinEntryTimeout = pinEntryTimeout;
        this.orderId = orderId;
        this.randomNumber = randomNumber;
        this.enableDisplayText = enableDisplayText;

        this.terminalTimeData = terminalTimeData;
        this.limit1 = limit1;
        this.limit2 = limit2;
        this.limit3 = limit3;
        this.limit4 = limit4;
        this.limit5 = limit5;
    }

    @Override
    public final void run() {
        // A link that is not ready returns with no error. Nothing is sent and the stored fields
        // stay.
        if (!link.isReady()) {
            return;
        } else if (DeviceLink.useBbDevice) {
            // Hashtable rejects null values, so every optional entry, including the converted
            // enums, is added only when non-null.
            Hashtable<String, Object> parameters = new Hashtable<String, Object>();

            // The local shadows the field. A null conversion drops the key silently, whereas an
            // unconvertible transactionType below reports INPUT_INVALID.
            com.bbpos.bbdevice.EmvSwipeBridge.EmvOption emvOption = EnumConverter.convert(this.emvOption);
            if (emvOption != null) {
                parameters.put("emvOption", emvOption);
            }

            com.bbpos.bbdevice.EmvSwipeBridge.CheckCardMode checkCardMode = EnumConverter.convert(this.checkCardMode);
            // checkCardMode is optional here, unlike StartEmvTask, which always sends INSERT.
            if (checkCardMode != null) {
                parameters.put("checkCardMode", checkCardMode);
            }

            // Each optional string goes in under the key named for its field; only orderId
            // differs, becoming "orderID".
            if (terminalTime != null) {
                parameters.put("terminalTime", terminalTime);
            }
            if (checkCardTimeout != null) {
                parameters.put("checkCardTimeout", checkCardTimeout);
            }
            if (setAmountTimeout != null) {
                parameters.put("setAmountTimeout", setAmountTimeout);
            }
            if (selectApplicationTimeout != null) {
                parameters.put("selectApplicationTimeout", selectApplicationTimeout);
            }
            if (finalConfirmTimeout != null) {
                parameters.put("finalConfirmTimeout", finalConfirmTimeout);
            }
            if (onlineProcessTimeout != null) {
                parameters.put("onlineProcessTimeout", onlineProcessTimeout);
            }
            if (pinEntryTimeout != null) {
                parameters.put("pinEntryTimeout", pinEntryTimeout);
            }
            if (orderId != null) {
                parameters.put("orderID", orderId);
            }
            if (randomNumber != null) {
                parameters.put("randomNumber", randomNumber);
            }
            if (enableDisplayText != null) {
                parameters.put("enableDisplayText", enableDisplayText);
            }

            // A type that cannot be converted reports INPUT_INVALID and sends nothing. The stored
            // transaction fields are left as they were.
            if (DeviceLink.transactionType != null) {
                com.bbpos.bbdevice.EmvSwipeBridge.TransactionType transactionType = EnumConverter.convert(DeviceLink.transactionType);
                if (transactionType == null) {
                    link.notifyError(EmvSwipeController.Error.INPUT_INVALID);
                    return;
                }
                parameters.put("transactionType", transactionType);
                // The stored currency code and amounts are added as they are, so a null among them
                // makes Hashtable.put throw NullPointerException.
                parameters.put("currencyCode", DeviceLink.currencyCode);
                parameters.put("amount", DeviceLink.amount);
                parameters.put("cashbackAmount", DeviceLink.cashbackAmount);
            }
            // The stored fields are cleared only after startEmv is called, so the INPUT_INVALID
            // return above keeps them.
            DeviceLink.bbDevice.startEmv(parameters);
            DeviceLink.clearTransactionFields();
        } else {
            // Only emvOption, terminalTimeData, the limits, orderId and randomNumber reach the
            // native frame. checkCardMode, the timeouts and enableDisplayText do not.
            DeviceLink.keepAlive.reset();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Every native layout starts with these two bytes, the header and then the option, in
            // one shared stream.
            output.write(Protocol.HEADER);

            // Each layout branch assigns success, and the last else returns first, so the check at
            // the end always has a value.
            boolean success;
            // Any option other than START, null included, is sent as 0x01.
            if (emvOption == EmvSwipeController.EmvOption.START) {
                output.write(0x00);
            } else {
                // 0x01 is also the byte StartEmvTask sends for START_WITH_FORCE_ONLINE, but there
                // other options are rejected.
                output.write(0x01);
            }

            // First layout: header and option only, as command 0x86. Here the terminal time goes
            // to addTerminalTime before the send, unlike StartEmvWithTimeTask.
            if (DeviceLink.findTlv(DeviceLink.tlvData, HexCodec.decode("070963")) < 0) {
                // The time reaches addTerminalTime, null or not, even though this frame never
                // carries it.
                DeviceLink.addTerminalTime(terminalTimeData);
                // The payload is just 01 00 for START.
                success = link.sendCommand(new DeviceCommand(DeviceLink.START_EMV, output.toByteArray()));
            }
            else if (DeviceLink.findTlv(DeviceLink.tlvData, HexCodec.decode("070963")) >= 0
                    && DeviceLink.findTlv(DeviceLink.tlvData, HexCodec.decode("070B61")) < 0) {
                // Without a terminal time, this falls back to the short 0x86 frame, and
                // addTerminalTime is not called.
                if (terminalTimeData == null) {
                    // Same two-byte payload as the first layout.
                    success = link.sendCommand(new DeviceCommand(DeviceLink.START_EMV, output.toByteArray()));
                }
                else {
                    // With a terminal time, the frame is: header, option, time, then 0x01 plus the
                    // transaction data, or 0x00. It is sent as command 0x87, START_EMV_WITH_DATA.
                    output.write(terminalTimeData, 0, terminalTimeData.length);
                    // The flag byte tells whether transaction data follows. With a 7-byte time and
                    // no type set, the payload is 1 + 1 + 7 + 1 = 10 bytes.
                    if (DeviceLink.transactionType != null) {
                        output.write(0x01);
                        // The transaction bytes follow the 0x01 with no length of their own.
                        byte[] transactionData = DeviceLink.getTransactionData();
                        output.write(transactionData, 0, transactionData.length);
                        // These fields are cleared once written, before the send, so a failed send
                        // does not restore them.
                        DeviceLink.clearTransactionFields();
                    }
                    else {
                        // No type is set, so the stored fields are not touched.
                        output.write(0x00);
                    }
                    success = link.sendCommand(new DeviceCommand(DeviceLink.START_EMV_WITH_DATA, output.toByteArray()));
                }
            }
            else if (DeviceLink.findTlv(DeviceLink.tlvData, HexCodec.decode("070B61")) >= 0
                    && DeviceLink.findTlv(DeviceLink.tlvData, HexCodec.decode("070B63")) < 0) {
                if (terminalTimeData == null) {
                    // In this branch addTerminalTime receives null.
                    DeviceLink.addTerminalTime(terminalTimeData);
                    // The payload is again just the header and the option byte.
                    success = link.sendCommand(new DeviceCommand(DeviceLink.START_EMV, output.toByteArray()));
                }
                else {
                    // From here the frame matches the one built when "070B61" is absent, up to the
                    // limits.
                    output.write(terminalTimeData, 0, terminalTimeData.length);
                    if (DeviceLink.transactionType != null) {
                        output.write(0x01);
                        byte[] transactionData = DeviceLink.getTransactionData();
                        output.write(transactionData, 0, transactionData.length);
                        DeviceLink.clearTransactionFields();
                    }
                    else {
                        output.write(0x00);
                    }
                    // A negative limit1 omits all five limits; limit2 to limit5 are not checked.
                    // Each limit is two big-endian bytes, so 1000 gives 0x03 0xE8 and only the low
                    // 16 bits are kept.
                    if (limit1 >= 0) {
                        // Negative limits after limit1 still go out: limit2 = -1 writes 0xFF 0xFF,
                        // and 70000 writes 0x11 0x70.
                        output.write((limit1 >> 8) & 0xff);
                        output.write(limit1 & 0xff);
                        output.write((limit2 >> 8) & 0xff);
                        output.write(limit2 & 0xff);
                        output.write((limit3 >> 8) & 0xff);
                        output.write(limit3 & 0xff);
                        output.write((limit4 >> 8) & 0xff);
                        output.write(limit4 & 0xff);
                        output.write((limit5 >> 8) & 0xff);
                        output.write(limit5 & 0xff);
                    }
                    // This is the previous 0x87 layout with the optional limits appended.
                    success = link.sendCommand(new DeviceCommand(DeviceLink.START_EMV_WITH_DATA, output.toByteArray()));
                }
            }
            else if (DeviceLink.findTlv(DeviceLink.tlvData, HexCodec.decode("070B63")) >= 0) {
                // Without a terminal time, the limits, order ID and random number follow the
                // option byte directly. There is no time and no transaction flag.
                if (terminalTimeData == null) {
                    // addTerminalTime receives null here, as in the null-time variant of the
                    // previous layout.
                    DeviceLink.addTerminalTime(terminalTimeData);
                    // With limit1 = -1 the limits are left out, so START with no order ID and no
                    // random number sends 01 00 00 00.
                    if (limit1 >= 0) {
                        output.write((limit1 >> 8) & 0xff);
                        output.write(limit1 & 0xff);
                        output.write((limit2 >> 8) & 0xff);
                        output.write(limit2 & 0xff);
                        output.write((limit3 >> 8) & 0xff);
                        output.write(limit3 & 0xff);
                        output.write((limit4 >> 8) & 0xff);
                        output.write(limit4 & 0xff);
                        output.write((limit5 >> 8) & 0xff);
                        output.write(limit5 & 0xff);
                    }
                    // Each field is a one-byte length then its bytes, or a lone 0 when null. write
                    // keeps only the low 8 bits of the length.
                    if (orderId != null) {
                        // The local array shadows the field. The length byte counts decoded bytes,
                        // so a 300-byte ID writes 0x2C.
                        byte[] orderId = HexCodec.decode(this.orderId);
                        output.write(orderId.length);
                        output.write(orderId, 0, orderId.length);
                    }
                    else {
                        output.write(0);
                    }
                    // With an order ID present and randomNumber null, the payload ends with the ID
                    // bytes and then a single 0x00.
                    if (randomNumber != null) {
                        byte[] randomNumber = HexCodec.decode(this.randomNumber);
                        output.write(randomNumber.length);
                        output.write(randomNumber, 0, randomNumber.length);
                    }
                    else {
                        output.write(0);
                    }
                    // Although it carries limits and two fields, this variant goes out as
                    // START_EMV, not START_EMV_WITH_DATA.
                    success = link.sendCommand(new DeviceCommand(DeviceLink.START_EMV, output.toByteArray()));
                }
                else {
                    // The time-bearing variant adds the time and the transaction part before the
                    // extra 0x00, then writes the limits and both fields in the same encoding.
                    output.write(terminalTimeData, 0, terminalTimeData.length);
                    if (DeviceLink.transactionType != null) {
                        output.write(0x01);
                        byte[] transactionData = DeviceLink.getTransactionData();
                        output.write(transactionData, 0, transactionData.length);
                        DeviceLink.clearTransactionFields();
                    }
                    else {
                        output.write(0x00);
                    }
                    // Only this layout puts an extra 0x00 byte between the transaction part and
                    // the limits.
                    output.write(0x00);
                    if (limit1 >= 0) {
                        output.write((limit1 >> 8) & 0xff);
                        output.write(limit1 & 0xff);
                        output.write((limit2 >> 8) & 0xff);
                        output.write(limit2 & 0xff);
                        output.write((limit3 >> 8) & 0xff);
                        output.write(limit3 & 0xff);
                        output.write((limit4 >> 8) & 0xff);
                        output.write(limit4 & 0xff);
                        output.write((limit5 >> 8) & 0xff);
                        output.write(limit5 & 0xff);
                    }
                    if (orderId != null) {
                        byte[] orderId = HexCodec.decode(this.orderId);
                        output.write(orderId.length);
                        output.write(orderId, 0, orderId.length);
                    }
                    else {
                        output.write(0);
                    }
                    if (randomNumber != null) {
                        byte[] randomNumber = HexCodec.decode(this.randomNumber);
                        output.write(randomNumber.length);
                        output.write(randomNumber, 0, randomNumber.length);
                    }
                    else {
                        output.write(0);
                    }
                    // Order: header, option, time, flag with optional transaction data, 0x00,
                    // limits, order ID, random number. A 7-byte time, no type, limit1 = -1 and
                    // both fields null give 13 bytes.
                    success = link.sendCommand(new DeviceCommand(DeviceLink.START_EMV_WITH_DATA, output.toByteArray()));
                }
            }
            else {
                link.notifyError(EmvSwipeController.Error.UNKNOWN);
                return;
            }

            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
