package com.bbpos.bbdevice;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * All state is static, so every instance shares one pending packet, retry count, sequence position
 * and record list.
 */
final class DeviceCommands {

    private static Hashtable<Integer, String> errorMessages;
    /**
     * Hex payload to send as QUEUED_DATA on the next EVENT_CONTINUE. An empty string means nothing
     * is queued.
     */
    private static String lastError = "";
    /**
     * keyIndex walks keyIds during an APDU sequence, and tagIds supplies the key each response is
     * stored under in errorMessages.
     */
    private static int keyIndex;
    private static String[] expectedTags;
    private static int[] tagIds;
    private static String[] commands;
    private static String[] keyIds;
    private static String[] keyValues;
    /**
     * Set when EVENT_CONTINUE arrives with nothing queued in lastError.
     */
    private static boolean amountDeferred = false;
    /**
     * While set, card-result and TLV packets report only the card number.
     */
    private static boolean amountPending = false;

    private static int extraCount;
    private static boolean configured = false;
    private static byte[] buffer;

    /**
     * busy and cardRead decide where device info goes, with busy checked first.
     */
    protected static boolean busy = false;
    protected static boolean cardRead = false;
    protected static boolean busy2 = false;
    protected static String lastResponse = "";
    protected static String pendingData = "";
    private static BBDeviceController controller;
    private static CommLink link;

    /**
     * The last packet sent that a RESEND_REQUEST may repeat. It is always assigned together with
     * retryCount = 0.
     */
    private static Packet pendingPacket;
    private static int retryCount;
    /**
     * Collects DF7F items for both the record list and the entry list until an empty item ends the
     * listing.
     */
    private static List<String> logEntries;

    /**
     * Unwrap EMV/TLV-encapsulated device responses into individual
     * controller callbacks, next-step actions, or retry handling.
     */
    private void handleResponse(Packet packet, boolean silent) {
        List tlvList;
        // A payload that does not parse as TLV is fed to onByteReceived as 0x0C, and nothing else
        // runs. The four secure-step commands are exempt because their branches read the raw
        // payload only. tlvList stays null for them.
        if ((tlvList = TlvParser.parse(HexUtil.toHex(packet.getData()))) == null &&
                !Arrays.equals(packet.getCommand(), CommandCode.SECURE_STEP_START) &&
                !Arrays.equals(packet.getCommand(), CommandCode.SECURE_STEP_CONTINUE) &&
                !Arrays.equals(packet.getCommand(), CommandCode.SECURE_STEP_CONFIRM) &&
                !Arrays.equals(packet.getCommand(), CommandCode.SECURE_STEP_FINISH)) {
            onByteReceived((byte) 0x0C);
            return;
        }

        // Every branch relies on TlvParser.find returning an entry for any tag, with a null value
        // when the tag is absent. Branches that answer with an ACK send status 0 when the packet
        // was understood and 0x0C on every rejection path. With silent set, the ACK still goes
        // out, but the controller callback is skipped.
        if (Arrays.equals(packet.getCommand(), CommandCode.DEVICE_INFO)) {
            String productId = TlvParser.find(tlvList, "D3").value;
            String formatId = TlvParser.find(tlvList, "D4").value;
            String vendorId = TlvParser.find(tlvList, "DF25").value;
            String valueDF3A = TlvParser.find(tlvList, "DF3A").value;
            String valueCD = TlvParser.find(tlvList, "CD").value;
            String hardwareVersion = TlvParser.find(tlvList, "DF12").value;
            String valueD5 = TlvParser.find(tlvList, "D5").value;
            String bootloaderVersion = TlvParser.find(tlvList, "D6").value;
            String firmwareVersion = TlvParser.find(tlvList, "D7").value;
            String uid = TlvParser.find(tlvList, "D8").value;
            String batteryVoltage = TlvParser.find(tlvList, "D9").value;
            String batteryLevel = TlvParser.find(tlvList, "DF8239").value;
            String isCharging = TlvParser.find(tlvList, "DA").value;
            String isUsbConnected = TlvParser.find(tlvList, "DB").value;
            String pinKsn = TlvParser.find(tlvList, "DF05").value;
            String emvKsn = TlvParser.find(tlvList, "DF06").value;
            String trackKsn = TlvParser.find(tlvList, "DF07").value;
            String valueDF08 = TlvParser.find(tlvList, "DF08").value;
            String csn = TlvParser.find(tlvList, "DF31").value;
            String valueDF0F = TlvParser.find(tlvList, "DF0F").value;
            String valueDF10 = TlvParser.find(tlvList, "DF10").value;
            String valueDF11 = TlvParser.find(tlvList, "DF11").value;
            String nfcSupport = TlvParser.find(tlvList, "DF3F").value;
            String trackSupport = TlvParser.find(tlvList, "DF40").value;
            String terminalSettingVersion = TlvParser.find(tlvList, "DF5E").value;
            String deviceSettingVersion = TlvParser.find(tlvList, "DF5D").value;

            if (productId == null) productId = "";
            if (formatId == null) formatId = "";
            else formatId = new String(HexUtil.toBytes(formatId));
            if (vendorId == null) vendorId = "";
            // DF40 must hold at least six hex characters (three flag bytes), and DF3F, DA and DB
            // at least two. A flag reads "true" only when its byte is exactly 01. Any other byte
            // gives "false", while an absent tag gives "".
            String isSupportedTrack1 = trackSupport == null ? "" : String.valueOf(trackSupport.substring(0, 2).equals("01"));
            String isSupportedTrack2 = trackSupport == null ? "" : String.valueOf(trackSupport.substring(2, 4).equals("01"));
            String isSupportedTrack3 = trackSupport == null ? "" : String.valueOf(trackSupport.substring(4, 6).equals("01"));
            String isSupportedNfc = nfcSupport == null ? "" : String.valueOf(nfcSupport.substring(0, 2).equals("01"));
            String batteryPercentage = "";
            if (bootloaderVersion == null) bootloaderVersion = "";
            else bootloaderVersion = new String(HexUtil.toBytes(bootloaderVersion));
            if (firmwareVersion == null) firmwareVersion = "";
            else firmwareVersion = new String(HexUtil.toBytes(firmwareVersion));
            if (isUsbConnected == null) isUsbConnected = "";
            else isUsbConnected = String.valueOf(isUsbConnected.substring(0, 2).equals("01"));
            if (isCharging == null) isCharging = "";
            else isCharging = String.valueOf(isCharging.substring(0, 2).equals("01"));
            // DF8239 arrives as hex-encoded text and must read as a decimal number once decoded,
            // because it is parsed with Double.parseDouble below. When it is absent, the level is
            // computed from the D9 reading instead. For example, raw 0FA0 (4000) gives 4000 / 47 ×
            // 69 / 5 × 3 / 4.096 ≈ 860.2, which rounds to 860 and is divided by 1000, so
            // batteryLevel becomes "0.86".
            if (batteryLevel == null) batteryLevel = "";
            else batteryLevel = new String(HexUtil.toBytes(batteryLevel));
            // without a reported level, derive the voltage from the raw ADC reading
            if (batteryLevel.equals(""))
                if (batteryVoltage == null) batteryLevel = "";
                else
                    batteryLevel = String.valueOf(Math.round(Integer.parseInt(batteryVoltage, 16) / 47.0 * 69.0 / 5.0 * 3.0 / 4.096) / 1000.0);
            if (hardwareVersion == null) hardwareVersion = "";
            else hardwareVersion = new String(HexUtil.toBytes(hardwareVersion));
            if (pinKsn == null) pinKsn = "";
            if (trackKsn == null) trackKsn = "";
            if (emvKsn == null) emvKsn = "";
            if (csn == null) csn = "";
            if (uid == null) uid = "";
            if (terminalSettingVersion == null) terminalSettingVersion = "";
            else terminalSettingVersion = new String(HexUtil.toBytes(terminalSettingVersion));
            if (deviceSettingVersion == null) deviceSettingVersion = "";
            else deviceSettingVersion = new String(HexUtil.toBytes(deviceSettingVersion));

            // batteryPercentage is an index into batteryVoltageTable, not a computed percent. It
            // is the last index whose entry is below the level. It is 0 when the level is at or
            // below the first entry, and length - 1 when the level is above every entry. If
            // neither D9 nor DF8239 is present, it stays "".
            if (!batteryLevel.equals("")) {
                double level = Double.parseDouble(batteryLevel);
                int levelIndex = 0;
                for (int index = 0; index < batteryVoltageTable.length && level > batteryVoltageTable[index]; ++index) {
                    levelIndex = index;
                }
                batteryPercentage = String.valueOf(levelIndex);
            }

            // Every key is always present, with "" for a missing tag. productID and productId hold
            // the same value, so either spelling finds it.
            Hashtable<String, String> deviceInfo = new Hashtable<String, String>();
            deviceInfo.put("productID", productId);
            deviceInfo.put("productId", productId);
            deviceInfo.put("formatID", formatId);
            deviceInfo.put("vendorID", vendorId);
            deviceInfo.put("isSupportedTrack1", isSupportedTrack1);
            deviceInfo.put("isSupportedTrack2", isSupportedTrack2);
            deviceInfo.put("isSupportedTrack3", isSupportedTrack3);
            deviceInfo.put("isSupportedNfc", isSupportedNfc);
            deviceInfo.put("batteryPercentage", batteryPercentage);
            deviceInfo.put("bootloaderVersion", bootloaderVersion);
            deviceInfo.put("firmwareVersion", firmwareVersion);
            deviceInfo.put("isUsbConnected", isUsbConnected);
            deviceInfo.put("isCharging", isCharging);
            deviceInfo.put("batteryLevel", batteryLevel);
            deviceInfo.put("hardwareVersion", hardwareVersion);
            deviceInfo.put("pinKsn", pinKsn);
            deviceInfo.put("trackKsn", trackKsn);
            deviceInfo.put("emvKsn", emvKsn);
            deviceInfo.put("csn", csn);
            deviceInfo.put("uid", uid);
            deviceInfo.put("terminalSettingVersion", terminalSettingVersion);
            deviceInfo.put("deviceSettingVersion", deviceSettingVersion);

            // busy wins over cardRead. In the busy case the collected map is discarded and only
            // onDeviceInfoChecked(true) is reported. In the cardRead case the map goes to the OTA
            // controller, and any Throwable from it, errors included, is reported as a single
            // UNKNOWN error.
            if (busy) {
                controller.onDeviceInfoChecked(true);
            } else if (cardRead) {
                try {
                    BBDeviceOTAController
                            .getInstance(null, null)
                            .internalFunction2(deviceInfo);
                } catch (Throwable e) {
                    controller.onError(BBDeviceController.Error.UNKNOWN, "");
                }
            } else {
                controller.onReturnDeviceInfo(deviceInfo);
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.EVENT_NOTICE)) {
            // The ACK goes out before the callback and regardless of silent.
            sendPacket(CommandCode.EVENT_NOTICE_ACK, (byte) 0);
            if (!silent) controller.onEventNotice();
        } else if (Arrays.equals(packet.getCommand(), CommandCode.DISPLAY_TEXT)) {
            try {
                String textCode = TlvParser.find(tlvList, "DF0D").value;
                BBDeviceController.DisplayText displayText = null;
                // A missing DF0D makes parseInt throw, and the catch below answers with 0x0C.
                switch (Integer.parseInt(textCode, 16)) {
                    case 0x01:
                        displayText = BBDeviceController.DisplayText.AMOUNT;
                        break;
                    case 0x02:
                        displayText = BBDeviceController.DisplayText.AMOUNT_OK_OR_NOT;
                        break;
                    case 0x03:
                        displayText = BBDeviceController.DisplayText.APPROVED;
                        break;
                    case 0x04:
                        displayText = BBDeviceController.DisplayText.CALL_YOUR_BANK;
                        break;
                    case 0x05:
                        displayText = BBDeviceController.DisplayText.CANCEL_OR_ENTER;
                        break;
                    case 0x06:
                        displayText = BBDeviceController.DisplayText.CARD_ERROR;
                        break;
                    case 0x07:
                        displayText = BBDeviceController.DisplayText.DECLINED;
                        break;
                    case 0x08:
                        // Code 08 is acknowledged but never shown.
                        sendPacket(CommandCode.DISPLAY_TEXT_ACK, (byte) 0);
                        return;
                    case 0x09:
                        // Code 09 is acknowledged without a callback while lastResponse is
                        // "010000".
                        if (lastResponse.equals("010000")) {
                            sendPacket(CommandCode.DISPLAY_TEXT_ACK, (byte) 0);
                            return;
                        }
                        displayText = BBDeviceController.DisplayText.ENTER_PIN;
                        break;
                    case 0x0A:
                        displayText = BBDeviceController.DisplayText.INCORRECT_PIN;
                        break;
                    case 0x0B:
                        displayText = BBDeviceController.DisplayText.INSERT_CARD;
                        break;
                    case 0x0C:
                        displayText = BBDeviceController.DisplayText.NOT_ACCEPTED;
                        break;
                    case 0x0D:
                        displayText = BBDeviceController.DisplayText.PIN_OK;
                        break;
                    case 0x0E:
                        displayText = BBDeviceController.DisplayText.PLEASE_WAIT;
                        break;
                    case 0x0F:
                        displayText = BBDeviceController.DisplayText.PROCESSING_ERROR;
                        break;
                    case 0x10:
                        displayText = BBDeviceController.DisplayText.REMOVE_CARD;
                        break;
                    case 0x11:
                        displayText = BBDeviceController.DisplayText.USE_CHIP_READER;
                        break;
                    case 0x12:
                        displayText = BBDeviceController.DisplayText.USE_MAG_STRIPE;
                        break;
                    case 0x13:
                        displayText = BBDeviceController.DisplayText.TRY_AGAIN;
                        break;
                    case 0x14:
                        displayText = BBDeviceController.DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE;
                        break;
                    case 0x15:
                        displayText = BBDeviceController.DisplayText.TRANSACTION_TERMINATED;
                        break;
                    case 0x16:
                        displayText = BBDeviceController.DisplayText.TRY_ANOTHER_INTERFACE;
                        break;
                    case 0x17:
                        displayText = BBDeviceController.DisplayText.ONLINE_REQUIRED;
                        break;
                    case 0x18:
                        displayText = BBDeviceController.DisplayText.PROCESSING;
                        break;
                    case 0x19:
                        displayText = BBDeviceController.DisplayText.WELCOME;
                        break;
                    case 0x1A:
                        displayText = BBDeviceController.DisplayText.MULTIPLE_CARDS_DETECTED;
                        break;
                    case 0x1B:
                        displayText = BBDeviceController.DisplayText.CAPK_LOADING_FAILED;
                        break;
                    case 0x1f:
                        displayText = BBDeviceController.DisplayText.LAST_PIN_TRY;
                        break;
                    case 0x20:
                        displayText = BBDeviceController.DisplayText.INSERT_OR_TAP_CARD;
                        break;
                    case 0x21:
                        displayText = BBDeviceController.DisplayText.SELECT_ACCOUNT;
                        break;
                    case 0x22:
                        displayText = BBDeviceController.DisplayText.APPROVED_PLEASE_SIGN;
                        break;
                    case 0x23:
                        displayText = BBDeviceController.DisplayText.TAP_CARD_AGAIN;
                        break;
                    case 0x24:
                        // 0x24 maps to REMOVE_CARD like 0x10, and 0x28 maps to
                        // MULTIPLE_CARDS_DETECTED like 0x1A. Codes 1C to 1E and anything above 28
                        // are rejected by the default.
                        displayText = BBDeviceController.DisplayText.REMOVE_CARD;
                        break;
                    case 0x25:
                        displayText = BBDeviceController.DisplayText.AUTHORISING;
                        break;
                    case 0x26:
                        displayText = BBDeviceController.DisplayText.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD;
                        break;
                    case 0x27:
                        displayText = BBDeviceController.DisplayText.INSERT_OR_SWIPE_CARD;
                        break;
                    case 0x28:
                        displayText = BBDeviceController.DisplayText.MULTIPLE_CARDS_DETECTED;
                        break;
                    default:
                        sendPacket(CommandCode.DISPLAY_TEXT_ACK, (byte) 0x0C);
                        return;
                }
                // The ACK precedes the callback, so the device is answered even in silent mode.
                sendPacket(CommandCode.DISPLAY_TEXT_ACK, (byte) 0);
                if (silent) return;
                controller.onRequestDisplayText(displayText);
            } catch (Exception e) {
                sendPacket(CommandCode.DISPLAY_TEXT_ACK, (byte) 0x0C);
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.NUMBER_NOTICE)) {
            try {
                String numberText = TlvParser.find(tlvList, "DF8226").value;
                // The ACK is sent only after DF8226 parses, so a bad number is answered with 0x0C
                // instead.
                int number = Integer.parseInt(numberText, 16);
                sendPacket(CommandCode.NUMBER_NOTICE_ACK, (byte) 0);
                if (silent) return;
                controller.onNumberNotice(number);
            } catch (Exception e) {
                sendPacket(CommandCode.NUMBER_NOTICE_ACK, (byte) 0x0C);
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.CHECK_CARD_RESPONSE)) {
            // No ACK is sent for this command. DF35 is checked before DF0E. Its 00 means the
            // cancel succeeded and 01 that it failed. Anything else, or neither tag, is an UNKNOWN
            // error.
            String cancelResult = TlvParser.find(tlvList, "DF35").value;
            String cardMode = TlvParser.find(tlvList, "DF0E").value;
            if (cancelResult != null) {
                try {
                    int tlvResult = Integer.parseInt(cancelResult, 16);
                    boolean success = false;
                    switch (tlvResult) {
                        case 0:
                            success = true;
                            break;
                        case 1:
                            success = false;
                            break;
                        default:
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                    }
                    controller.onReturnCancelCheckCardResult(success);
                } catch (Exception e) {
                    controller.onError(BBDeviceController.Error.UNKNOWN, "");
                }
            } else if (cardMode != null) {
                try {
                    int cardType = Integer.parseInt(cardMode, 16);
                    BBDeviceController.CheckCardMode cardTypeEnum = null;
                    switch (cardType) {
                        case 0x01:
                            cardTypeEnum = BBDeviceController.CheckCardMode.SWIPE;
                            break;
                        case 0x02:
                            cardTypeEnum = BBDeviceController.CheckCardMode.INSERT;
                            break;
                        case 0x03:
                            cardTypeEnum = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
                            break;
                        case 4:
                            cardTypeEnum = BBDeviceController.CheckCardMode.TAP;
                            break;
                        default:
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                    }
                    controller.onWaitingForCard(cardTypeEnum);
                } catch (Exception e) {
                    controller.onError(BBDeviceController.Error.UNKNOWN, "");
                }
            } else {
                controller.onError(BBDeviceController.Error.UNKNOWN, "");
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.CHECK_CARD_RESULT)) {
            String cancelResult = TlvParser.find(tlvList, "DF35").value;
            String status = TlvParser.find(tlvList, "DE").value;
            String cardTypeCode = TlvParser.find(tlvList, "DF50").value;
            String trackInfo = TlvParser.find(tlvList, "CD").value;
            String maskedPan = TlvParser.find(tlvList, "C4").value;
            String pan = TlvParser.find(tlvList, "DF03").value;
            String cardholderName = TlvParser.find(tlvList, "5F20").value;
            String serviceCode = TlvParser.find(tlvList, "5F30").value;
            String expiryDate = TlvParser.find(tlvList, "5F24").value;
            String track1 = TlvParser.find(tlvList, "D0").value;
            String track2 = TlvParser.find(tlvList, "D1").value;
            String track3 = TlvParser.find(tlvList, "D2").value;
            String valueDF00 = TlvParser.find(tlvList, "DF00").value;
            String valueDF01 = TlvParser.find(tlvList, "DF01").value;
            String randomNumber = TlvParser.find(tlvList, "CA").value;
            String encCardData = TlvParser.find(tlvList, "DF41").value;
            String ksn = TlvParser.find(tlvList, "DF07").value;
            String errorMessage = TlvParser.find(tlvList, "DF822D").value;
            // DF35 takes precedence over DF50. A DF35 of 00 reports a successful cancel and 01 a
            // failed one.
            if (cancelResult != null) {
                try {
                    int tlvResult = Integer.parseInt(cancelResult, 16);
                    boolean success = false;
                    switch (tlvResult) {
                        case 0:
                            success = true;
                            break;
                        case 1:
                            success = false;
                            break;
                        default:
                            sendPacket(CommandCode.CHECK_CARD_RESULT_ACK, (byte) 0x0C);
                            return;
                    }
                    // The cancel ACK carries an extra DE TLV of one byte, 00, as its payload.
                    sendPacket(CommandCode.CHECK_CARD_RESULT_ACK, (byte) 0, HexUtil.toBytes("DE0100"));
                    if (silent) return;
                    controller.onReturnCancelCheckCardResult(success);
                    return;
                } catch (Exception e) {
                    sendPacket(CommandCode.CHECK_CARD_RESULT_ACK, (byte) 0x0C);
                }
            } else if (cardTypeCode != null) {
                try {
                    int cardType = Integer.parseInt(cardTypeCode, 16);
                    BBDeviceController.CheckCardResult cardResultEnum = null;
                    Hashtable<String, String> cardData = null;
                    switch (cardType) {
                        case 0:
                            cardResultEnum = BBDeviceController.CheckCardResult.NO_CARD;
                            break;
                        case 1:
                            cardResultEnum = BBDeviceController.CheckCardResult.ICC;
                            break;
                        case 2: {
                            cardResultEnum = BBDeviceController.CheckCardResult.MCR;
                            // With DF41 present, the card data comes from CardDataParser, and the
                            // plain-tag fields below are skipped by the break at the end of this
                            // block.
                            if (encCardData != null) {
                                CardDataParser parser = new CardDataParser(HexUtil.toBytes(encCardData));
                                // On a CRC failure the packet is still acknowledged with status 0
                                // before the error is reported.
                                if (parser.crcError) {
                                    sendPacket(CommandCode.CHECK_CARD_RESULT_ACK, (byte) 0);
                                    controller.onError(BBDeviceController.Error.CRC_ERROR, "");
                                    return;
                                }
                                cardData = parser.toHashtable();
                                // The parser map must contain formatID, or the lookup throws and
                                // the packet is answered with 0x0C. Format "61" also needs DF03
                                // and 5F30. The PAN is hex-decoded to text, and only the first
                                // three characters of the service code are kept. If either tag is
                                // missing, the packet is acknowledged but no callback follows.
                                if (cardData.get("formatID").equals("61")) {
                                    if (pan != null && serviceCode != null) {
                                        cardData.put("maskedPAN", new String(HexUtil.toBytes(pan)));
                                        cardData.put("serviceCode", serviceCode.substring(0, 3));
                                    } else {
                                        sendPacket(CommandCode.CHECK_CARD_RESULT_ACK, (byte) 0);
                                        return;
                                    }
                                }
                                break;
                            }
                            // Padding F becomes X, and trailing X are cut, so C4 "123456ffff" is
                            // reported as "123456". A missing C4 gives "".
                            String maskedPanText = maskedPan == null ? "" : maskedPan.toUpperCase(Locale.ENGLISH).replaceAll("F", "X");
                            while (maskedPanText.endsWith("X"))
                                maskedPanText = maskedPanText.substring(0, maskedPanText.length() - 1);
                            String panText = pan == null ? "" : pan;
                            String expiryDateText = expiryDate == null ? "" : expiryDate;
                            String cardholderNameText = cardholderName == null ? "" : cardholderName;
                            String ksnText = ksn == null ? "" : ksn;
                            String serviceCodeText = serviceCode == null ? "" : serviceCode;
                            // The first byte of each track tag is its length, read as hex, and the
                            // rest is the encrypted track. For example, D0 "1F…" gives
                            // track1Length "31", and encTrack1 starts after those two characters.
                            String track1Length = track1 == null ?
                                    "" :
                                    String.valueOf(Integer.parseInt(track1.substring(
                                            0,
                                            2), 16));
                            String track2Length = track2 == null ?
                                    "" :
                                    String.valueOf(Integer.parseInt(track2.substring(
                                            0,
                                            2), 16));
                            String track3Length = track3 == null ?
                                    "" :
                                    String.valueOf(Integer.parseInt(track3.substring(
                                            0,
                                            2), 16));
                            String encTrack1 = track1 == null ? "" : track1.substring(2);
                            String encTrack2 = track2 == null ? "" : track2.substring(2);
                            String encTrack3 = track3 == null ? "" : track3.substring(2);
                            String trackEncoding = "";
                            // bit 3 of the second CD byte selects the track encoding
                            if (trackInfo != null)
                                if ((HexUtil.toBytes(trackInfo)[1] >> 3 & 1) == 1)
                                    trackEncoding = "BCD";
                                else trackEncoding = "ASCII";
                            String randomNumberText = randomNumber == null ? "" : randomNumber;
                            // Every key is always present, with "" for a missing tag. formatID is
                            // "" on this plain-tag path.
                            cardData = new Hashtable<String, String>();
                            cardData.put("formatID", "");
                            cardData.put("maskedPAN", maskedPanText);
                            cardData.put("PAN", panText);
                            cardData.put("expiryDate", expiryDateText);
                            cardData.put("cardholderName", cardholderNameText);
                            cardData.put("ksn", ksnText);
                            cardData.put("serviceCode", serviceCodeText);
                            cardData.put("track1Length", track1Length);
                            cardData.put("track2Length", track2Length);
                            cardData.put("track3Length", track3Length);
                            cardData.put("encTracks", "");
                            cardData.put("encTrack1", encTrack1);
                            cardData.put("encTrack2", encTrack2);
                            cardData.put("encTrack3", encTrack3);
                            cardData.put("partialTrack", "");
                            cardData.put("track1Status", "");
                            cardData.put("track2Status", "");
                            cardData.put("track3Status", "");
                            cardData.put("productType", "");
                            cardData.put("trackEncoding", trackEncoding);
                            cardData.put("finalMessage", "");
                            cardData.put("randomNumber", randomNumberText);
                            cardData.put("encWorkingKey", "");
                            break;
                        }
                        case 3:
                            cardResultEnum = BBDeviceController.CheckCardResult.TAP_CARD_DETECTED;
                            break;
                        // 249 to 255 are device error results. 250 is acknowledged with status 0
                        // and then reported as INPUT_INVALID with the DF822D text. 251 and 253
                        // fall to the default and are answered with 0x0C.
                        case 249:
                            cardResultEnum = BBDeviceController.CheckCardResult.KEY_ERROR;
                            break;
                        case 250: {
                            String errMsg = HexUtil.hexToText(errorMessage);
                            sendPacket(CommandCode.CHECK_CARD_RESULT_ACK, (byte) 0);
                            controller.onError(BBDeviceController.Error.INPUT_INVALID, errMsg);
                            return;
                        }
                        case 252:
                            cardResultEnum = BBDeviceController.CheckCardResult.MAG_HEAD_FAIL;
                            break;
                        case 254:
                            cardResultEnum = BBDeviceController.CheckCardResult.BAD_SWIPE;
                            break;
                        case 255:
                            cardResultEnum = BBDeviceController.CheckCardResult.NOT_ICC;
                            break;
                        default:
                            sendPacket(CommandCode.CHECK_CARD_RESULT_ACK, (byte) 0x0C);
                            return;
                    }
                    // The ACK goes out only after the card type has been mapped and the card data
                    // built, so any parsing exception above is answered with 0x0C instead.
                    sendPacket(CommandCode.CHECK_CARD_RESULT_ACK, (byte) 0);

                    // During a PAN-only read, amountPending is cleared here and only the card
                    // number is reported, never the full card data. The number comes only from an
                    // MCR result, with the full PAN preferred over the masked one. Every other
                    // result reports "".
                    if (amountPending) {
                        amountPending = false;
                        String cardNumber = "";
                        if (cardResultEnum == BBDeviceController.CheckCardResult.MCR) {
                            String fullPan = cardData.get("PAN");
                            String maskedPanValue = cardData.get("maskedPAN");
                            if (fullPan == null || fullPan.equals("")) {
                                if (maskedPanValue != null && !maskedPanValue.equals(""))
                                    cardNumber = maskedPanValue;
                            } else cardNumber = fullPan;
                        }
                        if (!silent) controller.onReturnCheckCardPan(cardResultEnum, cardNumber);
                        return;
                    }
                    if (silent) return;
                    controller.onReturnCheckCardResult(cardResultEnum, cardData);
                    return;
                } catch (Exception e) {
                    sendPacket(CommandCode.CHECK_CARD_RESULT_ACK, (byte) 0x0C);
                    return;
                }
            } else {
                sendPacket(CommandCode.CHECK_CARD_RESULT_ACK, (byte) 0x0C);
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.CARD_MODE_REQUEST)) {
            // Same mode codes as CHECK_CARD_RESPONSE, but this request is acknowledged. An unknown
            // mode or a missing DF0E is answered with 0x0C.
            String cardMode = TlvParser.find(tlvList, "DF0E").value;
            if (cardMode != null) {
                try {
                    int cardType = Integer.parseInt(cardMode, 16);
                    BBDeviceController.CheckCardMode cardTypeEnum = null;
                    switch (cardType) {
                        case 0x01:
                            cardTypeEnum = BBDeviceController.CheckCardMode.SWIPE;
                            break;
                        case 0x02:
                            cardTypeEnum = BBDeviceController.CheckCardMode.INSERT;
                            break;
                        case 0x03:
                            cardTypeEnum = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
                            break;
                        case 4:
                            cardTypeEnum = BBDeviceController.CheckCardMode.TAP;
                            break;
                        default:
                            sendPacket(CommandCode.CARD_MODE_REQUEST_ACK, (byte) 0x0C);
                            return;
                    }
                    sendPacket(CommandCode.CARD_MODE_REQUEST_ACK, (byte) 0);
                    if (silent) return;
                    controller.onWaitingForCard(cardTypeEnum);
                    return;
                } catch (Exception e) {
                    sendPacket(CommandCode.CARD_MODE_REQUEST_ACK, (byte) 0x0C);
                }
            } else {
                sendPacket(CommandCode.CARD_MODE_REQUEST_ACK, (byte) 0x0C);
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.PIN_ENTRY_RESPONSE)) {
            // No ACK is sent for this command. DF35 00 reports CANCEL with an empty map. DF35 01
            // is ignored.
            String cancelResult = TlvParser.find(tlvList, "DF35").value;
            String status = TlvParser.find(tlvList, "DE").value;
            String pinSource = TlvParser.find(tlvList, "DF8205").value;
            if (cancelResult != null) {
                try {
                    int tlvResult = Integer.parseInt(cancelResult, 16);
                    boolean success = false;
                    switch (tlvResult) {
                        case 0x01:
                            success = false;
                            break;
                        case 0:
                            success = true;
                            break;
                        default:
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                    }
                    if (!success) return;
                    Hashtable<String, String> pinData = new Hashtable<String, String>();
                    controller.onReturnPinEntryResult(BBDeviceController.PinEntryResult.CANCEL, pinData);
                    return;
                } catch (Exception e) {
                    controller.onError(BBDeviceController.Error.UNKNOWN, "");
                }
            } else if (status != null) {
                try {
                    int tlvResult = Integer.parseInt(status, 16);
                    boolean success = false;
                    switch (tlvResult) {
                        case 0x00:
                            success = true;
                            break;
                        case 0x01:
                            success = false;
                            break;
                        default:
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                    }
                    if (!success) {
                        controller.onError(BBDeviceController.Error.CMD_NOT_AVAILABLE, "");
                        return;
                    }
                    if (silent) return;
                    // Here the source defaults to KEYPAD when DF8205 is absent, while PIN_REQUEST
                    // below defaults to PHONE. In both, only the value 00 selects PHONE.
                    BBDeviceController.PinEntrySource source = BBDeviceController.PinEntrySource.KEYPAD;
                    if (pinSource != null) {
                        int sourceCode = Integer.parseInt(pinSource, 16);
                        if (sourceCode == 0) source = BBDeviceController.PinEntrySource.PHONE;
                        else
                            source = BBDeviceController.PinEntrySource.KEYPAD;
                    }
                    controller.onRequestPinEntry(source);
                    return;
                } catch (Exception e) {
                    controller.onError(BBDeviceController.Error.UNKNOWN, "");
                }
            } else controller.onError(BBDeviceController.Error.UNKNOWN, "");
        } else if (Arrays.equals(packet.getCommand(), CommandCode.PIN_ENTRY_RESULT)) {
            String resultCode = TlvParser.find(tlvList, "DF51").value;
            String epb = TlvParser.find(tlvList, "CE").value;
            String ksn = TlvParser.find(tlvList, "DF05").value;
            String randomNumber = TlvParser.find(tlvList, "CA").value;
            String encWorkingKey = TlvParser.find(tlvList, "DF5C").value;
            if (resultCode != null) {
                try {
                    int pinEntryResult = Integer.parseInt(resultCode, 16);
                    BBDeviceController.PinEntryResult
                            pinEntryResultEnum =
                            null;
                    switch (pinEntryResult) {
                        case 0x00:
                            pinEntryResultEnum = BBDeviceController.PinEntryResult.ENTERED;
                            break;
                        case 0x01:
                            pinEntryResultEnum = BBDeviceController.PinEntryResult.CANCEL;
                            break;
                        case 0x02:
                            pinEntryResultEnum = BBDeviceController.PinEntryResult.TIMEOUT;
                            break;
                        case 0x03:
                            pinEntryResultEnum = BBDeviceController.PinEntryResult.KEY_ERROR;
                            break;
                        case 0x04:
                            pinEntryResultEnum = BBDeviceController.PinEntryResult.BYPASS;
                            break;
                        case 0x05:
                            pinEntryResultEnum = BBDeviceController.PinEntryResult.WRONG_PIN_LENGTH;
                            break;
                        case 0x06:
                            pinEntryResultEnum = BBDeviceController.PinEntryResult.INCORRECT_PIN;
                            break;
                        default:
                            sendPacket(CommandCode.PIN_ENTRY_RESULT_ACK, (byte) 0x0C);
                            return;
                    }

                    // Absent tags become "", so the map always holds all four keys.
                    if (epb == null) epb = "";
                    if (ksn == null) ksn = "";
                    if (randomNumber == null) randomNumber = "";
                    if (encWorkingKey == null) encWorkingKey = "";
                    Hashtable<String, String> pinData = new Hashtable<String, String>();
                    pinData.put("epb", epb);
                    pinData.put("ksn", ksn);
                    pinData.put("randomNumber", randomNumber);
                    pinData.put("encWorkingKey", encWorkingKey);
                    sendPacket(CommandCode.PIN_ENTRY_RESULT_ACK, (byte) 0);
                    if (silent) return;
                    controller.onReturnPinEntryResult(pinEntryResultEnum, pinData);
                    return;
                } catch (Exception e) {
                    sendPacket(CommandCode.PIN_ENTRY_RESULT_ACK, (byte) 0x0C);
                }
            } else {
                sendPacket(CommandCode.PIN_ENTRY_RESULT_ACK, (byte) 0x0C);
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.PIN_ENTRY_RESULT_EXT)) {
            String resultCode = TlvParser.find(tlvList, "DF51").value;
            String epb = TlvParser.find(tlvList, "CE").value;
            String ksn = TlvParser.find(tlvList, "DF05").value;
            String randomNumber = TlvParser.find(tlvList, "CA").value;
            String encWorkingKey = TlvParser.find(tlvList, "DF5C").value;
            if (resultCode != null) {
                try {
                    int pinEntryResult = Integer.parseInt(resultCode, 16);
                    BBDeviceController.PinEntryResult
                            pinEntryResultEnum =
                            null;
                    switch (pinEntryResult) {
                        case 0x00:
                            pinEntryResultEnum = BBDeviceController.PinEntryResult.ENTERED;
                            break;
                        case 0x01:
                            pinEntryResultEnum = BBDeviceController.PinEntryResult.CANCEL;
                            break;
                        case 0x02:
                            pinEntryResultEnum = BBDeviceController.PinEntryResult.TIMEOUT;
                            break;
                        case 0x03:
                            pinEntryResultEnum = BBDeviceController.PinEntryResult.KEY_ERROR;
                            break;
                        case 0x04:
                            pinEntryResultEnum = BBDeviceController.PinEntryResult.BYPASS;
                            break;
                        case 0x05:
                            pinEntryResultEnum = BBDeviceController.PinEntryResult.WRONG_PIN_LENGTH;
                            break;
                        case 0x06:
                            pinEntryResultEnum = BBDeviceController.PinEntryResult.INCORRECT_PIN;
                            break;
                        default:
                            sendPacket(CommandCode.PIN_ENTRY_RESULT_EXT_ACK, (byte) 0x0C);
                            return;
                    }

                    if (epb == null) epb = "";
                    if (ksn == null) ksn = "";
                    if (randomNumber == null) randomNumber = "";
                    if (encWorkingKey == null) encWorkingKey = "";
                    Hashtable<String, String> pinData = new Hashtable<String, String>();
                    pinData.put("epb", epb);
                    pinData.put("ksn", ksn);
                    pinData.put("randomNumber", randomNumber);
                    pinData.put("encWorkingKey", encWorkingKey);
                    sendPacket(CommandCode.PIN_ENTRY_RESULT_EXT_ACK, (byte) 0);
                    if (silent) return;
                    controller.onReturnPinEntryResult(pinEntryResultEnum, pinData);
                    return;
                } catch (Exception e) {
                    sendPacket(CommandCode.PIN_ENTRY_RESULT_EXT_ACK, (byte) 0x0C);
                }
            } else {
                sendPacket(CommandCode.PIN_ENTRY_RESULT_EXT_ACK, (byte) 0x0C);
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.ENCRYPT_DATA_RESPONSE)) {
            // No ACK is sent, and status 00 has no callback. A missing or unparsable DE is ignored
            // without any error.
            String status = TlvParser.find(tlvList, "DE").value;
            String encData = TlvParser.find(tlvList, "DF1F").value;
            String ksn = TlvParser.find(tlvList, "DF06").value;
            try {
                int statusCode = Integer.parseInt(status, 16);
                switch (statusCode) {
                    case 0:
                        return;
                    case 1:
                        controller.onError(BBDeviceController.Error.CMD_NOT_AVAILABLE, "");
                        return;
                }
                controller.onError(BBDeviceController.Error.UNKNOWN, "");
                return;
            } catch (Exception e) {
                return;
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.ENCRYPT_DATA_RESULT)) {
            String status = TlvParser.find(tlvList, "DE").value;
            String encData = TlvParser.find(tlvList, "DF1F").value;
            String ksn = TlvParser.find(tlvList, "DF06").value;
            String mac = TlvParser.find(tlvList, "DF0B").value;
            String randomNumber = TlvParser.find(tlvList, "CA").value;
            String errorMessage = TlvParser.find(tlvList, "DF822D").value;
            try {
                int statusCode = Integer.parseInt(status, 16);
                boolean success = false;
                switch (statusCode) {
                    case 0:
                        success = true;
                        break;
                    case 1:
                        success = false;
                        break;
                    default:
                        sendPacket(CommandCode.ENCRYPT_DATA_RESULT_ACK, (byte) 0x0C);
                        return;
                }
                // On failure the map holds only errorMessage, and only when DF822D is present. On
                // success, absent tags are left out rather than set to "".
                Hashtable<String, String> encryptResult = new Hashtable<String, String>();
                if (success) {
                    if (encData != null) encryptResult.put("encData", encData);
                    if (ksn != null) encryptResult.put("ksn", ksn);
                    if (mac != null) encryptResult.put("mac", mac);
                    if (randomNumber != null) encryptResult.put("randomNumber", randomNumber);
                }
                if (errorMessage != null) encryptResult.put("errorMessage", HexUtil.hexToText(errorMessage));
                sendPacket(CommandCode.ENCRYPT_DATA_RESULT_ACK, (byte) 0);
                if (silent) return;
                controller.onReturnEncryptDataResult(success, encryptResult);
                return;
            } catch (Exception e) {
                sendPacket(CommandCode.ENCRYPT_DATA_RESULT_ACK, (byte) 0x0C);
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.EVENT_REQUEST)) {
            sendPacket(CommandCode.EVENT_REQUEST_ACK, (byte) 0);
            if (silent) return;
            controller.onEventRequest();
        } else if (Arrays.equals(packet.getCommand(), CommandCode.IGNORED_NOTICE)) {
            // empty branch
        } else if (Arrays.equals(packet.getCommand(), CommandCode.VALIDATION_RESPONSE)) {
            // A missing DE is ignored. Status 01 reports INPUT_INVALID with the DF822D text.
            // Status 00 has no callback.
            String status = TlvParser.find(tlvList, "DE").value;
            String errorMessage = TlvParser.find(tlvList, "DF822D").value;
            if (status != null) {
                try {
                    int statusCode = Integer.parseInt(status, 16);
                    boolean success = false;
                    switch (statusCode) {
                        case 1:
                            success = false;
                            break;
                        case 0:
                            success = true;
                            break;
                        default:
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                    }
                    if (!success) {
                        String message = HexUtil.hexToText(errorMessage);
                        controller.onError(BBDeviceController.Error.INPUT_INVALID, message);
                    }
                    return;
                } catch (Exception e) {
                    controller.onError(BBDeviceController.Error.UNKNOWN, "");
                }
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.EVENT_CONTINUE)) {
            sendPacket(CommandCode.EVENT_CONTINUE_ACK, (byte) 0);
            // A queued lastError is sent once as a QUEUED_DATA packet and then cleared. It is kept
            // as pendingPacket with retryCount reset, so a resend request can repeat it. Only when
            // nothing is queued is amountDeferred set and the controller told.
            if (!lastError.equals("")) {
                retryCount = 0;
                pendingPacket = new Packet(CommandCode.QUEUED_DATA, (byte) 0, (byte) 0, HexUtil.toBytes(lastError));
                lastError = "";
                link.send(pendingPacket);
            } else {
                amountDeferred = true;
                if (!silent) controller.onEventContinue();
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.COMMAND_STATUS)) {
            // Only status 01 produces a callback, as CMD_NOT_AVAILABLE. A missing DE is ignored.
            String status = TlvParser.find(tlvList, "DE").value;
            if (status != null) {
                try {
                    int statusCode = Integer.parseInt(status, 16);
                    boolean success = false;
                    switch (statusCode) {
                        case 1:
                            success = false;
                            break;
                        case 0:
                            success = true;
                            break;
                        default:
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                    }
                    if (!success) controller.onError(BBDeviceController.Error.CMD_NOT_AVAILABLE, "");
                    return;
                } catch (Exception e) {
                    controller.onError(BBDeviceController.Error.UNKNOWN, "");
                }
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.SELECT_APPLICATION)) {
            String appNames = TlvParser.find(tlvList, "DF27").value;
            String flagCode = TlvParser.find(tlvList, "DF3E").value;
            if (appNames != null && flagCode != null) {
                // Names end at each zero byte, and empty names are skipped. For example, 41 42 00
                // 00 43 44 00 gives ["AB", "CD"]. Bytes after the last zero are dropped, and if no
                // name results, the request is answered with 0x0C.
                byte[] nameBytes = HexUtil.toBytes(appNames);
                List<String> appList = new ArrayList<String>();
                ByteArrayOutputStream nameStream = new ByteArrayOutputStream();
                // names are separated by zero bytes
                for (int index = 0; index < nameBytes.length; ++index) {
                    if (nameBytes[index] != 0) {
                        nameStream.write(nameBytes[index]);
                    } else if (nameStream.size() > 0) {
                        appList.add(new String(nameStream.toByteArray()));
                        nameStream.reset();
                    }
                }
                if (appList.size() == 0) {
                    sendPacket(CommandCode.SELECT_APPLICATION_ACK, (byte) 0x0C);
                    return;
                }
                // DF3E must be 00 or 01. Any other value is answered with 0x0C before any ACK of
                // success.
                boolean flag = false;
                try {
                    int flagValue = Integer.parseInt(flagCode, 16);
                    switch (flagValue) {
                        case 1:
                            flag = true;
                            break;
                        case 0:
                            flag = false;
                            break;
                        default:
                            sendPacket(CommandCode.SELECT_APPLICATION_ACK, (byte) 0x0C);
                            return;
                    }
                } catch (Exception e) {
                    sendPacket(CommandCode.SELECT_APPLICATION_ACK, (byte) 0x0C);
                    return;
                }
                sendPacket(CommandCode.SELECT_APPLICATION_ACK, (byte) 0);
                if (silent) return;
                controller.onRequestSelectApplication(appList, flag);
            } else {
                sendPacket(CommandCode.SELECT_APPLICATION_ACK, (byte) 0x0C);
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.IGNORED_APP_NOTICE)) {
            // empty branch
        } else if (Arrays.equals(packet.getCommand(), CommandCode.PIN_REQUEST)) {
            String pinSource = TlvParser.find(tlvList, "DF8205").value;
            sendPacket(CommandCode.PIN_REQUEST_ACK, (byte) 0);

            if (silent) return;
            // Default source when DF8205 is absent. An unparsable DF8205 throws out of this branch
            // after the ACK has already been sent.
            BBDeviceController.PinEntrySource source = BBDeviceController.PinEntrySource.PHONE;
            if (pinSource != null) {
                int sourceCode = Integer.parseInt(pinSource, 16);
                if (sourceCode == 0) source = BBDeviceController.PinEntrySource.PHONE;
                else
                    source = BBDeviceController.PinEntrySource.KEYPAD;
            }
            controller.onRequestPinEntry(source);
        } else if (Arrays.equals(packet.getCommand(), CommandCode.IGNORED_PIN_NOTICE)) {
            // empty branch
        } else if (Arrays.equals(packet.getCommand(), CommandCode.DATA_NOTICE)) {
            String dataDF3B = TlvParser.find(tlvList, "DF3B").value;
            String dataDF3C = TlvParser.find(tlvList, "DF3C").value;
            String dataDF3D = TlvParser.find(tlvList, "DF3D").value;
            // DF3B is checked first, then DF3C, then DF3D. In silent mode, DF3B completes a
            // pending DATA_REQUEST by feeding byte 0 to onByteReceived, which needs pendingPacket
            // to be set.
            if (dataDF3B != null) {
                sendPacket(CommandCode.DATA_NOTICE_ACK, (byte) 0);
                if (silent) {
                    if (Arrays.equals(pendingPacket.getCommand(), CommandCode.DATA_REQUEST))
                        onByteReceived((byte) 0);
                } else
                    controller.onReceiveDataDF3B(dataDF3B);
            } else if (dataDF3C != null) {
                sendPacket(CommandCode.DATA_NOTICE_ACK, (byte) 0);
                if (silent) return;
                controller.onReceiveDataDF3C(dataDF3C);
            } else if (dataDF3D != null) {
                sendPacket(CommandCode.DATA_NOTICE_ACK, (byte) 0);
                if (silent) return;
                controller.onReceiveDataDF3D(dataDF3D);
            } else {
                sendPacket(CommandCode.DATA_NOTICE_ACK, (byte) 0x0C);
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.IGNORED_TEXT_NOTICE)) {
            // empty branch
        } else if (Arrays.equals(packet.getCommand(), CommandCode.TRANSACTION_RESULT)) {
            String resultCode = TlvParser.find(tlvList, "DF2A").value;
            String amountOther = TlvParser.find(tlvList, "9F04").value;
            if (resultCode != null) {
                try {
                    int result = Integer.parseInt(resultCode, 16);
                    // The starting value is always overwritten. Codes 0F to 13 and above 14 are
                    // answered with 0x0C.
                    BBDeviceController.TransactionResult transactionResult = BBDeviceController.TransactionResult.APPROVED;
                    switch (result) {
                        case 0x00:
                            transactionResult = BBDeviceController.TransactionResult.APPROVED;
                            break;
                        case 0x01:
                            transactionResult = BBDeviceController.TransactionResult.TERMINATED;
                            break;
                        case 0x02:
                            transactionResult = BBDeviceController.TransactionResult.DECLINED;
                            break;
                        case 0x03:
                            transactionResult = BBDeviceController.TransactionResult.CANCEL;
                            break;
                        case 0x04:
                            transactionResult = BBDeviceController.TransactionResult.CAPK_FAIL;
                            break;
                        case 0x05:
                            transactionResult = BBDeviceController.TransactionResult.NOT_ICC;
                            break;
                        case 0x06:
                            transactionResult = BBDeviceController.TransactionResult.CARD_BLOCKED;
                            break;
                        case 0x07:
                            transactionResult = BBDeviceController.TransactionResult.DEVICE_ERROR;
                            break;
                        case 0x08:
                            transactionResult = BBDeviceController.TransactionResult.CARD_NOT_SUPPORTED;
                            break;
                        case 0x09:
                            transactionResult = BBDeviceController.TransactionResult.MISSING_MANDATORY_DATA;
                            break;
                        case 0x0A:
                            transactionResult = BBDeviceController.TransactionResult.NO_EMV_APPS;
                            break;
                        case 0x0B:
                            transactionResult = BBDeviceController.TransactionResult.INVALID_ICC_DATA;
                            break;
                        case 0x0C:
                            transactionResult = BBDeviceController.TransactionResult.CONDITION_NOT_SATISFIED;
                            break;
                        case 0x0D:
                            transactionResult = BBDeviceController.TransactionResult.APPLICATION_BLOCKED;
                            break;
                        case 0x0E:
                            transactionResult = BBDeviceController.TransactionResult.NOT_ACCEPTED;
                            break;
                        case 0x14:
                            transactionResult = BBDeviceController.TransactionResult.ICC_CARD_REMOVED;
                            break;
                        default:
                            sendPacket(CommandCode.TRANSACTION_RESULT_ACK, (byte) 0x0C);
                            return;
                    }
                    sendPacket(CommandCode.TRANSACTION_RESULT_ACK, (byte) 0);
                    if (silent) return;
                    controller.onReturnTransactionResult(transactionResult);
                } catch (Exception e) {
                    sendPacket(CommandCode.TRANSACTION_RESULT_ACK, (byte) 0x0C);
                }
            } else {
                sendPacket(CommandCode.TRANSACTION_RESULT_ACK, (byte) 0x0C);
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.EVENT_PROMPT)) {
            sendPacket(CommandCode.EVENT_PROMPT_ACK, (byte) 0);
            if (silent) return;
            controller.onEventPrompt();
        } else if (Arrays.equals(packet.getCommand(), CommandCode.IGNORED_EVENT_NOTICE)) {
            // empty branch
        } else if (Arrays.equals(packet.getCommand(), CommandCode.TLV_DATA_RESPONSE)) {
            String cancelResult = TlvParser.find(tlvList, "DF35").value;
            if (cancelResult != null) {
                try {
                    int resultCode = Integer.parseInt(cancelResult, 16);
                    boolean cancelled = false;
                    switch (resultCode) {
                        case 0:
                            cancelled = true;
                            break;
                        case 1:
                            cancelled = false;
                            break;
                        default:
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                    }
                    // A confirmed cancel (DF35 00) reports an empty PAN during a PAN-only read and
                    // a failed TLV result otherwise. DF35 01 is ignored, and no ACK is sent for
                    // this command.
                    if (cancelled) {
                        if (amountPending) controller.onReturnPan("");
                        else
                            controller.onReturnTlvData(false, "");
                    }
                    return;
                } catch (Exception e) {
                    controller.onError(BBDeviceController.Error.UNKNOWN, "");
                }
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.TLV_DATA)) {
            String tlvData = TlvParser.find(tlvList, "DF46").value;
            // The TLV_DATA ACK goes out before the content is checked, so an empty or missing DF46
            // is still acknowledged with status 0.
            sendPacket(CommandCode.TLV_DATA_ACK, (byte) 0);
            if (tlvData != null && tlvData.length() > 0) {
                // Here amountPending is only read. Only the card-result branch clears it.
                if (amountPending) {
                    try {
                        Hashtable<String, String> decoded = BBDeviceController.decodeTlv(tlvData);
                        // The PAN comes from tag 5A and otherwise from C4. Padding f/F becomes X,
                        // and trailing X are cut, so "123456FFFF" is reported as "123456".
                        String cardNumber = decoded.get("5A");
                        if (cardNumber == null) cardNumber = decoded.get("C4");
                        if (cardNumber == null) cardNumber = "";
                        cardNumber = cardNumber.replaceAll("f", "X").replaceAll("F", "X");
                        while (cardNumber.endsWith("X"))
                            cardNumber = cardNumber.substring(0, cardNumber.length() - 1);
                        if (!silent) controller.onReturnPan(cardNumber);
                    } catch (Exception e) {
                        if (!silent) controller.onReturnPan("");
                    }
                } else if (!silent) {
                    controller.onReturnTlvData(true, tlvData);
                }
            } else if (amountPending) {
                if (!silent) controller.onReturnPan("");
            } else if (!silent) {
                controller.onReturnTlvData(false, (String) null);
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.RAW_DATA)) {
            sendPacket(CommandCode.RAW_DATA_ACK, (byte) 0);
            if (silent) return;
            controller.onReturnRawData(HexUtil.toHex(packet.getData()));
        } else if (Arrays.equals(packet.getCommand(), CommandCode.IGNORED_DATA_NOTICE)) {
            // empty branch
        } else if (Arrays.equals(packet.getCommand(), CommandCode.KSN_INFO)) {
            String pinKsn = TlvParser.find(tlvList, "DF05").value;
            String emvKsn = TlvParser.find(tlvList, "DF06").value;
            String trackKsn = TlvParser.find(tlvList, "DF07").value;
            String uid = TlvParser.find(tlvList, "D8").value;
            String csn = TlvParser.find(tlvList, "DF31").value;
            // PIN, EMV and track KSNs and the UID are all required. Only the CSN may be absent,
            // and it becomes "". No ACK is sent.
            if (pinKsn != null && emvKsn != null && trackKsn != null && uid != null) {
                String csnText = csn == null ? "" : csn;
                Hashtable<String, String> ksnInfo = new Hashtable<String, String>();
                ksnInfo.put("pinKsn", pinKsn);
                ksnInfo.put("emvKsn", emvKsn);
                ksnInfo.put("trackKsn", trackKsn);
                ksnInfo.put("uid", uid);
                ksnInfo.put("csn", csnText);
                controller.onReturnKsn(ksnInfo);
                return;
            }
            controller.onError(BBDeviceController.Error.UNKNOWN, "");
        } else if (Arrays.equals(packet.getCommand(), CommandCode.POWER_ON_ICC)) {
            String status = TlvParser.find(tlvList, "DE").value;
            String atr = TlvParser.find(tlvList, "DF13").value;
            String atrLength = TlvParser.find(tlvList, "DF42").value;
            String ksn = TlvParser.find(tlvList, "DF06").value;
            try {
                boolean success;
                switch (Integer.parseInt(status, 16)) {
                    case 0:
                        success = true;
                        break;
                    case 1:
                        success = false;
                        break;
                    default:
                        controller.onError(BBDeviceController.Error.UNKNOWN, "");
                        return;
                }
                String atrText = atr == null ? "" : atr;
                // A missing DF42 counts as length 0. The hex length is reported in decimal, so
                // "13" becomes "19".
                String atrLengthText = atrLength == null ? "0" : atrLength;
                String ksnText = ksn == null ? "" : ksn;
                Hashtable<String, String> iccData = new Hashtable<String, String>();
                iccData.put("atr", atrText);
                iccData.put("atrLength", String.valueOf(Integer.parseInt(atrLengthText, 16)));
                iccData.put("ksn", ksnText);
                controller.onReturnPowerOnIccResult(success, iccData);
                return;
            } catch (Exception e) {
                controller.onError(BBDeviceController.Error.UNKNOWN, "");
                return;
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.POWER_OFF_ICC)) {
            String status = TlvParser.find(tlvList, "DE").value;
            try {
                boolean success;
                switch (Integer.parseInt(status, 16)) {
                    case 0:
                        success = true;
                        break;
                    case 1:
                        success = false;
                        break;
                    default:
                        controller.onError(BBDeviceController.Error.UNKNOWN, "");
                        return;
                }
                controller.onReturnPowerOffIccResult(success);
                return;
            } catch (Exception e) {
                controller.onError(BBDeviceController.Error.UNKNOWN, "");
                return;
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.APDU_RESULT)) {
            String status = TlvParser.find(tlvList, "DE").value;
            String apduLength = TlvParser.find(tlvList, "DF43").value;
            String apdu = TlvParser.find(tlvList, "DF15").value;
            try {
                boolean success;
                switch (Integer.parseInt(status, 16)) {
                    case 0:
                        success = true;
                        break;
                    case 1:
                        success = false;
                        break;
                    default:
                        controller.onError(BBDeviceController.Error.UNKNOWN, "");
                        return;
                }
                Hashtable<String, String> apduData = null;
                // A successful result must carry DF15, or an UNKNOWN error is raised. A failed
                // result passes a null map.
                if (success) {
                    if (apdu == null) {
                        controller.onError(BBDeviceController.Error.UNKNOWN, "");
                        return;
                    }
                    apduData = new Hashtable<String, String>();
                    apduData.put("apdu", apdu);
                    if (apduLength != null) {
                        apduData.put("apduLength", String.valueOf(Integer.parseInt(apduLength, 16)));
                    }
                }
                controller.onReturnApduResult(success, apduData);
                return;
            } catch (Exception e) {
                controller.onError(BBDeviceController.Error.UNKNOWN, "");
                return;
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.READ_TERMINAL_SETTING)) {
            String statusCode = TlvParser.find(tlvList, "DF54").value;
            try {
                BBDeviceController.TerminalSettingStatus status;
                // The read status codes differ from the update codes below. Here 2 means
                // TAG_INCORRECT, and there it means LENGTH_INCORRECT.
                switch (Integer.parseInt(statusCode, 16)) {
                    case 0:
                        status = BBDeviceController.TerminalSettingStatus.SUCCESS;
                        break;
                    case 1:
                        status = BBDeviceController.TerminalSettingStatus.TAG_NOT_FOUND;
                        break;
                    case 2:
                        status = BBDeviceController.TerminalSettingStatus.TAG_INCORRECT;
                        break;
                    case 3:
                        status = BBDeviceController.TerminalSettingStatus.BOOTLOADER_NOT_SUPPORT;
                        break;
                    default:
                        controller.onError(BBDeviceController.Error.UNKNOWN, "");
                        return;
                }
                String settings = "";
                if (status == BBDeviceController.TerminalSettingStatus.SUCCESS) {
                    // re-join every returned TLV except the status tag
                    for (int index = 0; index < tlvList.size(); index++) {
                        TlvEntry entry = (TlvEntry) tlvList.get(index);
                        if (!entry.tag.equalsIgnoreCase("DF54")) {
                            settings = settings + entry.tag + entry.length + entry.value;
                        }
                    }
                    // A SUCCESS status with no tag besides DF54 is reported as UNKNOWN, not as an
                    // empty setting.
                    if (settings.equals("")) {
                        controller.onError(BBDeviceController.Error.UNKNOWN, "");
                        return;
                    }
                }
                controller.onReturnReadTerminalSettingResult(status, settings);
                return;
            } catch (Exception e) {
                controller.onError(BBDeviceController.Error.UNKNOWN, "");
                return;
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.UPDATE_TERMINAL_SETTING)) {
            String statusCode = TlvParser.find(tlvList, "DF55").value;
            try {
                BBDeviceController.TerminalSettingStatus status;
                switch (Integer.parseInt(statusCode, 16)) {
                    case 0:
                        status = BBDeviceController.TerminalSettingStatus.SUCCESS;
                        break;
                    case 1:
                        status = BBDeviceController.TerminalSettingStatus.TAG_NOT_FOUND;
                        break;
                    case 2:
                        status = BBDeviceController.TerminalSettingStatus.LENGTH_INCORRECT;
                        break;
                    case 3:
                        status = BBDeviceController.TerminalSettingStatus.TLV_INCORRECT;
                        break;
                    case 4:
                        status = BBDeviceController.TerminalSettingStatus.BOOTLOADER_NOT_SUPPORT;
                        break;
                    default:
                        controller.onError(BBDeviceController.Error.UNKNOWN, "");
                        return;
                }
                controller.onReturnUpdateTerminalSettingResult(status);
                return;
            } catch (Exception e) {
                controller.onError(BBDeviceController.Error.UNKNOWN, "");
                return;
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.ENCRYPT_PIN_RESULT)) {
            String status = TlvParser.find(tlvList, "DE").value;
            String epb = TlvParser.find(tlvList, "CE").value;
            String ksn = TlvParser.find(tlvList, "DF05").value;
            String randomNumber = TlvParser.find(tlvList, "CA").value;
            String encWorkingKey = TlvParser.find(tlvList, "DF5C").value;
            String errorMessage = TlvParser.find(tlvList, "DF822D").value;
            // A missing DE skips this check, and the PIN data is reported as on success. Status 01
            // reports a map that holds only the error text, when there is one.
            if (status != null) {
                try {
                    switch (Integer.parseInt(status, 16)) {
                        case 0:
                            break;
                        case 1: {
                            Hashtable<String, String> failure = new Hashtable<String, String>();
                            if (errorMessage != null) {
                                failure.put("errorMessage", HexUtil.hexToText(errorMessage));
                            }
                            controller.onReturnEncryptPinResult(failure);
                            return;
                        }
                        default:
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                    }
                } catch (Exception e) {
                    controller.onError(BBDeviceController.Error.UNKNOWN, "");
                    return;
                }
            }
            String epbText = epb == null ? "" : epb;
            String ksnText = ksn == null ? "" : ksn;
            String randomNumberText = randomNumber == null ? "" : randomNumber;
            String encWorkingKeyText = encWorkingKey == null ? "" : encWorkingKey;
            Hashtable<String, String> pinData = new Hashtable<String, String>();
            pinData.put("epb", epbText);
            pinData.put("ksn", ksnText);
            pinData.put("randomNumber", randomNumberText);
            pinData.put("encWorkingKey", encWorkingKeyText);
            if (errorMessage != null) {
                pinData.put("errorMessage", HexUtil.hexToText(errorMessage));
            }
            controller.onReturnEncryptPinResult(pinData);
        } else if (Arrays.equals(packet.getCommand(), CommandCode.ECHO_TEST)) {
            String pattern = TlvParser.find(tlvList, "DF45").value;
            if (pattern == null) {
                LinkTester.finishTest(false);
                return;
            }
            // every byte must echo its own index
            byte[] patternBytes = HexUtil.toBytes(pattern);
            // Byte i must equal i mod 256, so "000102" passes, and an empty DF45 passes too. A
            // missing DF45 fails the test.
            for (int index = 0; index < patternBytes.length; index++) {
                if ((patternBytes[index] & 0xff) != (index & 0xff)) {
                    LinkTester.finishTest(false);
                    return;
                }
            }
            LinkTester.finishTest(true);
        } else if (Arrays.equals(packet.getCommand(), CommandCode.CONFIRM_REQUEST)) {
            String status = TlvParser.find(tlvList, "DE").value;
            try {
                boolean confirmed;
                switch (Integer.parseInt(status, 16)) {
                    case 0:
                        confirmed = true;
                        break;
                    case 1:
                        confirmed = false;
                        break;
                    default:
                        sendPacket(CommandCode.CONFIRM_REQUEST_ACK, (byte) 0x0C);
                        return;
                }
                sendPacket(CommandCode.CONFIRM_REQUEST_ACK, (byte) 0);
                if (silent) return;
                controller.onReturnConfirmResult(confirmed);
            } catch (Exception e) {
                sendPacket(CommandCode.CONFIRM_REQUEST_ACK, (byte) 0x0C);
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.AMOUNT_RESPONSE)) {
            // No ACK is sent for this command. DF35 takes precedence over DE, and a packet with
            // neither is reported as UNKNOWN.
            String status = TlvParser.find(tlvList, "DE").value;
            String cancelResult = TlvParser.find(tlvList, "DF35").value;
            try {
                if (cancelResult != null) {
                    boolean cancelled;
                    switch (Integer.parseInt(cancelResult, 16)) {
                        case 0:
                            cancelled = true;
                            break;
                        case 1:
                            cancelled = false;
                            break;
                        default:
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                    }
                    controller.onReturnAmountCancelResult(cancelled);
                    return;
                }
                if (status != null) {
                    boolean success;
                    switch (Integer.parseInt(status, 16)) {
                        case 0:
                            success = true;
                            break;
                        case 1:
                            success = false;
                            break;
                        default:
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                    }
                    controller.onReturnAmountRequestResult(success);
                    return;
                }
                controller.onError(BBDeviceController.Error.UNKNOWN, "");
            } catch (Exception e) {
                controller.onError(BBDeviceController.Error.UNKNOWN, "");
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.AMOUNT_RESULT)) {
            String amount = TlvParser.find(tlvList, "9F02").value;
            String cashbackAmount = TlvParser.find(tlvList, "9F03").value;
            String currencyCode = TlvParser.find(tlvList, "5F2A").value;
            String currencyExponent = TlvParser.find(tlvList, "5F36").value;
            String transactionType = TlvParser.find(tlvList, "9C").value;
            String status;
            if ((status = TlvParser.find(tlvList, "DF53").value) == null) {
                sendPacket(CommandCode.AMOUNT_RESULT_ACK, (byte) 0x0C);
                return;
            }
            try {
                switch (Integer.parseInt(status, 16)) {
                    case 0:
                        // The exponent is inserted as a decimal point counted from the right, then
                        // leading zeros are stripped, keeping one before the point. For example,
                        // 9F02 "000000001234" with 5F36 "02" becomes "0000000012.34" and then
                        // "12.34", and "000000000050" becomes "0.50".
                        if (amount != null && currencyCode != null && currencyExponent != null) {
                            int exponent;
                            if ((exponent = Integer.parseInt(currencyExponent, 16)) > 0) {
                                amount = amount.substring(0, amount.length() - exponent) + "."
                                        + amount.substring(amount.length() - exponent);
                            }
                            // With exponent 0, "000000001234" becomes "1234", and an all-zero
                            // amount is stripped to "". An exponent longer than the amount makes
                            // substring throw, and that is answered with 0x0C.
                            while (amount.startsWith("0") && !amount.startsWith("0."))
                                amount = amount.substring(1);
                            Hashtable<String, String> amountData = new Hashtable<String, String>();
                            amountData.put("amount", amount);
                            amountData.put("currencyCode", currencyCode);
                            sendPacket(CommandCode.AMOUNT_RESULT_ACK, (byte) 0);
                            if (!silent) controller.onReturnAmount(amountData);
                            return;
                        }
                        sendPacket(CommandCode.AMOUNT_RESULT_ACK, (byte) 0x0C);
                        return;
                    // Status 01 is reported as a confirmed amount cancel. Status 02 is only
                    // acknowledged, with no callback.
                    case 1:
                        sendPacket(CommandCode.AMOUNT_RESULT_ACK, (byte) 0);
                        if (!silent) controller.onReturnAmountCancelResult(true);
                        return;
                    case 2:
                        sendPacket(CommandCode.AMOUNT_RESULT_ACK, (byte) 0);
                        return;
                    default:
                        sendPacket(CommandCode.AMOUNT_RESULT_ACK, (byte) 0x0C);
                        return;
                }
            } catch (Exception e) {
                sendPacket(CommandCode.AMOUNT_RESULT_ACK, (byte) 0x0C);
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.PHONE_ENTRY_RESPONSE)) {
            String status = TlvParser.find(tlvList, "DE").value;
            String cancelResult = TlvParser.find(tlvList, "DF35").value;
            try {
                if (cancelResult != null) {
                    // No ACK is sent here. DF35 00 is a confirmed cancel and 01 is
                    // CMD_NOT_AVAILABLE. DE 00 needs no callback.
                    switch (Integer.parseInt(cancelResult, 16)) {
                        case 0:
                            controller.onReturnPhoneNumber(BBDeviceController.PhoneEntryResult.CANCEL, "");
                            return;
                        case 1:
                            controller.onError(BBDeviceController.Error.CMD_NOT_AVAILABLE, "");
                            return;
                        default:
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                    }
                }
                if (status != null) {
                    switch (Integer.parseInt(status, 16)) {
                        case 0:
                            return;
                        case 1:
                            controller.onError(BBDeviceController.Error.CMD_NOT_AVAILABLE, "");
                            return;
                        default:
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                    }
                }
                controller.onError(BBDeviceController.Error.UNKNOWN, "");
            } catch (Exception e) {
                controller.onError(BBDeviceController.Error.UNKNOWN, "");
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.PHONE_ENTRY_RESULT)) {
            String cancelResult = TlvParser.find(tlvList, "DF35").value;
            String entryResult = TlvParser.find(tlvList, "DF56").value;
            String phoneNumber = TlvParser.find(tlvList, "DF2D").value;
            try {
                // A DF35 cancel takes precedence over DF56. Both its 00 and 01 are acknowledged
                // with status 0, and only 00 reports CANCEL.
                if (cancelResult != null) {
                    switch (Integer.parseInt(cancelResult, 16)) {
                        case 0:
                            sendPacket(CommandCode.PHONE_ENTRY_RESULT_ACK, (byte) 0);
                            if (!silent) controller.onReturnPhoneNumber(BBDeviceController.PhoneEntryResult.CANCEL, "");
                            return;
                        case 1:
                            sendPacket(CommandCode.PHONE_ENTRY_RESULT_ACK, (byte) 0);
                            controller.onError(BBDeviceController.Error.CMD_NOT_AVAILABLE, "");
                            return;
                        default:
                            sendPacket(CommandCode.PHONE_ENTRY_RESULT_ACK, (byte) 0x0C);
                            return;
                    }
                }
                if (entryResult != null) {
                    BBDeviceController.PhoneEntryResult phoneEntryResult;
                    switch (Integer.parseInt(entryResult, 16)) {
                        case 0: {
                            if (phoneNumber == null) {
                                sendPacket(CommandCode.PHONE_ENTRY_RESULT_ACK, (byte) 0x0C);
                                return;
                            }
                            // each byte holds one digit
                            byte[] digits = HexUtil.toBytes(phoneNumber);
                            phoneNumber = "";
                            for (int index = 0; index < digits.length; index++) {
                                // Each byte is appended as its signed decimal value, so 01 02 03
                                // gives "123", and a byte 0A appends "10".
                                phoneNumber = phoneNumber + digits[index];
                            }
                            phoneEntryResult = BBDeviceController.PhoneEntryResult.ENTERED;
                            break;
                        }
                        case 1:
                            phoneEntryResult = BBDeviceController.PhoneEntryResult.TIMEOUT;
                            break;
                        case 2:
                            phoneEntryResult = BBDeviceController.PhoneEntryResult.WRONG_LENGTH;
                            break;
                        case 3:
                            phoneEntryResult = BBDeviceController.PhoneEntryResult.CANCEL;
                            break;
                        case 4:
                            phoneEntryResult = BBDeviceController.PhoneEntryResult.BYPASS;
                            break;
                        default:
                            sendPacket(CommandCode.PHONE_ENTRY_RESULT_ACK, (byte) 0x0C);
                            return;
                    }
                    // Only ENTERED carries a number. For the other results DF2D is passed through
                    // as sent, and it becomes "" when absent.
                    String number = phoneNumber == null ? "" : phoneNumber;
                    sendPacket(CommandCode.PHONE_ENTRY_RESULT_ACK, (byte) 0);
                    if (!silent) controller.onReturnPhoneNumber(phoneEntryResult, number);
                    return;
                }
                sendPacket(CommandCode.PHONE_ENTRY_RESULT_ACK, (byte) 0x0C);
            } catch (Exception e) {
                sendPacket(CommandCode.PHONE_ENTRY_RESULT_ACK, (byte) 0x0C);
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.COMMAND_RESULT)) {
            String status = TlvParser.find(tlvList, "DE").value;
            String commandCode = TlvParser.find(tlvList, "DF59").value;
            // DF59 must be exactly four hex characters, the two command bytes being answered.
            if (status != null && commandCode != null && commandCode.length() == 4) {
                try {
                    byte[] command = HexUtil.toBytes(commandCode);
                    switch (Integer.parseInt(status, 16)) {
                        // On success, the input, application and queued-data commands finish with
                        // no callback. Cancel commands report their own results. Any other command
                        // is UNKNOWN.
                        case 0:
                            if (Arrays.equals(command, CommandCode.CANCEL_CHECK_CARD)) {
                                controller.onReturnCancelCheckCardResult(true);
                                return;
                            }
                            if (!Arrays.equals(command, CommandCode.INPUT_COMMAND)) {
                                if (Arrays.equals(command, CommandCode.CANCEL_PIN_REQUEST)) {
                                    controller.onReturnPinEntryResult(BBDeviceController.PinEntryResult.CANCEL, null);
                                    return;
                                }
                                if (!Arrays.equals(command, CommandCode.APPLICATION_COMMAND) && !Arrays.equals(command, CommandCode.QUEUED_DATA)) {
                                    if (Arrays.equals(command, CommandCode.CANCEL_AMOUNT)) {
                                        controller.onReturnAmountCancelResult(true);
                                        return;
                                    }
                                    if (Arrays.equals(command, CommandCode.CANCEL_PIN_ENTRY)) {
                                        controller.onReturnPinEntryResult(BBDeviceController.PinEntryResult.CANCEL, null);
                                        return;
                                    }
                                    controller.onError(BBDeviceController.Error.UNKNOWN, "");
                                    return;
                                }
                            }
                            return;
                        // On failure, only the two cancel results that report a boolean get false.
                        // The other known commands report CMD_NOT_AVAILABLE.
                        case 1:
                            if (Arrays.equals(command, CommandCode.CANCEL_CHECK_CARD)) {
                                controller.onReturnCancelCheckCardResult(false);
                                return;
                            }
                            if (Arrays.equals(command, CommandCode.INPUT_COMMAND)) {
                                controller.onError(BBDeviceController.Error.CMD_NOT_AVAILABLE, "");
                                return;
                            }
                            if (Arrays.equals(command, CommandCode.CANCEL_PIN_REQUEST)) {
                                controller.onError(BBDeviceController.Error.CMD_NOT_AVAILABLE, "");
                                return;
                            }
                            if (Arrays.equals(command, CommandCode.APPLICATION_COMMAND)) {
                                controller.onError(BBDeviceController.Error.CMD_NOT_AVAILABLE, "");
                                return;
                            }
                            if (Arrays.equals(command, CommandCode.QUEUED_DATA)) {
                                controller.onError(BBDeviceController.Error.CMD_NOT_AVAILABLE, "");
                                return;
                            }
                            if (Arrays.equals(command, CommandCode.CANCEL_AMOUNT)) {
                                controller.onReturnAmountCancelResult(false);
                                return;
                            }
                            if (Arrays.equals(command, CommandCode.CANCEL_PIN_ENTRY)) {
                                controller.onError(BBDeviceController.Error.CMD_NOT_AVAILABLE, "");
                                return;
                            }
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                        default:
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                    }
                } catch (Exception e) {
                    controller.onError(BBDeviceController.Error.UNKNOWN, "");
                    return;
                }
            }
            // Reached only when DE or DF59 is missing, or DF59 has the wrong length, because every
            // case above returns.
            controller.onError(BBDeviceController.Error.UNKNOWN, "");
        } else if (Arrays.equals(packet.getCommand(), CommandCode.APDU_RESPONSE)) {
            String response = TlvParser.find(tlvList, "DF2C").value;
            String valueDF2E = TlvParser.find(tlvList, "DF2E").value;
            // DF2C is required. Without it the caller gets UNKNOWN, and the sequence position
            // stays where it was.
            if (response == null) {
                controller.onError(BBDeviceController.Error.UNKNOWN, "");
                return;
            }
            // Outside a configured sequence, the single response goes straight back to the caller
            // and no sequence state is touched.
            if (!configured) {
                controller.onReturnCommandResponse(response);
                return;
            }
            // When configured, each APDU response is stored in errorMessages under
            // tagIds[keyIndex], and the next command is sent while keyIds still has entries.
            // tagIds must therefore be at least as long as keyIds. A failing intermediate response
            // does not stop the sequence; only the last one is checked.
            if (keyIndex < keyIds.length) {
                errorMessages.put(DeviceCommands.tagIds[keyIndex], response);
                if (++keyIndex < keyIds.length) {
                    sendNextCommand();
                }
            }
            // Once the last key is answered, in the same call that advanced keyIndex, the response
            // is stored again under the last tag, overwriting it with the same value. keyIds must
            // not be empty, or keyIndex - 1 indexes at -1.
            if (keyIndex >= keyIds.length) {
                errorMessages.put(DeviceCommands.tagIds[keyIndex - 1], response);
                // "9000" is the success status word
                if (!response.endsWith("9000")) {
                    controller.onReturnCommandResponses(errorMessages);
                    return;
                }
                finishCommandSequence();
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.OTA_DATA)) {
            // The whole payload goes to the OTA controller as hex, without TLV lookup. Any
            // Throwable it raises is reported as UNKNOWN.
            String otaData = HexUtil.toHex(packet.getData());
            try {
                BBDeviceOTAController.getInstance(null, null)
                        .internalFunction1(false, otaData);
            } catch (Throwable e) {
                controller.onError(BBDeviceController.Error.UNKNOWN, "");
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.PRINT_STATUS)) {
            String resultCode;
            // No ACK is sent for this command. A success status is not reported, and an unknown
            // code is ignored. Only a failure reports the result and then onPrintFinished.
            if ((resultCode = TlvParser.find(tlvList, "DF52").value) != null) {
                BBDeviceController.PrintResult printResult;
                switch (Integer.parseInt(resultCode, 16)) {
                    case 0:
                        printResult = BBDeviceController.PrintResult.SUCCESS;
                        break;
                    case 1:
                        printResult = BBDeviceController.PrintResult.NO_PAPER;
                        break;
                    case 2:
                        printResult = BBDeviceController.PrintResult.WRONG_CMD;
                        break;
                    case 3:
                        printResult = BBDeviceController.PrintResult.OVERHEAT;
                        break;
                    case 4:
                        printResult = BBDeviceController.PrintResult.PRINTER_ERROR;
                        break;
                    default:
                        return;
                }
                if (!silent && printResult != BBDeviceController.PrintResult.SUCCESS) {
                    controller.onReturnPrintResult(printResult);
                    controller.onPrintFinished();
                }
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.PRINT_DATA_REQUEST)) {
            String reprintFlag = TlvParser.find(tlvList, "DF1A").value;
            String dataIndex = TlvParser.find(tlvList, "DF1B").value;
            String errorCode;
            int errorValue;
            // DF8222 is parsed as decimal, unlike the hex tags elsewhere. A nonzero error code is
            // acknowledged with status 0 and handed to handleErrorCode before the other tags are
            // checked.
            if ((errorCode = TlvParser.find(tlvList, "DF8222").value) != null
                    && (errorValue = Integer.parseInt(errorCode)) != 0) {
                sendPacket(CommandCode.PRINT_DATA_REQUEST_ACK, (byte) 0);
                handleErrorCode(errorValue);
                return;
            }
            if (reprintFlag == null || dataIndex == null) {
                sendPacket(CommandCode.PRINT_DATA_REQUEST_ACK, (byte) 0x0C);
                return;
            }
            // Any DF1A other than 00 counts as a reprint.
            boolean reprint = !reprintFlag.equalsIgnoreCase("00");
            int index = Integer.parseInt(dataIndex, 16);
            sendPacket(CommandCode.PRINT_DATA_REQUEST_ACK, (byte) 0);
            // The device index starts at 1 and the callback's at 0, so DF1B "01" asks for item 0.
            if (!silent) controller.onRequestPrintData(index - 1, reprint);
        } else if (Arrays.equals(packet.getCommand(), CommandCode.IGNORED_PRINT_NOTICE)) {
            // empty branch
        } else if (Arrays.equals(packet.getCommand(), CommandCode.PRINT_RESULT)) {
            String resultCode;
            if ((resultCode = TlvParser.find(tlvList, "DF52").value) == null) {
                sendPacket(CommandCode.PRINT_RESULT_ACK, (byte) 0x0C);
                return;
            }
            BBDeviceController.PrintResult printResult;
            switch (Integer.parseInt(resultCode, 16)) {
                case 0:
                    printResult = BBDeviceController.PrintResult.SUCCESS;
                    break;
                case 1:
                    printResult = BBDeviceController.PrintResult.NO_PAPER;
                    break;
                case 2:
                    printResult = BBDeviceController.PrintResult.WRONG_CMD;
                    break;
                case 3:
                    printResult = BBDeviceController.PrintResult.OVERHEAT;
                    break;
                case 4:
                    printResult = BBDeviceController.PrintResult.PRINTER_ERROR;
                    break;
                default:
                    sendPacket(CommandCode.PRINT_RESULT_ACK, (byte) 0x0C);
                    return;
            }
            sendPacket(CommandCode.PRINT_RESULT_ACK, (byte) 0);
            // Both callbacks are made for every result, success included, with the result first.
            if (!silent) {
                controller.onReturnPrintResult(printResult);
                controller.onPrintFinished();
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.PRINTER_STATE)) {
            String stateCode;
            if ((stateCode = TlvParser.find(tlvList, "DF8216").value) == null) {
                sendPacket(CommandCode.PRINTER_STATE_ACK, (byte) 0x0C);
                return;
            }
            boolean ready;
            switch (Integer.parseInt(stateCode, 16)) {
                case 0:
                    ready = true;
                    break;
                case 1:
                    ready = false;
                    break;
                default:
                    sendPacket(CommandCode.PRINTER_STATE_ACK, (byte) 0x0C);
                    return;
            }
            sendPacket(CommandCode.PRINTER_STATE_ACK, (byte) 0);
            if (!silent) {
                // Ready and not-ready are reported through separate callbacks. Only 00 means
                // ready.
                if (ready) {
                    controller.onPrinterReady();
                    return;
                }
                controller.onPrinterNotReady();
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.SETTING_RESPONSE)) {
            String cancelResult;
            // No ACK is sent. DF35 00 reports a failed setting result with empty data, and 01 is
            // ignored.
            if ((cancelResult = TlvParser.find(tlvList, "DF35").value) != null) {
                try {
                    switch (Integer.parseInt(cancelResult, 16)) {
                        case 0:
                            controller.onReturnSettingResult(false, "");
                            return;
                        case 1:
                            return;
                        default:
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                    }
                } catch (Exception e) {
                    controller.onError(BBDeviceController.Error.UNKNOWN, "");
                }
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.SETTING_RESULT)) {
            String status = TlvParser.find(tlvList, "DE").value;
            String settingData = TlvParser.find(tlvList, "DF7E").value;
            // Both 00 and 01 are acknowledged with status 0. A missing DF7E is reported as "".
            if (status != null) {
                try {
                    boolean success;
                    switch (Integer.parseInt(status, 16)) {
                        case 0:
                            success = true;
                            break;
                        case 1:
                            success = false;
                            break;
                        default:
                            sendPacket(CommandCode.SETTING_RESULT_ACK, (byte) 0x0C);
                            return;
                    }
                    sendPacket(CommandCode.SETTING_RESULT_ACK, (byte) 0);
                    String settingText = settingData == null ? "" : settingData;
                    if (silent) return;
                    controller.onReturnSettingResult(success, settingText);
                    return;
                } catch (Exception e) {
                    sendPacket(CommandCode.SETTING_RESULT_ACK, (byte) 0x0C);
                    return;
                }
            }
            sendPacket(CommandCode.SETTING_RESULT_ACK, (byte) 0x0C);
        } else if (Arrays.equals(packet.getCommand(), CommandCode.RECORD_LIST_RESPONSE)) {
            String cancelResult;
            // DF35 00 reports a null record list, and 01 is ignored. No ACK is sent.
            if ((cancelResult = TlvParser.find(tlvList, "DF35").value) != null) {
                try {
                    switch (Integer.parseInt(cancelResult, 16)) {
                        case 0:
                            controller.onReturnRecordList((String[]) null);
                            return;
                        case 1:
                            return;
                        default:
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                    }
                } catch (Exception e) {
                    controller.onError(BBDeviceController.Error.UNKNOWN, "");
                }
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.RECORD_LIST)) {
            String status = TlvParser.find(tlvList, "DE").value;
            String record = TlvParser.find(tlvList, "DF7F").value;
            if (status != null) {
                try {
                    switch (Integer.parseInt(status, 16)) {
                        // Statuses 00 and 01 are handled alike. Each non-empty DF7F is appended to
                        // logEntries and acknowledged.
                        case 0:
                        case 1: {
                            sendPacket(CommandCode.RECORD_LIST_ACK, (byte) 0);
                            String recordText;
                            // an empty record ends the list
                            if ((recordText = record == null ? "" : record).equals("")) {
                                // This branch only appends to logEntries and never clears it. The
                                // ENTRY_LIST branch uses the same list and the same DF7F tag.
                                String[] records = new String[logEntries.size()];
                                for (int index = 0; index < logEntries.size(); index++) {
                                    records[index] = logEntries.get(index);
                                }
                                if (!silent) controller.onReturnRecordList(records);
                                return;
                            }
                            logEntries.add(recordText);
                            return;
                        }
                        default:
                            sendPacket(CommandCode.RECORD_LIST_ACK, (byte) 0x0C);
                            return;
                    }
                } catch (Exception e) {
                    sendPacket(CommandCode.RECORD_LIST_ACK, (byte) 0x0C);
                    return;
                }
            }
            sendPacket(CommandCode.RECORD_LIST_ACK, (byte) 0x0C);
        } else if (Arrays.equals(packet.getCommand(), CommandCode.ENTRY_LIST_RESPONSE)) {
            String cancelResult;
            // DF35 00 reports a null entry list, and 01 is ignored. No ACK is sent.
            if ((cancelResult = TlvParser.find(tlvList, "DF35").value) != null) {
                try {
                    switch (Integer.parseInt(cancelResult, 16)) {
                        case 0:
                            controller.onReturnEntryList((String[]) null);
                            return;
                        case 1:
                            return;
                        default:
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                    }
                } catch (Exception e) {
                    controller.onError(BBDeviceController.Error.UNKNOWN, "");
                }
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.ENTRY_LIST)) {
            String status = TlvParser.find(tlvList, "DE").value;
            String entryData = TlvParser.find(tlvList, "DF7F").value;
            if (status != null) {
                try {
                    switch (Integer.parseInt(status, 16)) {
                        // Statuses 00 and 01 are handled alike. Each non-empty DF7F is appended to
                        // logEntries and acknowledged.
                        case 0:
                        case 1: {
                            sendPacket(CommandCode.ENTRY_LIST_ACK, (byte) 0);
                            String entryText;
                            // an empty entry ends the list
                            if ((entryText = entryData == null ? "" : entryData).equals("")) {
                                // The shared logEntries list is copied out whole when the empty
                                // closing entry arrives.
                                String[] entries = new String[logEntries.size()];
                                for (int index = 0; index < logEntries.size(); index++) {
                                    entries[index] = logEntries.get(index);
                                }
                                if (!silent) controller.onReturnEntryList(entries);
                                return;
                            }
                            logEntries.add(entryText);
                            return;
                        }
                        default:
                            sendPacket(CommandCode.ENTRY_LIST_ACK, (byte) 0x0C);
                            return;
                    }
                } catch (Exception e) {
                    sendPacket(CommandCode.ENTRY_LIST_ACK, (byte) 0x0C);
                    return;
                }
            }
            sendPacket(CommandCode.ENTRY_LIST_ACK, (byte) 0x0C);
        } else if (Arrays.equals(packet.getCommand(), CommandCode.CAPK_LIST)) {
            String status;
            if ((status = TlvParser.find(tlvList, "DE").value) != null) {
                try {
                    boolean success;
                    switch (Integer.parseInt(status, 16)) {
                        case 0:
                            success = true;
                            break;
                        case 1:
                            success = false;
                            break;
                        default:
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                    }
                    // A failed status reports a null list, not an empty one.
                    if (success) {
                        controller.onReturnCapkList(HexUtil.toCapkList(tlvList));
                        return;
                    }
                    controller.onReturnCapkList(null);
                    return;
                } catch (Exception e) {
                    controller.onError(BBDeviceController.Error.UNKNOWN, "");
                    return;
                }
            }
            controller.onError(BBDeviceController.Error.UNKNOWN, "");
        } else if (Arrays.equals(packet.getCommand(), CommandCode.CAPK_DETAIL)) {
            String status;
            if ((status = TlvParser.find(tlvList, "DE").value) != null) {
                try {
                    boolean success;
                    switch (Integer.parseInt(status, 16)) {
                        case 0:
                            success = true;
                            break;
                        case 1:
                            success = false;
                            break;
                        default:
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                    }
                    List capkList = HexUtil.toCapkList(tlvList);
                    // Only the first CAPK is reported. A success with no CAPK in the payload
                    // reports null, like a failure.
                    if (success && capkList.size() > 0) {
                        controller.onReturnCapkDetail((CAPK) capkList.get(0));
                        return;
                    }
                    controller.onReturnCapkDetail(null);
                    return;
                } catch (Exception e) {
                    controller.onError(BBDeviceController.Error.UNKNOWN, "");
                    return;
                }
            }
            controller.onError(BBDeviceController.Error.UNKNOWN, "");
        } else if (Arrays.equals(packet.getCommand(), CommandCode.DATA_DF824A)) {
            String status = TlvParser.find(tlvList, "DE").value;
            String dataDF824A = TlvParser.find(tlvList, "DF824A").value;
            if (status != null) {
                try {
                    boolean success;
                    switch (Integer.parseInt(status, 16)) {
                        case 0:
                            success = true;
                            break;
                        case 1:
                            success = false;
                            break;
                        default:
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                    }
                    // On success, DF824A is passed on as found, so it can be null. On failure, ""
                    // is passed.
                    if (success) {
                        controller.onReceiveDataDF824A(dataDF824A);
                        return;
                    }
                    controller.onReceiveDataDF824A("");
                    return;
                } catch (Exception e) {
                    controller.onError(BBDeviceController.Error.UNKNOWN, "");
                    return;
                }
            }
            controller.onError(BBDeviceController.Error.UNKNOWN, "");
        } else if (Arrays.equals(packet.getCommand(), CommandCode.UPDATE_RESULT)) {
            String status;
            if ((status = TlvParser.find(tlvList, "DE").value) != null) {
                try {
                    boolean success;
                    switch (Integer.parseInt(status, 16)) {
                        case 0:
                            success = true;
                            break;
                        case 1:
                            success = false;
                            break;
                        default:
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                    }
                    // No ACK is sent for this command. A missing DE is reported as UNKNOWN.
                    if (success) {
                        controller.onReturnUpdateResult(true);
                        return;
                    }
                    controller.onReturnUpdateResult(false);
                    return;
                } catch (Exception e) {
                    controller.onError(BBDeviceController.Error.UNKNOWN, "");
                    return;
                }
            }
            controller.onError(BBDeviceController.Error.UNKNOWN, "");
        } else if (Arrays.equals(packet.getCommand(), CommandCode.TLV_TABLE)) {
            String status;
            if ((status = TlvParser.find(tlvList, "DE").value) != null) {
                try {
                    boolean success;
                    switch (Integer.parseInt(status, 16)) {
                        case 0:
                            success = true;
                            break;
                        case 1:
                            success = false;
                            break;
                        default:
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                    }
                    // A failed status reports a null table.
                    if (success) {
                        controller.onReturnTlvTable(HexUtil.toTable(tlvList));
                        return;
                    }
                    controller.onReturnTlvTable(null);
                    return;
                } catch (Exception e) {
                    controller.onError(BBDeviceController.Error.UNKNOWN, "");
                    return;
                }
            }
            controller.onError(BBDeviceController.Error.UNKNOWN, "");
        } else if (Arrays.equals(packet.getCommand(), CommandCode.TLV_STRING)) {
            String status;
            if ((status = TlvParser.find(tlvList, "DE").value) != null) {
                try {
                    boolean success;
                    switch (Integer.parseInt(status, 16)) {
                        case 0:
                            success = true;
                            break;
                        case 1:
                            success = false;
                            break;
                        default:
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                    }
                    // The returned string is every TLV except the DE status, re-joined as tag,
                    // length and value.
                    if (success) {
                        // re-join every returned TLV except the status tag
                        String tlvText = "";
                        for (int index = 0; index < tlvList.size(); index++) {
                            TlvEntry entry = (TlvEntry) tlvList.get(index);
                            if (!entry.tag.equalsIgnoreCase("DE")) {
                                tlvText = tlvText + entry.tag + entry.length + entry.value;
                            }
                        }
                        controller.onReturnTlvString(tlvText);
                        return;
                    }
                    controller.onReturnTlvString("");
                    return;
                } catch (Exception e) {
                    controller.onError(BBDeviceController.Error.UNKNOWN, "");
                    return;
                }
            }
            controller.onError(BBDeviceController.Error.UNKNOWN, "");
        } else if (Arrays.equals(packet.getCommand(), CommandCode.SECURE_STEP_START)) {
            // A payload of exactly one zero byte means the step succeeded, and the matching reply
            // packet is sent. A null from readHex becomes an empty payload. The reply is kept as
            // pendingPacket with retryCount reset, so a later RESEND_REQUEST can repeat it. Any
            // other payload ends the secure step.
            if (packet.getData().length == 1 && packet.getData()[0] == 0) {
                String reply;
                if ((reply = HexUtil.readHex(null, byte[].class)) == null) {
                    reply = "";
                }
                retryCount = 0;
                pendingPacket = new Packet(CommandCode.SECURE_STEP_START_REPLY, (byte) 0, (byte) 0, HexUtil.toBytes(reply));
                link.send(pendingPacket);
                return;
            }
            controller.onSecureStepFinished();
        } else if (Arrays.equals(packet.getCommand(), CommandCode.SECURE_STEP_CONTINUE)) {
            if (packet.getData().length == 1 && packet.getData()[0] == 0) {
                String reply;
                if ((reply = HexUtil.readHex(null, byte[].class)) == null) {
                    reply = "";
                }
                retryCount = 0;
                pendingPacket = new Packet(CommandCode.SECURE_STEP_CONTINUE_REPLY, (byte) 0, (byte) 0, HexUtil.toBytes(reply));
                link.send(pendingPacket);
                return;
            }
            controller.onSecureStepFinished();
        } else if (Arrays.equals(packet.getCommand(), CommandCode.SECURE_STEP_CONFIRM)) {
            if (packet.getData().length == 1 && packet.getData()[0] == 0) {
                String reply;
                if ((reply = HexUtil.readHex(null, byte[].class)) == null) {
                    reply = "";
                }
                retryCount = 0;
                pendingPacket = new Packet(CommandCode.SECURE_STEP_CONFIRM_REPLY, (byte) 0, (byte) 0, HexUtil.toBytes(reply));
                link.send(pendingPacket);
                return;
            }
            controller.onSecureStepFinished();
        } else if (Arrays.equals(packet.getCommand(), CommandCode.SECURE_STEP_FINISH)) {
            // FINISH reports onSecureStepFinished whether or not the payload is the single zero
            // byte.
            if (packet.getData().length == 1 && packet.getData()[0] == 0) {
                controller.onSecureStepFinished();
                return;
            }
            controller.onSecureStepFinished();
        } else if (Arrays.equals(packet.getCommand(), CommandCode.STATUS_CHECK)) {
            String status;
            // A missing DE or a code other than 00 or 01 is reported as UNKNOWN. No ACK is sent.
            if ((status = TlvParser.find(tlvList, "DE").value) != null) {
                try {
                    boolean success;
                    switch (Integer.parseInt(status, 16)) {
                        case 0:
                            success = true;
                            break;
                        case 1:
                            success = false;
                            break;
                        default:
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                    }
                    controller.onReturnStatusCheckResult(success);
                    return;
                } catch (Exception e) {
                    controller.onError(BBDeviceController.Error.UNKNOWN, "");
                    return;
                }
            }
            controller.onError(BBDeviceController.Error.UNKNOWN, "");
        } else if (Arrays.equals(packet.getCommand(), CommandCode.RESEND_REQUEST)) {
            // While LinkTester is running, a resend request fails the link test instead of
            // resending anything.
            if (LinkTester.running) {
                LinkTester.finishTest(false);
                return;
            }
            // Only a pending packet whose second command byte is even is sent again. An odd one,
            // or no pending packet at all, is reported as onCommandFailed. retryCount is not
            // changed here.
            if (pendingPacket != null && pendingPacket.getCommand()[1] % 2 == 0) {
                link.send(pendingPacket);
                return;
            }
            controller.onCommandFailed();
        } else if (Arrays.equals(packet.getCommand(), CommandCode.PRODUCTION_TEST_DATA)) {
            String itemCode = TlvParser.find(tlvList, "DF8231").value;
            String testData = TlvParser.find(tlvList, "DF8232").value;
            String checkResult = TlvParser.find(tlvList, "DF8234").value;
            // Without DF8231 this is reported as UNKNOWN. No ACK is sent for this command.
            if (itemCode != null) {
                try {
                    int itemIndex = Integer.parseInt(itemCode, 16);
                    BBDeviceController.ProductionTestItem item = BBDeviceController.ProductionTestItem.TEST_UID;
                    BBDeviceController.ProductionTestItem testItem;
                    switch (itemIndex) {
                        case 0:
                            testItem = BBDeviceController.ProductionTestItem.TEST_UID;
                            break;
                        case 1:
                            testItem = BBDeviceController.ProductionTestItem.TEST_BUZZER;
                            break;
                        case 2:
                            testItem = BBDeviceController.ProductionTestItem.TEST_KEYPAD;
                            break;
                        case 3:
                            testItem = BBDeviceController.ProductionTestItem.TEST_LCD;
                            break;
                        case 4:
                            testItem = BBDeviceController.ProductionTestItem.TEST_ICC;
                            break;
                        case 5:
                            testItem = BBDeviceController.ProductionTestItem.TEST_MAGHEAD;
                            break;
                        case 6:
                            testItem = BBDeviceController.ProductionTestItem.TEST_LED;
                            break;
                        case 7:
                            testItem = BBDeviceController.ProductionTestItem.TEST_EXTFLASH;
                            break;
                        case 8:
                            testItem = BBDeviceController.ProductionTestItem.TEST_NFC;
                            break;
                        case 9:
                            testItem = BBDeviceController.ProductionTestItem.TEST_BLUETOOTH;
                            break;
                        case 10:
                            testItem = BBDeviceController.ProductionTestItem.TEST_TAMPER;
                            break;
                        case 11:
                            testItem = BBDeviceController.ProductionTestItem.TEST_SAMCARD;
                            break;
                        case 12:
                            testItem = BBDeviceController.ProductionTestItem.TEST_GPIO;
                            break;
                        case 13:
                            testItem = BBDeviceController.ProductionTestItem.TEST_NFC_CARRIER;
                            break;
                        default:
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                    }
                    // Without DF8234 the raw DF8232 data is reported. With it, only the value 00
                    // counts as a passed check.
                    if (checkResult == null) {
                        String testDataText = testData == null ? "" : testData;
                        controller.onReturnProductionTestData(testItem, testDataText);
                        return;
                    }
                    try {
                        if (Integer.parseInt(checkResult, 16) == 0) {
                            controller.onReturnProductionTestCheck(testItem, true);
                            return;
                        }
                        controller.onReturnProductionTestCheck(testItem, false);
                        return;
                    } catch (Exception e) {
                        controller.onError(BBDeviceController.Error.UNKNOWN, "");
                        return;
                    }
                } catch (Exception e) {
                    controller.onError(BBDeviceController.Error.UNKNOWN, "");
                    return;
                }
            }
            controller.onError(BBDeviceController.Error.UNKNOWN, "");
        } else if (Arrays.equals(packet.getCommand(), CommandCode.PRODUCTION_TEST_RESULT)) {
            String itemCode = TlvParser.find(tlvList, "DF8231").value;
            String resultCode = TlvParser.find(tlvList, "DF8233").value;
            String testData = TlvParser.find(tlvList, "DF8232").value;
            // Both DF8231 and DF8233 are required, and without them nothing at all is reported.
            // Unknown item or result codes raise UNKNOWN without any ACK.
            if (itemCode != null && resultCode != null) {
                try {
                    int itemIndex = Integer.parseInt(itemCode, 16);
                    BBDeviceController.ProductionTestItem item = BBDeviceController.ProductionTestItem.TEST_UID;
                    BBDeviceController.ProductionTestItem testItem;
                    switch (itemIndex) {
                        case 0:
                            testItem = BBDeviceController.ProductionTestItem.TEST_UID;
                            break;
                        case 1:
                            testItem = BBDeviceController.ProductionTestItem.TEST_BUZZER;
                            break;
                        case 2:
                            testItem = BBDeviceController.ProductionTestItem.TEST_KEYPAD;
                            break;
                        case 3:
                            testItem = BBDeviceController.ProductionTestItem.TEST_LCD;
                            break;
                        case 4:
                            testItem = BBDeviceController.ProductionTestItem.TEST_ICC;
                            break;
                        case 5:
                            testItem = BBDeviceController.ProductionTestItem.TEST_MAGHEAD;
                            break;
                        case 6:
                            testItem = BBDeviceController.ProductionTestItem.TEST_LED;
                            break;
                        case 7:
                            testItem = BBDeviceController.ProductionTestItem.TEST_EXTFLASH;
                            break;
                        case 8:
                            testItem = BBDeviceController.ProductionTestItem.TEST_NFC;
                            break;
                        case 9:
                            testItem = BBDeviceController.ProductionTestItem.TEST_BLUETOOTH;
                            break;
                        case 10:
                            testItem = BBDeviceController.ProductionTestItem.TEST_TAMPER;
                            break;
                        case 11:
                            testItem = BBDeviceController.ProductionTestItem.TEST_SAMCARD;
                            break;
                        case 12:
                            testItem = BBDeviceController.ProductionTestItem.TEST_GPIO;
                            break;
                        case 13:
                            testItem = BBDeviceController.ProductionTestItem.TEST_NFC_CARRIER;
                            break;
                        default:
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                    }
                    int resultIndex = Integer.parseInt(resultCode, 16);
                    BBDeviceController.ProductionTestResult result = BBDeviceController.ProductionTestResult.SUCCESS;
                    BBDeviceController.ProductionTestResult testResult;
                    switch (resultIndex) {
                        case 0:
                            testResult = BBDeviceController.ProductionTestResult.SUCCESS;
                            break;
                        case 1:
                            testResult = BBDeviceController.ProductionTestResult.FAIL;
                            break;
                        case 2:
                            testResult = BBDeviceController.ProductionTestResult.CANCEL;
                            break;
                        case 3:
                            testResult = BBDeviceController.ProductionTestResult.TIMEOUT;
                            break;
                        case 4:
                            testResult = BBDeviceController.ProductionTestResult.NOT_DEFINE;
                            break;
                        case 5:
                            testResult = BBDeviceController.ProductionTestResult.INVESTIGATE;
                            break;
                        default:
                            controller.onError(BBDeviceController.Error.UNKNOWN, "");
                            return;
                    }
                    // The ACK is sent only after both codes have been mapped.
                    sendPacket(CommandCode.PRODUCTION_TEST_RESULT_ACK, (byte) 0);
                    String testDataText = testData == null ? "" : testData;
                    if (silent) return;
                    controller.onReturnProductionTestResult(testItem, testResult, testDataText);
                } catch (Exception e) {
                    controller.onError(BBDeviceController.Error.UNKNOWN, "");
                }
            }
        } else {
            // empty branch
        }
    }

}
