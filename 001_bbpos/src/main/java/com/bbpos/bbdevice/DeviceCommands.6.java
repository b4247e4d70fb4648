package com.bbpos.bbdevice;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Each command checks the link and device and then does its work on its own new thread, so callers
 * return at once and learn of failures only through controller.reportError or onDeviceNotPresent.
 * The packet being sent lives in the static pendingPacket, so a command started while another is
 * still running replaces it.
 */
final class DeviceCommands {
    protected final void sendHexPayload(final String payload) {
        (new Thread(new Runnable() {
            @Override
            public final void run() {
                String payloadString = payload;

                // The checks run in a fixed order: link, device presence, audio readiness, then
                // delegate. Reordering them changes which error a caller sees first.
                if (link == null) {
                    controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                // Only audio mode without a delegate needs an explicit prepare. If the link is
                // still not ready afterwards, the command ends without reporting any error.
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO && !link.ready && BBDeviceController.delegate == null) {
                    link.prepare();
                    if (!link.ready && BBDeviceController.delegate == null)
                        return;
                }

                // When a delegate is installed, this command has no delegate equivalent and is
                // refused.
                if (BBDeviceController.delegate != null) {
                    controller.reportError(BBDeviceController.Error.CMD_NOT_SUPPORT, "");
                    return;
                }

                // A null payload is treated as empty, and an empty payload skips the hex check.
                // The packet then carries only the fixed prefix.
                if (payloadString == null)
                    payloadString = "";

                if (!payloadString.equals("") && !HexUtil.isHex(payloadString)) {
                    controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                    return;
                }

                // The fixed prefix is always sent ahead of the caller's hex, so an empty payload
                // still produces a non-empty packet.
                String data = "DD0400000000" + payloadString;
                setState(0);
                DeviceCommands.pendingPacket = new Packet(CommandCode.HEX_PAYLOAD, (byte) 0, (byte) 0, HexUtil.hexToBytes(data));
                link.send(pendingPacket);
            }
        })).start();
    }

    protected final void sendNumericData(final String numericData) {
        (new Thread(new Runnable() {
            @Override
            public final void run() {
                String data;

                if (link == null) {
                    controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO && !link.ready && BBDeviceController.delegate == null) {
                    link.prepare();
                    if (!link.ready && BBDeviceController.delegate == null)
                        return;
                }

                if (BBDeviceController.delegate != null) {
                    // With a delegate, the raw string is handed over unvalidated. The 4 to 12
                    // digit rule below applies only to the native path.
                    BBDeviceController.delegate.sendNumericData(numericData);
                    return;
                }
                // Only 4 to 12 ASCII digits are accepted. After rejecting the input, a status
                // query is still issued.
                if (!Pattern.matches("\\d{4,12}", numericData)) {
                    controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                    queryStatusR();
                    return;
                }

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // Each decimal digit becomes one byte holding its value 0 to 9, not its character
                // code.
                for (int i = 0; i < numericData.length(); i++) {
                    int value = Integer.parseInt(numericData.substring(i, 1 + i));
                    outputStream.write(value);
                }
                byte[] buf = outputStream.toByteArray();
                data = HexUtil.bytesToHex(buf);
                // The value is wrapped as tag DF28 plus its byte count. For "1234" the bytes are
                // 01 02 03 04, so the count passed to intToHex is 4, and the range is 4 to 12.
                data = "" + "DF28" + HexUtil.intToHex(data.length() / 2) + data;
                setState(0);
                DeviceCommands.pendingPacket = new Packet(CommandCode.NUMERIC_DATA, (byte) 0, (byte) 0, HexUtil.hexToBytes(data));
                link.send(pendingPacket);
            }
        })).start();
    }

    protected final void sendRawBytes(final byte[] data) {
        (new Thread(new Runnable() {
            @Override
            public final void run() {
                if (link == null) {
                    controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO && !link.ready && BBDeviceController.delegate == null) {
                    link.prepare();
                    if (!link.ready && BBDeviceController.delegate == null)
                        return;
                }

                // Raw bytes are not forwarded to a delegate. With one installed, the call is
                // refused.
                if (BBDeviceController.delegate != null) {
                    controller.reportError(BBDeviceController.Error.CMD_NOT_SUPPORT, "");
                    return;
                }

                // The bytes are kept in the shared static buffer, and transfer starts at block 0.
                // A second call before completion replaces the buffer reference.
                DeviceCommands.buffer = data;
                sendFirmwareBlock(0);
            }
        })).start();
    }

    protected final void sendTaggedHex(final String tagged) {
        (new Thread(new Runnable() {
            @Override
            public final void run() {
                String data;

                if (link == null) {
                    controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO && !link.ready && BBDeviceController.delegate == null) {
                    link.prepare();
                    if (!link.ready && BBDeviceController.delegate == null)
                        return;
                }

                if (BBDeviceController.delegate != null) {
                    // With a delegate, the string is passed on unchecked. The length and digit
                    // rules below apply only to the native path.
                    BBDeviceController.delegate.sendTaggedHex(tagged);
                    return;
                }

                // Exactly 12 characters are required, which always gives 6 bytes and a DF04 length
                // of 6.
                if (tagged.length() != 12) {
                    controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                    return;
                }

                byte[] buf;
                try {
                    buf = new byte[tagged.length() / 2];
                    // Each two-character pair is parsed as a decimal number. "123456789012" gives
                    // bytes 12, 34, 56, 78, 90, 12, and a non-digit pair throws and is reported as
                    // invalid input.
                    for (int i = 0; i < tagged.length() - 1; i += 2) {
                        buf[i / 2] = (byte) Integer.parseInt(tagged.substring(i, i + 2));
                    }
                } catch (Exception e) {
                    controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                    return;
                }
                data = HexUtil.bytesToHex(buf);

                data = "" + "DF04" + HexUtil.intToHex(data.length() / 2) + data;
                setState(0);
                DeviceCommands.pendingPacket = new Packet(CommandCode.TAGGED_HEX, (byte) 0, (byte) 0, HexUtil.hexToBytes(data));
                link.send(pendingPacket);
            }
        })).start();
    }

    protected final void sendBoolOption(final boolean flag) {
        (new Thread(new Runnable() {
            @Override
            public final void run() {
                String data;
                if (link == null) {
                    controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO && !link.ready && BBDeviceController.delegate == null) {
                    link.prepare();
                    if (!link.ready && BBDeviceController.delegate == null)
                        return;
                }

                if (BBDeviceController.delegate != null) {
                    BBDeviceController.delegate.sendBoolOption(flag);
                    return;
                }

                // true maps to "00" and false to "01". Because the value is always one byte, the
                // length argument below is always 1.
                String value = "";
                if (flag)
                    value = "00";
                else
                    value = "01";

                data = "" + "DE" + HexUtil.intToHex(value.length() / 2) + value;
                setState(0);
                DeviceCommands.pendingPacket = new Packet(CommandCode.BOOL_OPTION, (byte) 0, (byte) 0, HexUtil.hexToBytes(data));
                link.send(pendingPacket);
            }
        })).start();
    }

    /**
     * Validation runs on the caller's thread and the result is returned synchronously. Only the
     * send happens later. false means an error was already reported.
     */
    protected final boolean setTransactionAmounts(final Hashtable<String, Object> tlvDataList) {
        if (link == null) {
            controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
            return false;
        }
        if (!controller.isDevicePresent()) {
            controller.onDeviceNotPresent();
            return false;
        }

        String payloadHex = "";
        try {
            Object amount = tlvDataList.get("amount");
            Object cashbackAmount = tlvDataList.get("cashbackAmount");
            Object currencyCode = tlvDataList.get("currencyCode");
            Object transactionType = tlvDataList.get("transactionType");

            // At least one of amount or cashbackAmount must be present. currencyCode and
            // transactionType are passed through as given, possibly null.
            if (amount != null || cashbackAmount != null) {
                String hex = HexUtil.encodeAmount(amount, cashbackAmount, currencyCode, transactionType);
                if (hex == null) {
                    controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                    return false;
                }

                payloadHex += hex;

                // currencyCharacters is encoded only when an amount is present, because the else
                // branch rejects the call before reaching here.
                Object currencyCharacters = tlvDataList.get("currencyCharacters");

                if (currencyCharacters != null) {
                    // Any exception from the lookups or encoders, including a ClassCastException
                    // inside HexUtil, ends in INPUT_INVALID rather than propagating.
                    hex = HexUtil.encodeTlv(currencyCharacters, "DF32");
                    if (hex == null) {
                        controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                        return false;
                    }

                    payloadHex += hex;
                }
            } else {
                controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                return false;
            }
        } catch (Exception e) {
            controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
            return false;
        }

        // The amount is sent immediately if amountDeferred is set or the link is not audio.
        // Otherwise it is stored in lastError until the next EMV start.
        if (amountDeferred || (link.getConnectionMode() != BBDeviceController.ConnectionMode.AUDIO)) {
            final String data = payloadHex;
            (new Thread(new Runnable() {
                @Override
                public final void run() {

                    if (link == null) {
                        controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    }
                    if (!controller.isDevicePresent()) {
                        controller.onDeviceNotPresent();
                    }

                    setState(0);
                    DeviceCommands.pendingPacket = new Packet(CommandCode.SET_AMOUNT, (byte) 0, (byte) 0, HexUtil.hexToBytes(data));
                    // setActive(false) is called after the packet is built and before it is sent.
                    setActive(false);
                    link.send(pendingPacket);
                }
            })).start();
        } else {
            // Kept and sent with the next EMV transaction start
            lastError = payloadHex;
        }

        return true;
    }

    protected static void dispatchInput(final String data) {
        // Input is rejected while DeviceLink is busy, even when a delegate is installed.
        if (DeviceLink.busy) {
            controller.reportError(BBDeviceController.Error.DEVICE_BUSY, "");
            return;
        }

        // There is no return after the delegate call, so the input reaches both the delegate and
        // DeviceLink.process.
        if (BBDeviceController.delegate != null) {
            BBDeviceController.delegate.dispatchInput(data);
        }

        DeviceLink.process(data);
    }

    /**
     * The checks run synchronously on the caller's thread. Only DeviceLink.start() runs on a new
     * thread.
     */
    protected final void startAudioSession() {
        if (link == null) {
            controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }

        // This is valid only in audio mode. The mode is checked before device presence, so a
        // non-audio link reports INVALID_FUNCTION_IN_CURRENT_MODE even with no device.
        if (link.getConnectionMode() != BBDeviceController.ConnectionMode.AUDIO) {
            controller.reportError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        }

        if (!controller.isDevicePresent()) {
            controller.onDeviceNotPresent();
            return;
        }

        // A delegate takes over before the busy check, so the busy state is not consulted when a
        // delegate is set.
        if (BBDeviceController.delegate != null) {
            BBDeviceController.delegate.startAudioSession();
            return;
        }

        if (DeviceLink.busy) {
            controller.reportError(BBDeviceController.Error.DEVICE_BUSY, "");
            return;
        }

        (new Thread(new Runnable() {
            @Override
            public final void run() {
                DeviceLink.start();
            }
        })).start();
    }

    protected final void startEmvTransaction(final Hashtable<String, Object> tlvDataList) {
        (new Thread(new Runnable() {
            @Override
            public final void run() {
                String data;
                if (link == null) {
                    controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO
                        && !link.ready && BBDeviceController.delegate == null) {
                    link.prepare();
                    if (!link.ready && BBDeviceController.delegate == null)
                        return;
                }

                // The delegate path rewrites the caller's Hashtable in place, swapping this
                // package's enums for com.bbpos.core.types ones. The caller sees the changed map
                // afterwards.
                if (BBDeviceController.delegate != null) {
                    try {
                        Object emvOption = tlvDataList.get("emvOption");
                        BBDeviceController.EmvOption option = null;
                        if (emvOption != null) {
                            // A value of the wrong type throws ClassCastException, which the catch
                            // below reports as INPUT_INVALID.
                            option = (BBDeviceController.EmvOption) emvOption;
                            com.bbpos.core.types.EmvOption delegateOption = null;
                            switch (option) {
                                case START:
                                    delegateOption = com.bbpos.core.types.EmvOption.START;
                                    break;
                                case START_WITH_FORCE_ONLINE:
                                    delegateOption = com.bbpos.core.types.EmvOption.START_WITH_FORCE_ONLINE;
                                    break;
                                default:
                                    break;
                            }
                            // Options other than START and START_WITH_FORCE_ONLINE map to null.
                            // Hashtable rejects null values with NullPointerException, so they end
                            // in INPUT_INVALID.
                            tlvDataList.put("emvOption", delegateOption);
                        }

                        Object checkCardMode = tlvDataList.get("checkCardMode");
                        BBDeviceController.CheckCardMode checkCardModeValue = null;
                        if (checkCardMode != null) {
                            checkCardModeValue = (BBDeviceController.CheckCardMode) checkCardMode;
                            tlvDataList.put("checkCardMode", EnumMapper.toCoreCheckCardMode(checkCardModeValue));
                        }

                        Object transactionType = tlvDataList.get("transactionType");
                        BBDeviceController.TransactionType transactionTypeValue = null;
                        if (transactionType != null) {
                            transactionTypeValue = (BBDeviceController.TransactionType) transactionType;
                            com.bbpos.core.types.TransactionType delegateType = null;
                            switch (transactionTypeValue) {
                                case GOODS:
                                    delegateType = com.bbpos.core.types.TransactionType.GOODS;
                                    break;
                                case SERVICES:
                                    delegateType = com.bbpos.core.types.TransactionType.SERVICES;
                                    break;
                                case CASHBACK:
                                    delegateType = com.bbpos.core.types.TransactionType.CASHBACK;
                                    break;
                                case INQUIRY:
                                    delegateType = com.bbpos.core.types.TransactionType.INQUIRY;
                                    break;
                                case TRANSFER:
                                    delegateType = com.bbpos.core.types.TransactionType.TRANSFER;
                                    break;
                                case PAYMENT:
                                    delegateType = com.bbpos.core.types.TransactionType.PAYMENT;
                                    break;
                                case REFUND:
                                    delegateType = com.bbpos.core.types.TransactionType.REFUND;
                                    break;
                                default:
                                    break;
                            }
                            // As with emvOption, an unmapped transaction type becomes null, and
                            // Hashtable.put throws, giving INPUT_INVALID.
                            tlvDataList.put("transactionType", delegateType);
                        }

                        BBDeviceController.delegate.startEmvTransaction(tlvDataList);
                        return;
                    } catch (Exception e) {
                        controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                }

                data = "";

                // DF39 always comes first. Its value is taken from the current connection mode,
                // not from the caller's map.
                Object enableDisplayText = CommLink.modeCodes.get(link.getConnectionMode());
                String hex = HexUtil.encodeTlv(enableDisplayText, "DF39");
                data = data + hex;

                // Optional TLVs are appended in a fixed order, each only when its key is present.
                // Any encoder returning null aborts the whole start with INPUT_INVALID and nothing
                // is sent.
                try {
                    Object emvOption = tlvDataList.get("emvOption");
                    if (emvOption != null) {
                        hex = HexUtil.encodeTlv(emvOption, "DF20");
                        if (hex == null) {
                            controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object orderID = tlvDataList.get("orderID");
                    if (orderID != null) {
                        hex = HexUtil.encodeTlv(orderID, "DF21");
                        if (hex == null) {
                            controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object randomNumber = tlvDataList.get("randomNumber");
                    if (randomNumber != null) {
                        hex = HexUtil.encodeTlv(randomNumber, "CA");
                        if (hex == null) {
                            controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object checkCardMode = tlvDataList.get("checkCardMode");
                    if (checkCardMode != null) {
                        hex = HexUtil.encodeTlv(checkCardMode, "DF0E");
                        if (hex == null) {
                            controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object checkCardTimeout = tlvDataList.get("checkCardTimeout");
                    if (checkCardTimeout != null) {
                        hex = HexUtil.encodeTlv(checkCardTimeout, "DF60");
                        if (hex == null) {
                            controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object pinEntryTimeout = tlvDataList.get("pinEntryTimeout");
                    if (pinEntryTimeout != null) {
                        hex = HexUtil.encodeTlv(pinEntryTimeout, "DF61");
                        if (hex == null) {
                            controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object selectApplicationTimeout = tlvDataList.get("selectApplicationTimeout");
                    if (selectApplicationTimeout != null) {
                        hex = HexUtil.encodeTlv(selectApplicationTimeout, "DF64");
                        if (hex == null) {
                            controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object setAmountTimeout = tlvDataList.get("setAmountTimeout");
                    if (setAmountTimeout != null) {
                        hex = HexUtil.encodeTlv(setAmountTimeout, "DF65");
                        if (hex == null) {
                            controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object onlineProcessTimeout = tlvDataList.get("onlineProcessTimeout");
                    if (onlineProcessTimeout != null) {
                        hex = HexUtil.encodeTlv(onlineProcessTimeout, "DF67");
                        if (hex == null) {
                            controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object finalConfirmTimeout = tlvDataList.get("finalConfirmTimeout");
                    if (finalConfirmTimeout != null) {
                        hex = HexUtil.encodeTlv(finalConfirmTimeout, "DF68");
                        if (hex == null) {
                            controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object amount = tlvDataList.get("amount");
                    Object cashbackAmount = tlvDataList.get("cashbackAmount");
                    Object currencyCode = tlvDataList.get("currencyCode");
                    Object transactionType = tlvDataList.get("transactionType");

                    // An amount given here wins and discards any amount deferred by
                    // setTransactionAmounts. Without one, a deferred amount is used once and then
                    // cleared.
                    if (amount != null || cashbackAmount != null) {
                        hex = HexUtil.encodeAmount(amount, cashbackAmount, currencyCode, transactionType);
                        if (hex == null) {
                            controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                        lastError = "";
                    } else if (lastError == null || lastError.equals("")) {
                    } else {
                        data += lastError;
                        lastError = "";
                    }

                    Object terminalTime = tlvDataList.get("terminalTime");
                    if (terminalTime != null) {
                        // terminalTime uses tag DF04, the same tag sendTaggedHex wraps its 6 bytes
                        // in.
                        hex = HexUtil.encodeTlv(terminalTime, "DF04");
                        if (hex == null) {
                            controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object currencyCharacters = tlvDataList.get("currencyCharacters");
                    if (currencyCharacters != null) {
                        hex = HexUtil.encodeTlv(currencyCharacters, "DF32");
                        if (hex == null) {
                            controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object enableDisplayTextObject = tlvDataList.get("enableDisplayText");
                    if (enableDisplayTextObject != null) {
                        hex = HexUtil.encodeTlv(enableDisplayTextObject, "DF22");
                        if (hex == null) {
                            controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object encOnlineMessageTags = tlvDataList.get("encOnlineMessageTags");
                    if (encOnlineMessageTags != null) {
                        hex = HexUtil.encodeTlv(encOnlineMessageTags, "DFDF02");
                        if (hex == null) {
                            controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object encBatchDataTags = tlvDataList.get("encBatchDataTags");
                    if (encBatchDataTags != null) {
                        hex = HexUtil.encodeTlv(encBatchDataTags, "DFDF45");
                        if (hex == null) {
                            controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object encReversalDataTags = tlvDataList.get("encReversalDataTags");
                    if (encReversalDataTags != null) {
                        hex = HexUtil.encodeTlv(encReversalDataTags, "DFDF46");
                        if (hex == null) {
                            controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object encPinKey = tlvDataList.get("encPinKey");
                    if (encPinKey != null) {
                        hex = HexUtil.encodeTlv(encPinKey, "DF8254");
                        if (hex == null) {
                            controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object encDataKey = tlvDataList.get("encDataKey");
                    if (encDataKey != null) {
                        hex = HexUtil.encodeTlv(encDataKey, "DF8255");
                        if (hex == null) {
                            controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object encMacKey = tlvDataList.get("encMacKey");
                    if (encMacKey != null) {
                        hex = HexUtil.encodeTlv(encMacKey, "DF8256");
                        if (hex == null) {
                            controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }
                } catch (Exception e) {
                    controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                    return;
                }

                // CommLink.reset() runs before the state is set and the packet is built, so it
                // cannot clear the packet about to be sent.
                CommLink.reset();
                setState(0);
                DeviceCommands.pendingPacket = new Packet(CommandCode.START_EMV, (byte) 0, (byte) 0, HexUtil.hexToBytes(data));
                link.send(DeviceCommands.pendingPacket);
            }
        })).start();
    }

    private static BBDeviceController controller;
    private static CommLink link;
    private static byte[] buffer;
    private static String commands[];
    protected static String lastResponse = "";
    private static List<String> logEntries;
    protected static String pendingData = "";
    /**
     * This is the last packet handed to link.send. It is shared by every command, and each one
     * assigns it just before sending.
     */
    private static Packet pendingPacket;
    /**
     * Despite its name, this holds the deferred amount TLV hex from setTransactionAmounts. An
     * empty string means nothing is pending.
     */
    private static String lastError = "";
    /**
     * When true, setTransactionAmounts sends the amount at once even in audio mode instead of
     * deferring it.
     */
    private static boolean amountDeferred = false;
    private static int tagIds[];
    protected static boolean busy2 = false;
}
