/*
 * Turns the app's command calls into framed device packets, and turns incoming frames into
 * acknowledgements and controller callbacks, all through static state shared by one session.
 * Command senders mostly run on a new thread. Each checks the link and the device, builds a hex
 * TLV body, stores the packet in pendingPacket with retryCount reset, and hands it to the CommLink
 * that openSession created; when a delegate readerEvents is installed, a command is forwarded to
 * it or refused instead. Incoming frames pass through processPacket, which checks length and
 * checksum, reports battery status, and hands good bodies to handleResponse, which decodes them
 * per command code. Framing or parsing failures make onByteReceived resend the pending packet with
 * a status byte appended, at most twice, before an error is reported. The flags busy, cardRead,
 * amountPending, amountDeferred and autoConfigInProgress are set by senders before a packet goes
 * out, and they steer how its answer is reported.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Locale;
import com.bbpos.bbdevice.BBDeviceController.CheckCardMode;
import com.bbpos.bbdevice.BBDeviceController.ConnectionMode;
import com.bbpos.bbdevice.BBDeviceController.Error;
import java.util.regex.Pattern;
import com.bbpos.controller.CapkRecord;
import com.bbpos.controller.ReaderEvents;
import com.bbpos.wisepad.TlvEntry;


/**
 * Handles the packets exchanged with the device over the current connection.
 */
final class DeviceCommands {
    /**
     * Ascending thresholds that turn a battery level into a percentage: the result is the index of
     * the last entry the level exceeds. The table holds 101 entries, so the result runs from 0 to
     * 100. A level of 3.7 exceeds index 42 (3.698) but not index 43 (3.702), which gives 42. The
     * scan in handleResponse stops at the first entry the level does not exceed, so the values
     * must stay in ascending order.
     */
    private static final double[] batteryVoltageTable = { 3.397, 3.442, 3.475,
            3.500, 3.518, 3.534, 3.546, 3.555, 3.565, 3.573, 3.579, 3.584,
            3.588, 3.596, 3.601, 3.605, 3.609, 3.613, 3.618, 3.621, 3.626,
            3.629, 3.634, 3.637, 3.641, 3.644, 3.648, 3.651, 3.654, 3.657,
            3.661, 3.663, 3.665, 3.669, 3.672, 3.675, 3.678, 3.681, 3.684,
            3.688, 3.692, 3.695, 3.698, 3.702, 3.706, 3.710, 3.714, 3.717,
            3.721, 3.726, 3.730, 3.734, 3.738, 3.743, 3.748, 3.753, 3.758,
            3.763, 3.768, 3.773, 3.778, 3.784, 3.787, 3.795, 3.801, 3.806,
            3.812, 3.819, 3.823, 3.830, 3.837, 3.843, 3.850, 3.856, 3.862,
            3.869, 3.877, 3.884, 3.889, 3.899, 3.907, 3.914, 3.922, 3.932,
            3.940, 3.948, 3.955, 3.966, 3.975, 3.982, 3.993, 4.002, 4.011,
            4.022, 4.033, 4.043, 4.054, 4.066, 4.077, 4.092, 4.110 };
    /**
     * Receiver of the callbacks and errors raised here. The field is static but is assigned by the
     * instance constructor, so the most recently constructed DeviceCommands decides where every
     * sender and every decoded answer reports.
     */
    static BBDeviceController controller;
    /**
     * The single transport shared by all commands. openSession creates it only while it is null
     * and closeSession sets it back to null. Command senders check it first and report
     * COMM_LINK_UNINITIALIZED when it is missing. The acknowledgement helpers use it without
     * checking.
     */
    private static CommLink link;
    /**
     * Compared with "010000" when a DISPLAY_TEXT code 0x09 arrives. On a match the prompt is
     * acknowledged and no ENTER_PIN callback is made.
     */
    protected static String lastResponse = "";
    protected static String statusMessage = "";
    private static int packetCount;
    protected static boolean sessionActive = false;
    // set once a low battery status has been reported, cleared when the status returns to normal
    protected static boolean batteryLowReported = false;
    private static boolean started = false;
    private static String lastCommand = "";
    private static boolean waitingForResponse = false;
    private static boolean cancelRequested = false;
    private static int[] valueTable;
    private static String[] keyNames;
    private static String[] valueNames;
    private static String[] labels;
    private static String[] messages;
    private static int currentIndex;
    private static int totalCount;
    private static Hashtable<Integer, String> messageTable;
    /**
     * Bytes handed over by sendRawBytes. sendFirmwareBlock slices them into 512-byte blocks. The
     * field keeps its value after block 0 is sent, so blocks requested later through
     * PRINT_DATA_REQUEST can still be cut from it.
     */
    private static byte[] buffer;
    private static List<String> lines;
    /**
     * Responses collected during a key table load, keyed by the table's integer keys taken from
     * tagIds. loadTagTable creates a fresh table. The finished or aborted sequence hands this
     * table to onDone or onReturnCommandResponses.
     */
    private static Hashtable<Integer, String> errorMessages;
    /**
     * Position in keyIds, keyValues and expectedTags of the key that loadKeys sends. loadTagTable
     * resets it to 0, and each APDU_RESPONSE during a load advances it by one until it reaches
     * keyIds.length.
     */
    private static int keyIndex;
    /**
     * Third column of each accepted table entry. It is hex, and loadKeys sends it as the DF2B
     * value of that entry's key load.
     */
    private static String[] expectedTags;
    /**
     * Extra hex strings taken from a table entry keyed "15". sendNextKeyPart sends them one at a
     * time after all keys have answered. Null means there are none; loadRawData also sets it to
     * null.
     */
    private static String[] commands;
    /**
     * First column of each accepted table entry, checked by loadTagTable to be exactly two
     * characters. loadKeys sends it under DF2E.
     */
    private static String[] keyIds;
    /**
     * Second column of each accepted table entry, checked to be exactly 14 characters. loadKeys
     * sends it under DF4F.
     */
    private static String[] keyValues;
    /**
     * Index of the next entry of commands. sendNextKeyPart increments it after reading each entry
     * and reports onDone once it reaches commands.length. loadTagTable resets it to 0.
     */
    private static int extraCount;
    /**
     * Set by readConfig and cleared by both card transaction senders. While it is true, a
     * DEVICE_INFO answer triggers only onDeviceInfoChecked(true), and the parsed map is not passed
     * on.
     */
    protected static boolean busy = false;
    /**
     * Read by beginTransaction. When it equals, ignoring case, one of the two strings listed
     * there, link.audioReady is cleared before the BEGIN_TRANSACTION packet is sent.
     */
    protected static String pendingData = "";
    /**
     * Resends made for the current pendingPacket. Every sender that stores a new pendingPacket
     * resets it to 0. onByteReceived resends while it is below 2 and reports an error on the next
     * failure.
     */
    private static int retryCount;
    /**
     * Collects DF7F values from RECORD_LIST and ENTRY_LIST answers until an empty value ends the
     * list. Only checkCard and startCardSession replace it with a new empty list, and until one of
     * them has run the field is null.
     */
    private static List<String> logEntries;
    /**
     * The last command sent that may be repeated. onByteReceived rebuilds it with a status byte,
     * and RESEND_REQUEST sends it again unchanged. processPacket drops it when a regular answer
     * arrives. Acknowledgements sent through sendPacket never replace it.
     */
    private static Packet pendingPacket;
    /**
     * Set true by sendCardTransactionStart and false by sendCardTransactionStop, each time before
     * the packet is sent.
     */
    protected static boolean cardRead = false;
    /**
     * When true, card answers are reduced to a card number: CHECK_CARD_RESULT goes to
     * onReturnCheckCardPan and TLV_DATA goes to onReturnPan. startSwipe and enableKeyEntry set it,
     * and startTransaction and disableKeyEntry clear it. A CHECK_CARD_RESULT clears it after use,
     * but TLV_DATA leaves it set.
     */
    private static boolean amountPending = false;
    protected static boolean processing = false;
    private static boolean deferBeep = false;
    /**
     * The deferred amount TLV hex from setTransactionAmounts. An empty string means nothing is
     * pending.
     */
    private static String pendingAmountHex = "";
    /**
     * Set when EVENT_CONTINUE arrives with no stored amount. The next setTransactionAmounts then
     * sends its amount at once, even on an audio link, instead of storing it in pendingAmountHex.
     */
    private static boolean amountDeferred = false;
	protected static boolean sessionFlag = false;
	protected static boolean modeFlag = false;
	private static boolean waitFlag = false;
	/**
	 * True from loadTagTable until loadRawData clears it. While it is true, APDU_RESPONSE answers
	 * drive the key loading sequence instead of going to onReturnCommandResponse.
	 */
	private static boolean autoConfigInProgress = false;
	/**
	 * The table's integer keys in ascending order, parallel to keyIds. errorMessages stores each
	 * response under the key at the same index.
	 */
	private static int[] tagIds;


    /**
     * Every new instance overwrites the shared static controller, including the one used by the
     * static senders.
     */
    protected DeviceCommands(BBDeviceController deviceController) {controller = deviceController;}

    /**
     * Builds the CommLink for the chosen transport from whichever socket, GATT, pipe, audio or
     * stream arguments apply to that mode. A call made while a link exists is ignored, so the
     * connection mode can change only after closeSession has cleared the link.
     */
    protected final void openSession(BBDeviceController.ConnectionMode connectionMode, BluetoothSocket socket, BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic characteristic, MyPipedInputStream mPipedInputStream, boolean useAudio, Object audioInput, Hashtable<String, String> params, InputStream inputStream, OutputStream outputStream) {
        if (link == null) {link = new CommLink(controller, this, connectionMode, socket, mBluetoothGatt, characteristic, mPipedInputStream, useAudio, audioInput, params, inputStream, outputStream);}
    }

    /**
     * Stops the link but keeps the reference. getConnectionMode still reports the old mode, and
     * openSession will not create a new link until closeSession clears it.
     */
    protected static void stopSession() {
        if (link != null) {link.stop();}
    }

    /** False when it refused: a close for a different mode leaves the link open and reports an error. */
    protected static boolean closeSession(BBDeviceController.ConnectionMode connectionMode) {
        // With no link there is nothing to close, and that counts as success.
        if (link == null) {return true;}
        // The requested mode must match the mode of the open link. On a match the link is closed
        // and cleared so that openSession can build a new one; otherwise the link stays open.
        if (connectionMode == link.getConnectionMode()) {
            if (link != null) {link.close();link = null;}
        } else {controller.onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");return false;}
        return true;
    }

    protected static BBDeviceController.ConnectionMode getConnectionMode() {
        // NONE is reported whenever no link is open.
        if (link != null) {return link.getConnectionMode();}
        return BBDeviceController.ConnectionMode.NONE;
    }

    /**
     * With pendingPacket dropped, later checksum failures and resend requests have nothing to
     * repeat. onByteReceived then does nothing while fewer than two retries have been made, and
     * RESEND_REQUEST calls onCommandFailed.
     */
    protected static void clearResponse() {pendingPacket = null;}

    // Validates the length and checksum of a received packet, then dispatches on its battery status and result code.
    protected final void processPacket(final byte[] responsePayload, final boolean sessionRestored) {
        // A frame is a five-byte header, a body and one checksum byte, so five bytes or fewer
        // leave no body. Such a frame is treated like a checksum failure: the pending packet is
        // resent with 0x0F appended.
        int payloadLength = responsePayload.length - 5;
        if (payloadLength <= 0) {onByteReceived((byte)0x0F);return;}
        // Header bytes 3 and 4 hold the body length, big-endian. Bytes 0x01 0x2C give 300.
        int payloadSize = ((responsePayload[3] & 0xFF) << 8) | (responsePayload[4] & 0xFF);
        // The frame must hold the header, the declared body and the checksum byte. A 3-byte body
        // needs at least 9 bytes. Bytes beyond that are ignored.
        if (responsePayload.length >= payloadSize + 5 + 1) {
            // The checksum covers the header and the body, bytes 0 to 7 for a 3-byte body. It is
            // compared with the byte that follows them, byte 8 in that example.
            byte[] forCheck = new byte[5 + payloadSize];
            System.arraycopy(responsePayload, 0, forCheck, 0, forCheck.length);
            if (Checksums.computeCrc(forCheck) == responsePayload[forCheck.length]) {
                Packet parsed = new Packet(responsePayload);
                // A regular answer ends the wait for the pending command, so it can no longer be
                // resent. Unsolicited messages and frames handled with sessionRestored set keep
                // pendingPacket in place.
                if (!Arrays.equals(parsed.getCommand(), CommandCode.UNSOLICITED_COMMAND) && !sessionRestored) {pendingPacket = null;}
                // Battery status 0x01 is reported once and then muted until a frame with a normal
                // status clears batteryLowReported. Status 0x02 is reported on every frame and
                // ends processing, so the body of that frame is not decoded.
                if (parsed.getBatteryStatus() == (byte)0x01) {
                    if (!batteryLowReported) {
                        controller.onBatteryLow(BBDeviceController.BatteryStatus.LOW);
                        batteryLowReported = true;
                    }
                } else if (parsed.getBatteryStatus() == (byte)0x02) {controller.onBatteryLow(BBDeviceController.BatteryStatus.CRITICALLY_LOW);return;
                } else {batteryLowReported = false;}
                // Result 0x00 means the body is decoded. 0x0F resends the pending command with
                // 0x00 appended, and after two retries that byte is reported as CRC_ERROR. 0x0D,
                // 0x0C and 0x0B become CMD_NOT_SUPPORT, INPUT_INVALID and DEVICE_BUSY. Any other
                // code ends processing without a callback.
                if (parsed.getResultCode() == (byte)0x00) {
                    handleResponse(parsed, sessionRestored);
                } else if (parsed.getResultCode() == (byte)0x0F) {onByteReceived((byte)0x00);return;
                } else if (parsed.getResultCode() == (byte)0x0D) {controller.onError(BBDeviceController.Error.CMD_NOT_SUPPORT, "");return;
                } else if (parsed.getResultCode() == (byte)0x0C) {controller.onError(BBDeviceController.Error.INPUT_INVALID, "");return;
                } else if (parsed.getResultCode() == (byte)0x0B) {controller.onError(BBDeviceController.Error.DEVICE_BUSY, "");return;
                } else {parsed.getResultCode();return;}
            } else {onByteReceived((byte)0x0F);return;}
        } else {onByteReceived((byte)0x0F);return;}
    }

    /**
     * Unwrap EMV/TLV-encapsulated device responses into individual
     * controller callbacks, next-step actions, or retry handling.
     */
    private void handleResponse(Packet packet, boolean silent) {
        // The body is parsed as TLV hex. Only the four secure-step commands may carry a body that
        // does not parse. For them tlvList may be null, and their branches look at the raw data
        // instead.
        List tlvList;
        if ((tlvList = TlvParser.parse(HexUtil.toHex(packet.getData()))) == null &&
                !Arrays.equals(packet.getCommand(), CommandCode.SECURE_STEP_START) &&
                !Arrays.equals(packet.getCommand(), CommandCode.SECURE_STEP_CONTINUE) &&
                !Arrays.equals(packet.getCommand(), CommandCode.SECURE_STEP_CONFIRM) &&
                !Arrays.equals(packet.getCommand(), CommandCode.SECURE_STEP_FINISH)) {
            // Any other body that does not parse resends the pending command with 0x0C appended.
            // After two retries that byte is reported as COMM_ERROR rather than CRC_ERROR.
            onByteReceived((byte) 0x0C);
            return;
        }

        // Device information. Each tag is looked up once, and a null value is treated as an absent
        // tag. Absent tags become empty strings below, so every key in the resulting map is
        // present even when the device left the tag out.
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
            // DF40 holds one byte per track and DF3F one byte for NFC, and a byte of 01 marks
            // support. DF40 "010100" gives "true", "true", "false". With the tag absent the field
            // is an empty string, not "false".
            String isSupportedTrack1 = trackSupport == null ? "" : String.valueOf(trackSupport.substring(0, 2).equals("01"));
            String isSupportedTrack2 = trackSupport == null ? "" : String.valueOf(trackSupport.substring(2, 4).equals("01"));
            String isSupportedTrack3 = trackSupport == null ? "" : String.valueOf(trackSupport.substring(4, 6).equals("01"));
            String isSupportedNfc = nfcSupport == null ? "" : String.valueOf(nfcSupport.substring(0, 2).equals("01"));
            String batteryPercentage = "";
            if (bootloaderVersion == null) bootloaderVersion = "";
            else bootloaderVersion = new String(HexUtil.toBytes(bootloaderVersion));
            if (firmwareVersion == null) firmwareVersion = "";
            else firmwareVersion = new String(HexUtil.toBytes(firmwareVersion));
            // The USB and charging flags become "true" only when the first byte of DB or DA is 01.
            // Any other first byte gives "false", and an absent tag gives an empty string.
            if (isUsbConnected == null) isUsbConnected = "";
            else isUsbConnected = String.valueOf(isUsbConnected.substring(0, 2).equals("01"));
            if (isCharging == null) isCharging = "";
            else isCharging = String.valueOf(isCharging.substring(0, 2).equals("01"));
            // DF8239 is hex text. When it is present and non-empty it is used as the level
            // directly, and the raw D9 reading is ignored.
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

            // The level from either source is parsed as a double and matched against
            // batteryVoltageTable. An empty level leaves batteryPercentage as an empty string.
            if (!batteryLevel.equals("")) {
                double level = Double.parseDouble(batteryLevel);
                int levelIndex = 0;
                // The loop stops at the first entry the level does not exceed. levelIndex
                // therefore ends at the last entry it did exceed, and stays 0 when the level
                // exceeds none or only the first.
                for (int index = 0; index < batteryVoltageTable.length && level > batteryVoltageTable[index]; ++index) {
                    levelIndex = index;
                }
                batteryPercentage = String.valueOf(levelIndex);
            }

            // Both "productID" and "productId" are filled with the same value, so callers may read
            // either spelling.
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

            // The receiver depends on flags last set by readConfig and the two card transaction
            // senders. busy gives onDeviceInfoChecked(true) without the map. cardRead passes the
            // map to the OTA controller singleton. Otherwise onReturnDeviceInfo gets it. The
            // silent flag is not consulted in this branch.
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
            // The notice is acknowledged first. With silent set, only the acknowledgement is sent.
            sendPacket(CommandCode.EVENT_NOTICE_ACK, (byte) 0);
            if (!silent) controller.onEventNotice();
        } else if (Arrays.equals(packet.getCommand(), CommandCode.DISPLAY_TEXT)) {
            try {
                // DF0D holds the text code in hex. If the tag is missing, parseInt throws, and the
                // catch below refuses the message with status 0x0C.
                String textCode = TlvParser.find(tlvList, "DF0D").value;
                BBDeviceController.DisplayText displayText = null;
                // Each known code maps to one DisplayText. Codes 0x1C to 0x1E and codes above 0x28
                // reach the default branch and are refused with 0x0C. 0x10 and 0x24 both give
                // REMOVE_CARD, and 0x1A and 0x28 both give MULTIPLE_CARDS_DETECTED.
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
                        // Code 0x08 is acknowledged with status 0 but produces no callback.
                        sendPacket(CommandCode.DISPLAY_TEXT_ACK, (byte) 0);
                        return;
                    case 0x09:
                        // Code 0x09 is acknowledged without a callback when lastResponse is
                        // "010000". Otherwise it asks for ENTER_PIN like the other codes.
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
                // Reached only for a mapped code. The acknowledgement goes out before the silent
                // check, so the device is answered even when the controller is not told.
                sendPacket(CommandCode.DISPLAY_TEXT_ACK, (byte) 0);
                if (silent) return;
                controller.onRequestDisplayText(displayText);
            } catch (Exception e) {
                sendPacket(CommandCode.DISPLAY_TEXT_ACK, (byte) 0x0C);
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.NUMBER_NOTICE)) {
            try {
                // DF8226 is a hex number, so "0A" is reported as 10. A missing or malformed tag
                // makes parseInt throw, and the notice is refused with 0x0C instead of being
                // acknowledged.
                String numberText = TlvParser.find(tlvList, "DF8226").value;
                int number = Integer.parseInt(numberText, 16);
                sendPacket(CommandCode.NUMBER_NOTICE_ACK, (byte) 0);
                if (silent) return;
                controller.onNumberNotice(number);
            } catch (Exception e) {
                sendPacket(CommandCode.NUMBER_NOTICE_ACK, (byte) 0x0C);
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.CHECK_CARD_RESPONSE)) {
            // CHECK_CARD_RESPONSE carries either a cancel result in DF35 or a card mode in DF0E,
            // and DF35 wins when both are present. Unlike the device-initiated messages, this
            // answer is never acknowledged, and its callbacks ignore silent.
            String cancelResult = TlvParser.find(tlvList, "DF35").value;
            String cardMode = TlvParser.find(tlvList, "DF0E").value;
            if (cancelResult != null) {
                try {
                    // DF35 00 means the cancel succeeded and 01 that it failed. Any other value,
                    // or a parse failure, is an UNKNOWN error.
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
                    // DF0E 01 to 04 map to swipe, insert, swipe-or-insert and tap. Other values
                    // are UNKNOWN errors.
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
            // Every outcome of CHECK_CARD_RESULT answers the device, with status 0 or 0x0C. All
            // tags are read up front. A DF35 cancel result takes precedence over the DF50 card
            // type, and with neither present the message is refused.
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
                    // A cancel result is acknowledged with an extra DE TLV of value 00 in its
                    // body, unlike the empty acknowledgements used elsewhere.
                    sendPacket(CommandCode.CHECK_CARD_RESULT_ACK, (byte) 0, HexUtil.toBytes("DE0100"));
                    if (silent) return;
                    controller.onReturnCancelCheckCardResult(success);
                    return;
                } catch (Exception e) {
                    sendPacket(CommandCode.CHECK_CARD_RESULT_ACK, (byte) 0x0C);
                }
            } else if (cardTypeCode != null) {
                try {
                    // DF50 selects the result: 0 no card, 1 chip, 2 magnetic stripe, 3 tap, and
                    // 249, 252, 254 and 255 map to key error, head failure, bad swipe and
                    // not-chip. Code 250 becomes an INPUT_INVALID error carrying the DF822D text.
                    // Other codes are refused with 0x0C.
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
                            // When the stripe data arrives under DF41, CardDataParser builds the
                            // whole map and the separate tags below are ignored. The one exception
                            // is format "61", which takes its PAN and service code from DF03 and
                            // 5F30.
                            if (encCardData != null) {
                                CardDataParser parser = new CardDataParser(HexUtil.toBytes(encCardData));
                                // A checksum error inside the card data is still acknowledged with
                                // status 0 before CRC_ERROR is reported, so the device does not
                                // repeat the message.
                                if (parser.crcError) {
                                    sendPacket(CommandCode.CHECK_CARD_RESULT_ACK, (byte) 0);
                                    controller.onError(BBDeviceController.Error.CRC_ERROR, "");
                                    return;
                                }
                                cardData = parser.toHashtable();
                                // For format "61" the masked PAN is DF03 decoded from hex to text,
                                // and the service code is cut to its first three characters. If
                                // either tag is missing, the result is acknowledged and dropped
                                // without a callback.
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
                            // Without DF41 the map is built from the plain tags. In C4 every F
                            // becomes X and trailing X characters are stripped, so "4761FFFF"
                            // becomes "4761XXXX" and then "4761".
                            String maskedPanText = maskedPan == null ? "" : maskedPan.toUpperCase(Locale.ENGLISH).replaceAll("F", "X");
                            while (maskedPanText.endsWith("X"))
                                maskedPanText = maskedPanText.substring(0, maskedPanText.length() - 1);
                            String panText = pan == null ? "" : pan;
                            String expiryDateText = expiryDate == null ? "" : expiryDate;
                            String cardholderNameText = cardholderName == null ? "" : cardholderName;
                            String ksnText = ksn == null ? "" : ksn;
                            String serviceCodeText = serviceCode == null ? "" : serviceCode;
                            // The first byte of each track tag is its length in hex and the rest
                            // is the track data. D1 starting with "25" gives track2Length "37" and
                            // encTrack2 without those two characters.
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
                            // Example for the CD check below: "0108" has second byte 0x08, and
                            // (0x08 >> 3) & 1 is 1, so the encoding is "BCD". "0100" gives
                            // "ASCII". Without CD the value stays empty.
                            String trackEncoding = "";
                            // bit 3 of the second CD byte selects the track encoding
                            if (trackInfo != null)
                                if ((HexUtil.toBytes(trackInfo)[1] >> 3 & 1) == 1)
                                    trackEncoding = "BCD";
                                else trackEncoding = "ASCII";
                            String randomNumberText = randomNumber == null ? "" : randomNumber;
                            // Fields this path cannot fill are still put as empty strings, so
                            // callers find these keys present even when the device sent no data
                            // for them.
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
                    // The acknowledgement comes before any callback, so the device is answered
                    // when silent is set and even if a callback throws.
                    sendPacket(CommandCode.CHECK_CARD_RESULT_ACK, (byte) 0);

                    // After startSwipe or enableKeyEntry only a card number is wanted, and the
                    // flag is consumed here. For a stripe read the number is the full PAN when it
                    // is non-empty, else the masked PAN. Any other result gives an empty number.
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
            // CARD_MODE_REQUEST uses the same DF0E mapping as CHECK_CARD_RESPONSE but is
            // acknowledged: status 0 for a known mode, 0x0C for a missing, malformed or unknown
            // one.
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
            // PIN_ENTRY_RESPONSE: DF35 00 reports a cancelled entry with an empty map, and DF35 01
            // is dropped without a callback. Without DF35, DE 00 asks the app for a PIN and DE 01
            // reports CMD_NOT_AVAILABLE.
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
                    BBDeviceController.PinEntrySource source = BBDeviceController.PinEntrySource.KEYPAD;
                    // DF8205 00 selects PHONE and any other value KEYPAD. With the tag absent the
                    // source stays KEYPAD here, whereas the PIN_REQUEST branch defaults to PHONE.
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
            // DF51 gives the outcome, 00 to 06. CE, DF05, CA and DF5C go into the map under epb,
            // ksn, randomNumber and encWorkingKey, as empty strings when absent. An unknown or
            // missing DF51 is refused with 0x0C.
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

                    if (epb == null) epb = "";
                    if (ksn == null) ksn = "";
                    if (randomNumber == null) randomNumber = "";
                    if (encWorkingKey == null) encWorkingKey = "";
                    Hashtable<String, String> pinData = new Hashtable<String, String>();
                    pinData.put("epb", epb);
                    pinData.put("ksn", ksn);
                    pinData.put("randomNumber", randomNumber);
                    pinData.put("encWorkingKey", encWorkingKey);
                    // The acknowledgement precedes the silent check, so the device is always
                    // answered for a decoded result.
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
            // Decoded exactly like PIN_ENTRY_RESULT. Only the acknowledgement command differs,
            // PIN_ENTRY_RESULT_EXT_ACK.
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
            // ENCRYPT_DATA_RESPONSE only signals whether the request was accepted. DE 00 produces
            // no callback, 01 reports CMD_NOT_AVAILABLE, and other values report UNKNOWN. A
            // missing DE makes parseInt throw, and that is swallowed with no report.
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
            // ENCRYPT_DATA_RESULT: on DE 00 each present tag among DF1F, DF06, DF0B and CA is
            // added. DF822D, when present, is added as text whatever the status. Absent tags are
            // left out of the map rather than set to empty strings.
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
            // EVENT_REQUEST is acknowledged first and reported to the controller unless silent.
            sendPacket(CommandCode.EVENT_REQUEST_ACK, (byte) 0);
            if (silent) return;
            controller.onEventRequest();
        } else if (Arrays.equals(packet.getCommand(), CommandCode.IGNORED_NOTICE)) {
            // empty branch
        } else if (Arrays.equals(packet.getCommand(), CommandCode.VALIDATION_RESPONSE)) {
            // VALIDATION_RESPONSE: DE 00 is a silent success and DE 01 reports INPUT_INVALID
            // carrying the DF822D text. A missing DE produces no callback at all.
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
            // A queued amount is sent once as a QUEUED_DATA packet and then cleared. It is kept
            // as pendingPacket with retryCount reset, so a resend request can repeat it. Only when
            // nothing is queued is amountDeferred set and the controller told.
            if (!pendingAmountHex.equals("")) {
                retryCount = 0;
                Packet outgoing = pendingPacket = new Packet(CommandCode.QUEUED_DATA, (byte) 0, (byte) 0, HexUtil.toBytes(pendingAmountHex));
                pendingAmountHex = "";
                link.send(outgoing);
            } else {
                amountDeferred = true;
                if (!silent) controller.onEventContinue();
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.COMMAND_STATUS)) {
            // COMMAND_STATUS reports only failures: DE 01 becomes CMD_NOT_AVAILABLE and DE 00
            // produces nothing.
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
            // SELECT_APPLICATION needs both DF27, the names, and DF3E, the flag. If either is
            // missing the request is refused with 0x0C.
            String appNames = TlvParser.find(tlvList, "DF27").value;
            String flagCode = TlvParser.find(tlvList, "DF3E").value;
            if (appNames != null && flagCode != null) {
                byte[] nameBytes = HexUtil.toBytes(appNames);
                List<String> appList = new ArrayList<String>();
                ByteArrayOutputStream nameStream = new ByteArrayOutputStream();
                // names are separated by zero bytes
                for (int index = 0; index < nameBytes.length; ++index) {
                    // A name is added only when a zero byte follows it, and repeated zero bytes
                    // add nothing. Bytes 41 00 00 42 00 give "A" and "B", while bytes 41 00 42
                    // give only "A".
                    if (nameBytes[index] != 0) {
                        nameStream.write(nameBytes[index]);
                    } else if (nameStream.size() > 0) {
                        appList.add(new String(nameStream.toByteArray()));
                        nameStream.reset();
                    }
                }
                // A list with no names is refused before the flag is even parsed.
                if (appList.size() == 0) {
                    sendPacket(CommandCode.SELECT_APPLICATION_ACK, (byte) 0x0C);
                    return;
                }
                boolean flag = false;
                try {
                    // DF3E 01 sets the flag and 00 clears it. Other values, and parse failures,
                    // are refused with 0x0C.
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
            // PIN_REQUEST is acknowledged at once, before DF8205 is parsed. DF8205 00 or an absent
            // tag means PHONE, and any other value means KEYPAD.
            String pinSource = TlvParser.find(tlvList, "DF8205").value;
            sendPacket(CommandCode.PIN_REQUEST_ACK, (byte) 0);

            if (silent) return;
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
            // DATA_NOTICE: the first present tag in the order DF3B, DF3C, DF3D is acknowledged and
            // passed on as hex. With none of them present the notice is refused with 0x0C.
            String dataDF3B = TlvParser.find(tlvList, "DF3B").value;
            String dataDF3C = TlvParser.find(tlvList, "DF3C").value;
            String dataDF3D = TlvParser.find(tlvList, "DF3D").value;
            if (dataDF3B != null) {
                sendPacket(CommandCode.DATA_NOTICE_ACK, (byte) 0);
                if (silent) {
                    // With silent set, a DF3B notice does not reach the controller. If the command
                    // still pending is DATA_REQUEST, it is resent with 0x00 appended through the
                    // retry path.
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
            // TRANSACTION_RESULT: DF2A codes 00 to 0E and 14 are mapped. Other codes, including 0F
            // to 13, are refused with 0x0C, as is a missing DF2A.
            String resultCode = TlvParser.find(tlvList, "DF2A").value;
            String amountOther = TlvParser.find(tlvList, "9F04").value;
            if (resultCode != null) {
                try {
                    int result = Integer.parseInt(resultCode, 16);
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
                    // Acknowledged before the silent check, so the device is answered whenever the
                    // code is known.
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
            // EVENT_PROMPT follows the same pattern: acknowledge, then report unless silent.
            sendPacket(CommandCode.EVENT_PROMPT_ACK, (byte) 0);
            if (silent) return;
            controller.onEventPrompt();
        } else if (Arrays.equals(packet.getCommand(), CommandCode.IGNORED_EVENT_NOTICE)) {
            // empty branch
        } else if (Arrays.equals(packet.getCommand(), CommandCode.TLV_DATA_RESPONSE)) {
            // TLV_DATA_RESPONSE reports only a successful cancel, DF35 00. It arrives as an empty
            // PAN when amountPending is set, else as onReturnTlvData(false, ""). DF35 01 and a
            // missing DF35 produce no callback.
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
            // TLV_DATA is acknowledged before DF46 is examined, so even an empty or missing value
            // is answered with status 0.
            String tlvData = TlvParser.find(tlvList, "DF46").value;
            sendPacket(CommandCode.TLV_DATA_ACK, (byte) 0);
            if (tlvData != null && tlvData.length() > 0) {
                // With amountPending set, only the card number is wanted: tag 5A from the decoded
                // DF46 is used, else C4. A decode failure reports an empty PAN. The flag stays set
                // here, unlike in CHECK_CARD_RESULT.
                if (amountPending) {
                    try {
                        Hashtable<String, String> decoded = BBDeviceController.decodeTlv(tlvData);
                        String cardNumber = decoded.get("5A");
                        if (cardNumber == null) cardNumber = decoded.get("C4");
                        if (cardNumber == null) cardNumber = "";
                        // Both cases of f become X and trailing X characters are stripped, so
                        // "4761ffff" gives "4761".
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
                controller.onReturnTlvData(false, null);
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.RAW_DATA)) {
            // RAW_DATA passes the whole body on as hex, not a single tag, after acknowledging it.
            sendPacket(CommandCode.RAW_DATA_ACK, (byte) 0);
            if (silent) return;
            controller.onReturnRawData(HexUtil.toHex(packet.getData()));
        } else if (Arrays.equals(packet.getCommand(), CommandCode.IGNORED_DATA_NOTICE)) {
            // empty branch
        } else if (Arrays.equals(packet.getCommand(), CommandCode.KSN_INFO)) {
            // KSN_INFO requires DF05, DF06, DF07 and D8. DF31 is optional and becomes an empty
            // csn. With a required tag missing the answer is an UNKNOWN error. This answer is not
            // acknowledged and ignores silent.
            String pinKsn = TlvParser.find(tlvList, "DF05").value;
            String emvKsn = TlvParser.find(tlvList, "DF06").value;
            String trackKsn = TlvParser.find(tlvList, "DF07").value;
            String uid = TlvParser.find(tlvList, "D8").value;
            String csn = TlvParser.find(tlvList, "DF31").value;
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
            // POWER_ON_ICC: DE 00 or 01 gives the success flag. Other values, or a missing DE,
            // give UNKNOWN.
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
                String atrLengthText = atrLength == null ? "0" : atrLength;
                String ksnText = ksn == null ? "" : ksn;
                Hashtable<String, String> iccData = new Hashtable<String, String>();
                iccData.put("atr", atrText);
                // DF42 is converted from hex to decimal text, and "0" is used when it is absent.
                // "13" becomes "19".
                iccData.put("atrLength", String.valueOf(Integer.parseInt(atrLengthText, 16)));
                iccData.put("ksn", ksnText);
                controller.onReturnPowerOnIccResult(success, iccData);
                return;
            } catch (Exception e) {
                controller.onError(BBDeviceController.Error.UNKNOWN, "");
                return;
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.POWER_OFF_ICC)) {
            // POWER_OFF_ICC reports DE 00 as true and 01 as false. A missing DE throws in parseInt
            // and is reported as UNKNOWN.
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
            // APDU_RESULT: a success must carry DF15, or UNKNOWN is reported. On failure the map
            // passed is null.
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
                if (success) {
                    if (apdu == null) {
                        controller.onError(BBDeviceController.Error.UNKNOWN, "");
                        return;
                    }
                    apduData = new Hashtable<String, String>();
                    apduData.put("apdu", apdu);
                    if (apduLength != null) {
                        // DF43 is optional and converted from hex to decimal, so "0A" becomes
                        // "10".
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
            // READ_TERMINAL_SETTING: DF54 gives status 0 to 3. On SUCCESS the settings string is
            // rebuilt from the other TLVs, and if none are left the answer is an UNKNOWN error.
            // Other statuses pass an empty string.
            String statusCode = TlvParser.find(tlvList, "DF54").value;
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
                            // Each entry is written back as tag, length and value, so the caller
                            // receives plain TLV hex in the order of the parsed list.
                            settings = settings + entry.tag + entry.length + entry.value;
                        }
                    }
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
            // UPDATE_TERMINAL_SETTING uses DF55 with its own codes: 2 is LENGTH_INCORRECT, 3
            // TLV_INCORRECT and 4 BOOTLOADER_NOT_SUPPORT. In DF54, 2 is TAG_INCORRECT and 3 is
            // BOOTLOADER_NOT_SUPPORT.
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
            // ENCRYPT_PIN_RESULT: DE 01 reports a map holding only the DF822D text, if any. Other
            // DE values are UNKNOWN errors. DE 00 and a missing DE both fall through to the full
            // result below.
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
            // Absent tags become empty strings, so the four keys are always present. The DF822D
            // text is added only when the tag exists.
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
            // ECHO_TEST: the result goes to LinkTester, not to the controller. A missing DF45
            // fails the test.
            String pattern = TlvParser.find(tlvList, "DF45").value;
            if (pattern == null) {
                LinkTester.finishTest(false);
                return;
            }
            // every byte must echo its own index
            byte[] patternBytes = HexUtil.toBytes(pattern);
            // Only the low eight bits of the index are compared, so byte 256 must be 00 again.
            // This is the same 0, 1, 2, ... pattern that beginTransaction writes into DF45.
            for (int index = 0; index < patternBytes.length; index++) {
                if ((patternBytes[index] & 0xff) != (index & 0xff)) {
                    LinkTester.finishTest(false);
                    return;
                }
            }
            LinkTester.finishTest(true);
        } else if (Arrays.equals(packet.getCommand(), CommandCode.CONFIRM_REQUEST)) {
            // CONFIRM_REQUEST: DE 00 confirms and 01 declines. The device is acknowledged before
            // the controller hears of it, and other values are refused with 0x0C.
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
            // AMOUNT_RESPONSE: a DF35 cancel result takes precedence over the DE status. With
            // neither tag present the answer is an UNKNOWN error. No acknowledgement is sent.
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
            // AMOUNT_RESULT must carry DF53. Status 00 needs 9F02, 5F2A and 5F36, status 01
            // reports a successful cancel, and status 02 is acknowledged without a callback.
            if ((status = TlvParser.find(tlvList, "DF53").value) == null) {
                sendPacket(CommandCode.AMOUNT_RESULT_ACK, (byte) 0x0C);
                return;
            }
            try {
                switch (Integer.parseInt(status, 16)) {
                    case 0:
                        if (amount != null && currencyCode != null && currencyExponent != null) {
                            int exponent;
                            // The exponent from 5F36 puts the decimal point that many digits from
                            // the right. Example: 9F02 "000000001050" with exponent 02 becomes
                            // "0000000010.50". Exponent 00 inserts no point.
                            if ((exponent = Integer.parseInt(currencyExponent, 16)) > 0) {
                                amount = amount.substring(0, amount.length() - exponent) + "."
                                        + amount.substring(amount.length() - exponent);
                            }
                            // Leading zeros are stripped until one zero remains before the point,
                            // so "0000000010.50" becomes "10.50" and "0000000000.50" becomes
                            // "0.50".
                            while (amount.startsWith("0") && !amount.startsWith("0."))
                                amount = amount.substring(1);
                            Hashtable<String, String> amountData = new Hashtable<String, String>();
                            amountData.put("amount", amount);
                            amountData.put("currencyCode", currencyCode);
                            // Only the formatted amount and the currency code reach the map. The
                            // answer is acknowledged before the callback.
                            sendPacket(CommandCode.AMOUNT_RESULT_ACK, (byte) 0);
                            if (!silent) controller.onReturnAmount(amountData);
                            return;
                        }
                        sendPacket(CommandCode.AMOUNT_RESULT_ACK, (byte) 0x0C);
                        return;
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
            // PHONE_ENTRY_RESPONSE: DF35 00 reports a cancelled entry and 01 reports
            // CMD_NOT_AVAILABLE. Without DF35, DE 00 means the request was accepted and produces
            // no callback.
            String status = TlvParser.find(tlvList, "DE").value;
            String cancelResult = TlvParser.find(tlvList, "DF35").value;
            try {
                if (cancelResult != null) {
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
            // PHONE_ENTRY_RESULT: a DF35 cancel result is handled first. Otherwise DF56 gives the
            // outcome, and only ENTERED (00) requires DF2D.
            String cancelResult = TlvParser.find(tlvList, "DF35").value;
            String entryResult = TlvParser.find(tlvList, "DF56").value;
            String phoneNumber = TlvParser.find(tlvList, "DF2D").value;
            try {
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
                            // Each byte is appended as its decimal value, so DF2D "010203" becomes
                            // "123". A byte such as 0x0A would append "10".
                            for (int index = 0; index < digits.length; index++) {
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
                    // For outcomes other than ENTERED the number is passed through untouched: the
                    // raw DF2D hex when present, otherwise an empty string.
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
            // COMMAND_RESULT reports the outcome of an earlier command named in DF59. DF59 must be
            // exactly four hex characters, two bytes, or the answer is an UNKNOWN error. Nothing
            // is acknowledged here.
            String status = TlvParser.find(tlvList, "DE").value;
            String commandCode = TlvParser.find(tlvList, "DF59").value;
            if (status != null && commandCode != null && commandCode.length() == 4) {
                try {
                    byte[] command = HexUtil.toBytes(commandCode);
                    switch (Integer.parseInt(status, 16)) {
                        // On DE 00: cancel-check-card reports success, and cancel-PIN-request and
                        // cancel-PIN-entry report a PIN CANCEL with a null map. Cancel-amount
                        // reports a successful cancel. INPUT_COMMAND, APPLICATION_COMMAND and
                        // QUEUED_DATA give no callback, and any other command is UNKNOWN.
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
                        // On DE 01: cancel-check-card and cancel-amount report false. The other
                        // named commands report CMD_NOT_AVAILABLE, and any other command is
                        // UNKNOWN.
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
            controller.onError(BBDeviceController.Error.UNKNOWN, "");
        } else if (Arrays.equals(packet.getCommand(), CommandCode.APDU_RESPONSE)) {
            // APDU_RESPONSE carries the response in DF2C, and a missing DF2C is an UNKNOWN error.
            // Outside a key table load the response goes straight to onReturnCommandResponse.
            String response = TlvParser.find(tlvList, "DF2C").value;
            String valueDF2E = TlvParser.find(tlvList, "DF2E").value;
            if (response == null) {
                controller.onError(BBDeviceController.Error.UNKNOWN, "");
                return;
            }
            if (!autoConfigInProgress) {
                controller.onReturnCommandResponse(response);
                return;
            }
            // During a key table load, each response is stored under the table key of the current
            // entry and the next key is sent. With two keys, the first response is stored under
            // the first key and key two is loaded.
            if (keyIndex < keyIds.length) {
                errorMessages.put(DeviceCommands.tagIds[keyIndex], response);
                if (++keyIndex < keyIds.length) {
                    loadKeys();
                }
            }
            // Once all keys have answered, the latest response is stored under the last table key
            // and overwrites it on each later answer. A response not ending in "9000" stops the
            // sequence and reports the collected map. Otherwise the next extra command goes out,
            // and onDone follows when none remain.
            if (keyIndex >= keyIds.length) {
                errorMessages.put(DeviceCommands.tagIds[keyIndex - 1], response);
                // "9000" is the success status word
                if (!response.endsWith("9000")) {
                    controller.onReturnCommandResponses(errorMessages);
                    return;
                }
                sendNextKeyPart();
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.OTA_DATA)) {
            // OTA_DATA passes the whole body as hex to the OTA controller singleton. Anything
            // thrown there becomes UNKNOWN, and no acknowledgement is sent.
            String otaData = HexUtil.toHex(packet.getData());
            try {
                BBDeviceOTAController.getInstance(null, null)
                        .internalFunction1(false, otaData);
            } catch (Throwable e) {
                controller.onError(BBDeviceController.Error.UNKNOWN, "");
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.PRINT_STATUS)) {
            String resultCode;
            // PRINT_STATUS surfaces only problems: a non-success DF52 is reported together with
            // onPrintFinished. SUCCESS, unknown codes and a missing tag produce nothing, and no
            // acknowledgement is sent.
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
            String requestedBlockHex;
            int requestedBlock;
            // DF8222 is hex, as sendFirmwareBlock writes it. A nonzero value names the block the
            // device asks for: it is acknowledged with status 0 and that block is sent before the
            // other tags are checked.
            if ((requestedBlockHex = TlvParser.find(tlvList, "DF8222").value) != null
                    && (requestedBlock = Integer.parseInt(requestedBlockHex, 16)) != 0) {
                sendPacket(CommandCode.PRINT_DATA_REQUEST_ACK, (byte) 0);
                sendFirmwareBlock(requestedBlock);
                return;
            }
            if (reprintFlag == null || dataIndex == null) {
                sendPacket(CommandCode.PRINT_DATA_REQUEST_ACK, (byte) 0x0C);
                return;
            }
            // Any DF1A value other than "00", in any letter case, means a reprint.
            boolean reprint = !reprintFlag.equalsIgnoreCase("00");
            // DF1B is hex and is reported one lower, so "01" gives index 0 and "0A" gives 9.
            int index = Integer.parseInt(dataIndex, 16);
            sendPacket(CommandCode.PRINT_DATA_REQUEST_ACK, (byte) 0);
            if (!silent) controller.onRequestPrintData(index - 1, reprint);
        } else if (Arrays.equals(packet.getCommand(), CommandCode.IGNORED_PRINT_NOTICE)) {
            // empty branch
        } else if (Arrays.equals(packet.getCommand(), CommandCode.PRINT_RESULT)) {
            String resultCode;
            // PRINT_RESULT: a missing DF52 or an unknown code is refused with 0x0C. A known code
            // is acknowledged, reported, and followed by onPrintFinished, whatever the result.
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
            if (!silent) {
                controller.onReturnPrintResult(printResult);
                controller.onPrintFinished();
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.PRINTER_STATE)) {
            String stateCode;
            // PRINTER_STATE: DF8216 00 reports ready and 01 not ready. The device is acknowledged
            // before the controller is told.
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
                if (ready) {
                    controller.onPrinterReady();
                    return;
                }
                controller.onPrinterNotReady();
            }
        } else if (Arrays.equals(packet.getCommand(), CommandCode.SETTING_RESPONSE)) {
            String cancelResult;
            // SETTING_RESPONSE: DF35 00 reports a failed setting with an empty string, and 01 is
            // dropped. A missing DF35 produces nothing.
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
            // SETTING_RESULT: DE gives the success flag and DF7E the data, empty when absent. A
            // missing DE is refused with 0x0C.
            String status = TlvParser.find(tlvList, "DE").value;
            String settingData = TlvParser.find(tlvList, "DF7E").value;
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
            // A DF35 00 here reports a null record list, and DF35 01 is dropped.
            if ((cancelResult = TlvParser.find(tlvList, "DF35").value) != null) {
                try {
                    switch (Integer.parseInt(cancelResult, 16)) {
                        case 0:
                            controller.onReturnRecordList(null);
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
            // RECORD_LIST arrives one record per message. DE 00 and 01 are treated alike: each is
            // acknowledged, and a non-empty DF7F is appended to logEntries.
            String status = TlvParser.find(tlvList, "DE").value;
            String record = TlvParser.find(tlvList, "DF7F").value;
            if (status != null) {
                try {
                    switch (Integer.parseInt(status, 16)) {
                        case 0:
                        case 1: {
                            sendPacket(CommandCode.RECORD_LIST_ACK, (byte) 0);
                            String recordText;
                            // an empty record ends the list
                            if ((recordText = record == null ? "" : record).equals("")) {
                                // logEntries is copied as a whole. Only checkCard and
                                // startCardSession replace it with an empty list.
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
            // ENTRY_LIST_RESPONSE mirrors RECORD_LIST_RESPONSE: DF35 00 reports a null entry list
            // and 01 is dropped.
            if ((cancelResult = TlvParser.find(tlvList, "DF35").value) != null) {
                try {
                    switch (Integer.parseInt(cancelResult, 16)) {
                        case 0:
                            controller.onReturnEntryList(null);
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
            // ENTRY_LIST uses the same one-entry-per-message protocol and the same logEntries list
            // as RECORD_LIST. The finished list goes to onReturnEntryList.
            String status = TlvParser.find(tlvList, "DE").value;
            String entryData = TlvParser.find(tlvList, "DF7F").value;
            if (status != null) {
                try {
                    switch (Integer.parseInt(status, 16)) {
                        case 0:
                        case 1: {
                            sendPacket(CommandCode.ENTRY_LIST_ACK, (byte) 0);
                            String entryText;
                            // an empty entry ends the list
                            if ((entryText = entryData == null ? "" : entryData).equals("")) {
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
            // CAPK_LIST: DE 00 passes the list that HexUtil.toCapkList builds from all parsed
            // TLVs, and DE 01 passes null.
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
                    // CAPK_DETAIL builds the same list and reports its first element. It reports
                    // null on failure or when the list is empty.
                    List capkList = HexUtil.toCapkList(tlvList);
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
            // On DE 00, DF824A is passed on as read, which may be null when the tag is absent. On
            // DE 01 an empty string is passed instead.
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
            // UPDATE_RESULT maps DE 00 and 01 straight to true and false. Anything else, or a
            // missing DE, is an UNKNOWN error.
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
            // TLV_TABLE: on success HexUtil.toTable turns the parsed list into the table, and on
            // failure null is passed.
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
                    if (success) {
                        // re-join every returned TLV except the status tag
                        String tlvText = "";
                        for (int index = 0; index < tlvList.size(); index++) {
                            TlvEntry entry = (TlvEntry) tlvList.get(index);
                            if (!entry.tag.equalsIgnoreCase("DE")) {
                                tlvText = tlvText + entry.tag + entry.length + entry.value;
                            }
                        }
                        // The DE status entry is left out, so the string holds only the data TLVs.
                        // On DE 01 an empty string is passed.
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
            // A secure-step body of exactly one zero byte asks for the next step. The bytes from
            // HexUtil.readHex, or none when it returns null, are sent as the matching reply and
            // kept as pendingPacket so a resend repeats them. Any other body ends the exchange
            // with onSecureStepFinished.
            if (packet.getData().length == 1 && packet.getData()[0] == 0) {
                String reply;
                if ((reply = HexUtil.readHex(null, byte[].class)) == null) {
                    reply = "";
                }
                retryCount = 0;
                link.send(pendingPacket = new Packet(CommandCode.SECURE_STEP_START_REPLY, (byte) 0, (byte) 0, HexUtil.toBytes(reply)));
                return;
            }
            controller.onSecureStepFinished();
        } else if (Arrays.equals(packet.getCommand(), CommandCode.SECURE_STEP_CONTINUE)) {
            // Same exchange for the continue step, answered with SECURE_STEP_CONTINUE_REPLY.
            if (packet.getData().length == 1 && packet.getData()[0] == 0) {
                String reply;
                if ((reply = HexUtil.readHex(null, byte[].class)) == null) {
                    reply = "";
                }
                retryCount = 0;
                link.send(pendingPacket = new Packet(CommandCode.SECURE_STEP_CONTINUE_REPLY, (byte) 0, (byte) 0, HexUtil.toBytes(reply)));
                return;
            }
            controller.onSecureStepFinished();
        } else if (Arrays.equals(packet.getCommand(), CommandCode.SECURE_STEP_CONFIRM)) {
            // Same exchange for the confirm step, answered with SECURE_STEP_CONFIRM_REPLY.
            if (packet.getData().length == 1 && packet.getData()[0] == 0) {
                String reply;
                if ((reply = HexUtil.readHex(null, byte[].class)) == null) {
                    reply = "";
                }
                retryCount = 0;
                link.send(pendingPacket = new Packet(CommandCode.SECURE_STEP_CONFIRM_REPLY, (byte) 0, (byte) 0, HexUtil.toBytes(reply)));
                return;
            }
            controller.onSecureStepFinished();
        } else if (Arrays.equals(packet.getCommand(), CommandCode.SECURE_STEP_FINISH)) {
            // The finish step reports onSecureStepFinished whatever its body holds, and sends no
            // reply.
            if (packet.getData().length == 1 && packet.getData()[0] == 0) {
                controller.onSecureStepFinished();
                return;
            }
            controller.onSecureStepFinished();
        } else if (Arrays.equals(packet.getCommand(), CommandCode.STATUS_CHECK)) {
            String status;
            // STATUS_CHECK maps DE 00 and 01 to true and false. Anything else, or a missing DE, is
            // an UNKNOWN error.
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
            // A resend request during a link test fails the test instead of resending anything.
            if (LinkTester.running) {
                LinkTester.finishTest(false);
                return;
            }
            // Only a pending packet whose second command byte is even is resent, unchanged and
            // without counting toward retryCount. Command bytes {0x01, 0x04} qualify and {0x01,
            // 0x05} do not. Otherwise the controller gets onCommandFailed.
            if (pendingPacket != null && pendingPacket.getCommand()[1] % 2 == 0) {
                link.send(pendingPacket);
                return;
            }
            controller.onCommandFailed();
        } else if (Arrays.equals(packet.getCommand(), CommandCode.PRODUCTION_TEST_DATA)) {
            // PRODUCTION_TEST_DATA: DF8231 is the item code, 00 to 0D, matching the codes the
            // production test senders write. If DF8234 is present the answer is a check that
            // passes when it is 00. Otherwise DF8232 is returned as data.
            String itemCode = TlvParser.find(tlvList, "DF8231").value;
            String testData = TlvParser.find(tlvList, "DF8232").value;
            String checkResult = TlvParser.find(tlvList, "DF8234").value;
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
                    // Without DF8234 the test data is passed as hex, as an empty string when
                    // DF8232 is absent.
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
            // PRODUCTION_TEST_RESULT needs DF8231 and DF8233. DF8233 00 to 05 map to the result
            // values and DF8232 is passed as data. If a required tag is missing, nothing is
            // reported.
            String itemCode = TlvParser.find(tlvList, "DF8231").value;
            String resultCode = TlvParser.find(tlvList, "DF8233").value;
            String testData = TlvParser.find(tlvList, "DF8232").value;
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
                    // This is the only production test answer that is acknowledged, and the
                    // acknowledgement goes out before the silent check.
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

    /**
     * Start card checking.
     */
    protected final void startCardDetection() {
        // The work runs on a new thread, so the method returns at once and every outcome, errors
        // included, arrives later through controller callbacks.
        new Thread(new Runnable() {
            public void run() {
                // Preconditions shared by the command senders: a link must exist and the device
                // must be present. Each failure is reported once and nothing is sent.
                if(link == null) {
                    controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                // On an audio link that is not ready yet, with no delegate, startAudio is tried
                // once. If the link is still not ready the command is dropped without any
                // callback.
                if (link.getConnectionMode() == ConnectionMode.AUDIO && !link.audioReady && BBDeviceController.readerEvents == null) {
                    link.startAudio();
                    if (!link.audioReady && BBDeviceController.readerEvents == null)
                        return;
                }
                // With a delegate installed, detection is handed to it and no packet is built.
                if (BBDeviceController.readerEvents != null) {
                    BBDeviceController.readerEvents.startDetection();
                    return;
                }

                String p_DF28 = "";
                String v_DF28 = "";
                // v_DF28 is empty, so the body is a DF28 tag with length HexUtil.toHex(0) and no
                // value bytes.
                p_DF28 += "DF28" + HexUtil.toHex(v_DF28.length() / 2) + v_DF28;

                // Resetting retryCount and storing the packet as pendingPacket lets onByteReceived
                // and RESEND_REQUEST repeat this command.
                retryCount = 0;
                link.send(pendingPacket = new Packet(CommandCode.CARD_DETECTION, (byte) 0, (byte) 0, HexUtil.toBytes(p_DF28)));
            }
        }).start();
    }

    /**
     * Stop the current operation and disconnect the device link.
     */
    protected static void stopOperation() {
        // A delegate stops its own detection. Otherwise the link is stopped and DeviceLink
        // disconnected, but only while DeviceLink reports a connection. Unlike most senders, this
        // runs on the caller's thread.
        if (BBDeviceController.readerEvents != null)
            BBDeviceController.readerEvents.stopDetection();
        else if (DeviceLink.connected) {
            link.stop();
            DeviceLink.disconnect();
        }
    }

    /**
     * Asks the device, through a QUERY_STATUS packet, about the START_TRANSACTION command. A
     * delegate answers through its own queryKeyInfo instead.
     */
    protected final void queryKeyInfo() {
        new Thread(new Runnable() {
            public void run() {
                if(link == null) {
                    controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == ConnectionMode.AUDIO && !link.audioReady && BBDeviceController.readerEvents == null) {
                    link.startAudio();
                    if (!link.audioReady && BBDeviceController.readerEvents == null)
                        return;
                }
                if (BBDeviceController.readerEvents != null) {
                    BBDeviceController.readerEvents.queryKeyInfo();
                    return;
                }

                String p_DF59 = "";
                // DF59 carries the queried command code as hex. For a two-byte code v_DF59 has
                // four characters, so the length is HexUtil.toHex(2).
                String v_DF59 = HexUtil.toHex(CommandCode.START_TRANSACTION);
                p_DF59 += "DF59" + HexUtil.toHex(v_DF59.length() / 2) + v_DF59;

                retryCount = 0;
                link.send(pendingPacket = new Packet(CommandCode.QUERY_STATUS, (byte) 0, (byte) 0, HexUtil.toBytes(p_DF59)));
            }
        }).start();
    }

    // *************************** DEVICE COMMANDS - STATUS_B  *************************** //
    protected final void queryStatusB() {
        new Thread(new Runnable() {
            public void run() {
                if(link == null) {
                    controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == ConnectionMode.AUDIO && !link.audioReady && BBDeviceController.readerEvents == null) {
                    link.startAudio();
                    if (!link.audioReady && BBDeviceController.readerEvents == null)
                        return;
                }
                // The delegate has no equivalent of this query, so CMD_NOT_SUPPORT is reported
                // instead of forwarding.
                if (BBDeviceController.readerEvents != null) {
                    controller.onError(Error.CMD_NOT_SUPPORT, "");
                    return;
                }

                String p_DF59 = "";
                // Same QUERY_STATUS packet as queryKeyInfo, with the STATUS_B code under DF59.
                String v_DF59 = HexUtil.toHex(CommandCode.STATUS_B);
                p_DF59 += "DF59" + HexUtil.toHex(v_DF59.length() / 2) + v_DF59;

                retryCount = 0;
                link.send(pendingPacket = new Packet(CommandCode.QUERY_STATUS, (byte) 0, (byte) 0, HexUtil.toBytes(p_DF59)));
            }
        }).start();
    }

    // *************************** DEVICE COMMANDS - STATUS_R  *************************** //
    protected final void queryStatusR() {
        new Thread(new Runnable() {
            public void run() {
                if(link == null) {
                    controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == ConnectionMode.AUDIO && !link.audioReady && BBDeviceController.readerEvents == null) {
                    link.startAudio();
                    if (!link.audioReady && BBDeviceController.readerEvents == null)
                        return;
                }
                // Unlike queryStatusB, this query is forwarded to the delegate when one is
                // installed.
                if (BBDeviceController.readerEvents != null) {
                    BBDeviceController.readerEvents.queryStatusR();
                    return;
                }

                String p_DF59 = "";
                // The STATUS_R code goes under DF59. sendNumericData also calls this method after
                // rejecting its input.
                String v_DF59 = HexUtil.toHex(CommandCode.STATUS_R);
                p_DF59 += "DF59" + HexUtil.toHex(v_DF59.length() / 2) + v_DF59;

                retryCount = 0;
                link.send(pendingPacket = new Packet(CommandCode.QUERY_STATUS, (byte) 0, (byte) 0, HexUtil.toBytes(p_DF59)));
            }
        }).start();
    }

    // *************************** DEVICE COMMANDS - STATUS_Z  *************************** //
    protected final void queryStatusZ() {
        new Thread(new Runnable() {
            public void run() {
                if(link == null) {
                    controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == ConnectionMode.AUDIO && !link.audioReady && BBDeviceController.readerEvents == null) {
                    link.startAudio();
                    if (!link.audioReady && BBDeviceController.readerEvents == null)
                        return;
                }
                // Forwarded to the delegate's queryStatusZ when one is installed.
                if (BBDeviceController.readerEvents != null) {
                    BBDeviceController.readerEvents.queryStatusZ();
                    return;
                }

                String p_DF59 = "";
                // Same QUERY_STATUS packet, here asking about STATUS_Z.
                String v_DF59 = HexUtil.toHex(CommandCode.STATUS_Z);
                p_DF59 += "DF59" + HexUtil.toHex(v_DF59.length() / 2) + v_DF59;

                retryCount = 0;
                link.send(pendingPacket = new Packet(CommandCode.QUERY_STATUS, (byte) 0, (byte) 0, HexUtil.toBytes(p_DF59)));
            }
        }).start();
    }

    // *************************** DEVICE COMMANDS - STATUS_T  *************************** //
    protected final void queryStatusT() {
        new Thread(new Runnable() {
            public void run() {
                if(link == null) {
                    controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == ConnectionMode.AUDIO && !link.audioReady && BBDeviceController.readerEvents == null) {
                    link.startAudio();
                    if (!link.audioReady && BBDeviceController.readerEvents == null)
                        return;
                }
                // Forwarded to the delegate's queryStatusT when one is installed.
                if (BBDeviceController.readerEvents != null) {
                    BBDeviceController.readerEvents.queryStatusT();
                    return;
                }

                String p_DF59 = "";
                // Same QUERY_STATUS packet, here asking about STATUS_T.
                String v_DF59 = HexUtil.toHex(CommandCode.STATUS_T);
                p_DF59 += "DF59" + HexUtil.toHex(v_DF59.length() / 2) + v_DF59;

                retryCount = 0;
                link.send(pendingPacket = new Packet(CommandCode.QUERY_STATUS, (byte) 0, (byte) 0, HexUtil.toBytes(p_DF59)));
            }
        }).start();
    }

    // *************************** DEVICE COMMANDS - START_TRANSACTION  *************************** //
    protected final void startTransaction(final Hashtable<String, Object> data) {
        new Thread(new Runnable() {
            public void run() {
                if(link == null) {
                    controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == ConnectionMode.AUDIO && !link.audioReady && BBDeviceController.readerEvents == null) {
                    link.startAudio();
                    if (!link.audioReady && BBDeviceController.readerEvents == null)
                        return;
                }
                // The delegate receives the caller's own table, with checkCardMode replaced in
                // place by the raw value from EnumMapper.toRaw. A bad cast, a null table or a
                // throw from the delegate is reported as INPUT_INVALID.
                if (BBDeviceController.readerEvents != null) {
                    try {
                        CheckCardMode checkCardMode = (CheckCardMode) data.get("checkCardMode");
                        if (checkCardMode != null)
                            data.put("checkCardMode", EnumMapper.toRaw(checkCardMode));
                        BBDeviceController.readerEvents.checkCard(data);
                    } catch (Exception e) {
                        controller.onError(Error.INPUT_INVALID, "");
                    }
                    return;
                }

                String p_TX = "";
                // The body starts with DF39, whose value CommLink.tagLengths supplies for the
                // current connection mode.
                String v_DF39 = HexUtil.encodeTlv(CommLink.tagLengths.get(link.getConnectionMode()), "DF39");
                p_TX += v_DF39;

                try {
                    // Optional fields are appended in the fixed order DF0E, DF60, DF21, CA,
                    // DF8254, DF8255, DF8256, 9F02. A value encodeTlv cannot encode, or one that
                    // throws, stops the command with INPUT_INVALID. A null table sends DF39 alone.
                    if (data != null) {
                        Object v;
                        if ((v = data.get("checkCardMode")) != null) {
                            String v_DF0E = HexUtil.encodeTlv(v, "DF0E");
                            if (v_DF0E == null) {
                                controller.onError(Error.INPUT_INVALID, "");
                                return;
                            }
                            p_TX += v_DF0E;
                        }
                        if ((v = data.get("checkCardTimeout")) != null) {
                            String v_DF60 = HexUtil.encodeTlv(v, "DF60");
                            if (v_DF60 == null) {
                                controller.onError(Error.INPUT_INVALID, "");
                                return;
                            }
                            p_TX += v_DF60;
                        }
                        if ((v = data.get("orderID")) != null) {
                            String v_DF21 = HexUtil.encodeTlv(v, "DF21");
                            if (v_DF21 == null) {
                                controller.onError(Error.INPUT_INVALID, "");
                                return;
                            }
                            p_TX += v_DF21;
                        }
                        if ((v = data.get("randomNumber")) != null) {
                            String v_CA = HexUtil.encodeTlv(v, "CA");
                            if (v_CA == null) {
                                controller.onError(Error.INPUT_INVALID, "");
                                return;
                            }
                            p_TX += v_CA;
                        }
                        if ((v = data.get("encPinKey")) != null) {
                            String v_DF8254 = HexUtil.encodeTlv(v, "DF8254");
                            if (v_DF8254 == null) {
                                controller.onError(Error.INPUT_INVALID, "");
                                return;
                            }
                            p_TX += v_DF8254;
                        }
                        if ((v = data.get("encDataKey")) != null) {
                            String v_DF8255 = HexUtil.encodeTlv(v, "DF8255");
                            if (v_DF8255 == null) {
                                controller.onError(Error.INPUT_INVALID, "");
                                return;
                            }
                            p_TX += v_DF8255;
                        }
                        if ((v = data.get("encMacKey")) != null) {
                            String v_DF8256 = HexUtil.encodeTlv(v, "DF8256");
                            if (v_DF8256 == null) {
                                controller.onError(Error.INPUT_INVALID, "");
                                return;
                            }
                            p_TX += v_DF8256;
                        }
                        if ((v = data.get("amount")) != null) {
                            String v_9F02 = HexUtil.encodeTlv(v, "9F02");
                            if (v_9F02 == null) {
                                controller.onError(Error.INPUT_INVALID, "");
                                return;
                            }
                            p_TX += v_9F02;
                        }
                    }
                } catch (Exception e) {
                    controller.onError(Error.INPUT_INVALID, "");
                    return;
                }

                // Cleared so that card answers to this transaction are reported in full, not
                // reduced to a card number.
                amountPending = false;
                retryCount = 0;
                link.send(pendingPacket = new Packet(CommandCode.START_TRANSACTION, (byte) 0, (byte) 0, HexUtil.toBytes(p_TX)));
            }
        }).start();
    }

    // *************************** DEVICE COMMANDS - SET_AMOUNT  *************************** //
    protected final void querySetAmountStatus() {
        new Thread(new Runnable() {
            public void run() {
                if(link == null) {
                    controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == ConnectionMode.AUDIO && !link.audioReady && BBDeviceController.readerEvents == null) {
                    link.startAudio();
                    if (!link.audioReady && BBDeviceController.readerEvents == null)
                        return;
                }
                if (BBDeviceController.readerEvents != null) {
                    controller.onError(Error.CMD_NOT_SUPPORT, "");
                    return;
                }

                String p_DF59 = "";
                // Queries the SET_AMOUNT command through QUERY_STATUS. A delegate cannot handle
                // this, so CMD_NOT_SUPPORT is reported above.
                String v_DF59 = HexUtil.toHex(CommandCode.SET_AMOUNT);
                p_DF59 += "DF59" + HexUtil.toHex(v_DF59.length() / 2) + v_DF59;

                retryCount = 0;
                link.send(pendingPacket = new Packet(CommandCode.QUERY_STATUS, (byte) 0, (byte) 0, HexUtil.toBytes(p_DF59)));
            }
        }).start();
    }

    // *************************** DEVICE COMMANDS - ENABLE_FEATURE  *************************** //
    protected final void enableFeature() {
        new Thread(new Runnable() {
            public void run() {
                if(link == null) {
                    controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == ConnectionMode.AUDIO && !link.audioReady && BBDeviceController.readerEvents == null) {
                    link.startAudio();
                    if (!link.audioReady && BBDeviceController.readerEvents == null)
                        return;
                }
                if (BBDeviceController.readerEvents != null) {
                    controller.onError(Error.CMD_NOT_SUPPORT, "");
                    return;
                }

                String p_DF8218 = "";
                String v_DF8218 = "01";
                // DF8218 carries the single byte 01, so its length is HexUtil.toHex(1).
                p_DF8218 += "DF8218" + HexUtil.toHex(v_DF8218.length() / 2) + v_DF8218;

                retryCount = 0;
                link.send(pendingPacket = new Packet(CommandCode.ENABLE_FEATURE, (byte) 0, (byte) 0, HexUtil.toBytes(p_DF8218)));
            }
        }).start();
    }

    // *************************** DEVICE COMMANDS - LOAD_KEY  *************************** //
    protected static void loadKeys() {
        // Sends the key table entry at keyIndex, on the caller's thread. loadTagTable calls it for
        // entry 0, and each APDU_RESPONSE during the load calls it for the next entry.
        if(link == null) {
            controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!controller.isDevicePresent()) {
            controller.onDeviceNotPresent();
            return;
        }

        // Both callers keep keyIndex below the length of these parallel arrays. The key id is two
        // characters, so DF2E has length HexUtil.toHex(1). The value is 14 characters, so DF4F has
        // HexUtil.toHex(7).
        final String keyID = keyIds[keyIndex];
        final String tr31Key = keyValues[keyIndex];
        final String keyCheckValue = expectedTags[keyIndex];

        String p_av = "";
        String v_DF2E = keyID;
        p_av += "DF2E" + HexUtil.toHex(v_DF2E.length() / 2) + v_DF2E;
        String v_DF4F = tr31Key;
        p_av += "DF4F" + HexUtil.toHex(v_DF4F.length() / 2) + v_DF4F;
        String v_DF2B = keyCheckValue;
        p_av += "DF2B" + HexUtil.toHex(v_DF2B.length() / 2) + v_DF2B;

        retryCount = 0;
        // The next step happens when an APDU_RESPONSE arrives while autoConfigInProgress is set.
        link.send(pendingPacket = new Packet(CommandCode.LOAD_KEY, (byte) 0, (byte) 0, HexUtil.toBytes(p_av)));
    }

    /**
     * Sends the extra command at extraCount as a LOAD_KEY packet holding only DF2B, after all keys
     * of a table have answered. When none remain, onDone receives the collected responses.
     */
    private static void sendNextKeyPart() {
        // The end test comes before the link checks, so a finished sequence reports onDone even
        // when the link has gone.
        if (commands == null || extraCount >= commands.length) {
            controller.onDone(errorMessages);
            return;
        }
        if(link == null) {
            controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!controller.isDevicePresent()) {
            controller.onDeviceNotPresent();
            return;
        }

        String keyPart = commands[extraCount];

        String p_av = "";
        String v_DF2B = keyPart;
        p_av += "DF2B" + HexUtil.toHex(v_DF2B.length() / 2) + v_DF2B;

        // extraCount advances before the send, so a resend of this packet through pendingPacket
        // repeats the same entry rather than skipping to the next.
        extraCount++;
        retryCount = 0;
        link.send(pendingPacket = new Packet(CommandCode.LOAD_KEY, (byte) 0, (byte) 0, HexUtil.toBytes(p_av)));
    }

    // *************************** DEVICE COMMANDS - SET_AMOUNT  *************************** //
    protected final void setAmountAndCurrency(final Hashtable<String, Object> data) {
        new Thread(new Runnable() {
            public void run() {
                if(link == null) {
                    controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == ConnectionMode.AUDIO && !link.audioReady && BBDeviceController.readerEvents == null) {
                    link.startAudio();
                    if (!link.audioReady && BBDeviceController.readerEvents == null)
                        return;
                }
                // No delegate equivalent exists, so CMD_NOT_SUPPORT is reported.
                if (BBDeviceController.readerEvents != null) {
                    controller.onError(Error.CMD_NOT_SUPPORT, "");
                    return;
                }

                String p_DF65 = "";
                Object v;
                // DF32 is optional and goes first. 5F2A is required, and its absence is reported
                // as INPUT_INVALID. DF65 is optional and goes last.
                if ((v = data.get("currencyCharacters")) != null) {
                    String v_DF32 = HexUtil.encodeTlv(v, "DF32");
                    if (v_DF32 == null) {
                        controller.onError(Error.INPUT_INVALID, "");
                        return;
                    }
                    p_DF65 += v_DF32;
                }
                if ((v = data.get("currencyCode")) != null) {
                    String v_5F2A = HexUtil.encodeTlv(v, "5F2A");
                    if (v_5F2A == null) {
                        controller.onError(Error.INPUT_INVALID, "");
                        return;
                    }
                    p_DF65 += v_5F2A;
                } else {
                    controller.onError(Error.INPUT_INVALID, "");
                    return;
                }
                if ((v = data.get("setAmountTimeout")) != null) {
                    String v_DF65 = HexUtil.encodeTlv(v, "DF65");
                    if (v_DF65 == null) {
                        controller.onError(Error.INPUT_INVALID, "");
                        return;
                    }
                    p_DF65 += v_DF65;
                }

                retryCount = 0;
                link.send(pendingPacket = new Packet(CommandCode.SET_AMOUNT, (byte) 0, (byte) 0, HexUtil.toBytes(p_DF65)));
            }
        }).start();
    }

    // *************************** DEVICE COMMANDS - FIRMWARE_BLOCK  *************************** //
    protected static void sendFirmwareBlock(int blockIndex) {
        // Runs on the caller's thread. sendRawBytes calls it for block 0 from its worker thread,
        // and handleResponse calls it for a block that a PRINT_DATA_REQUEST names in DF8222.
        if(link == null) {
            controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!controller.isDevicePresent()) {
            controller.onDeviceNotPresent();
            return;
        }

        // Firmware is sent in blocks of 512 bytes: last block index, this block index, block data
        String p_sr = "";
        // Example: a 1300-byte buffer has ceil(1300 / 512) = 3 blocks, so DF8223 holds 2. Block 2
        // starts at byte 1024 and carries the remaining 276 bytes.
        String v_DF8223 = HexUtil.toHex(Integer.valueOf((int) Math.ceil(buffer.length / 512.0) - 1), Integer.class);
        p_sr += "DF8223" + HexUtil.toHex(v_DF8223.length() / 2) + v_DF8223;
        String v_DF8222 = HexUtil.toHex(Integer.valueOf(blockIndex), Integer.class);
        p_sr += "DF8222" + HexUtil.toHex(v_DF8222.length() / 2) + v_DF8222;
        // blockIndex must lie between 0 and the last block index, and buffer must have been set by
        // sendRawBytes.
        byte[] packetData = new byte[Math.min(512, buffer.length - (blockIndex * 512))];
        System.arraycopy(buffer, blockIndex * 512, packetData, 0, packetData.length);
        String v_DF1C = HexUtil.toHex(packetData, byte[].class);
        p_sr += "DF1C" + HexUtil.toHex(v_DF1C.length() / 2) + v_DF1C;

        retryCount = 0;
        // The block becomes pendingPacket, so a failed transfer repeats this block rather than the
        // whole buffer.
        link.send(pendingPacket = new Packet(CommandCode.FIRMWARE_BLOCK, (byte) 0, (byte) 0, HexUtil.toBytes(p_sr)));
    }

    /**
     * Acknowledgement with no body.
     */
    private void sendPacket(byte[] command, byte status) {
        sendPacket(command, status, null);
    }

    /**
     * Sends the given command with the given status byte and an optional body. It does not touch
     * pendingPacket or retryCount, so acknowledgements are never repeated by onByteReceived or
     * RESEND_REQUEST.
     */
    private static void sendPacket(byte[] command, byte status, final byte[] payload) {
        link.send(new Packet(command, (byte) 0, status, payload));
    }

    // Resends the pending packet up to twice, then reports the failure.
    private static void onByteReceived(byte b) {
        // While fewer than two resends have been made, the pending packet is rebuilt through
        // create(), given the status byte b at its end, and sent. With no pending packet nothing
        // happens and the count does not move.
        if (retryCount < 2) {
            if (pendingPacket != null) {
                // Counting before sending means the third failure for one command reports an
                // error. 0x00 and 0x0F become CRC_ERROR, and any other byte, such as 0x0C for an
                // unparsable body, becomes COMM_ERROR.
                retryCount++;
                Packet packet = pendingPacket.create();
                packet.addByte(b);
                link.send(packet);
            }
        } else if (b == (byte) 0x00 || b == (byte) 0x0F)
            controller.onError(Error.CRC_ERROR, "");
        else
            controller.onError(Error.COMM_ERROR, "");
    }

    /**
     * Returns false when the link is uninitialized or the device is missing, and true once the
     * packet has been sent.
     */
    protected static boolean beginTransaction() {
        // Runs synchronously, unlike most senders, so the return value tells the caller whether a
        // packet went out.
        if (link == null) {
            controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
            return false;
        }
        if (!controller.isDevicePresent()) {
            controller.onDeviceNotPresent();
            return false;
        }

        String p_init = "";
        // DF39 comes first, with the value CommLink.tagLengths holds for the current mode.
        String v_DF39 = HexUtil.encodeTlv(CommLink.tagLengths.get(link.getConnectionMode()), "DF39");
        p_init += v_DF39;

        // DF45 pads the payload up to the length expected for the connection mode
        byte[] randomNumber = new byte[CommLink.tagLengths.get(link.getConnectionMode()).intValue() - 10 - (p_init.length() / 2)];
        // The padding holds 0, 1, 2, ..., wrapping every 256, the same pattern the ECHO_TEST
        // branch checks. Example: a mode value of 64 and an 8-character p_init give 64 - 10 - 4 =
        // 50 bytes.
        for (int i = 0; i < randomNumber.length; i++)
            randomNumber[i] = (byte) i;

        String v_DF45 = HexUtil.encodeTlv(randomNumber, "DF45");
        p_init += v_DF45;

        // The comparison ignores case. It changes only link.audioReady, not the packet being sent.
        if (pendingData.equalsIgnoreCase("9.00.13.21") || pendingData.equalsIgnoreCase("9.00.12.20"))
            link.audioReady = false;

        retryCount = 0;
        link.send(pendingPacket = new Packet(CommandCode.BEGIN_TRANSACTION, (byte) 0, (byte) 0, HexUtil.toBytes(p_init)));

        return true;
    }

    /**
     * Send the encryption command built from the given options
     *
     * @param encryptionOptions The encryption options
     */
    protected final void sendEncryptedCommand(final Hashtable<String, Object> encryptionOptions) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (link == null) {
                    controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                // A device that is not present is reported through onDeviceNotPresent rather than
                // onError.
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }

                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!link.audioReady && BBDeviceController.readerEvents == null) {
                        link.startAudio();

                        if (!link.audioReady && BBDeviceController.readerEvents == null) {
                            return;
                        }
                    }
                }
                // Forward to the delegate controller when one is set
                if (BBDeviceController.readerEvents != null) {
                    // The delegate path needs a "data" entry. Without one, or if the value is not
                    // a String or the delegate throws, INPUT_INVALID is reported.
                    if (encryptionOptions.containsKey("data")) {
                        try {
                            BBDeviceController.readerEvents.encryptData((String) encryptionOptions.get("data"));
                        } catch (Exception e) {
                            controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                        }
                    } else {
                        controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                    }
                    return;
                }

                // Tags are added in the order DF39, DF1E, CA, encryption settings, working key,
                // DF5A, DF1D. An optional value that cannot be encoded stops the command with
                // INPUT_INVALID.
                String message = "";
                Object data;

                message += HexUtil.encodeTlv(CommLink.tagLengths.get(link.getConnectionMode()), "DF39");
                if ((data = encryptionOptions.get("data")) != null) {
                    String tmp;
                    if ((tmp = HexUtil.encodeTlv(data, "DF1E")) == null) {
                        controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                    message += tmp;
                }

                Object randomNumber;
                if ((randomNumber = encryptionOptions.get("randomNumber")) != null) {
                    String tmp;
                    if ((tmp = HexUtil.encodeTlv(randomNumber,
                            "CA")) == null) {
                        controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                    message += tmp;
                }

                Object encryptionMethod = encryptionOptions.get("encryptionMethod");
                Object encryptionKeySource = encryptionOptions.get("encryptionKeySource");
                Object encryptionPaddingMethod = encryptionOptions.get("encryptionPaddingMethod");
                Object macLength = encryptionOptions.get("macLength");
                // The four encryption settings are encoded together by toEncryptionSettingsTlv as
                // soon as any one of them is set. The absent ones are passed to it as null.
                if (encryptionMethod != null || encryptionKeySource != null || encryptionPaddingMethod != null || macLength != null) {
                    String tmp;
                    if ((tmp = HexUtil.toEncryptionSettingsTlv(encryptionMethod, encryptionKeySource, encryptionPaddingMethod, macLength)) == null) {
                        controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                    message += tmp;
                }

                Object encWorkingKey = encryptionOptions.get("encWorkingKey");
                Object kcvOfWorkingKey = encryptionOptions.get("kcvOfWorkingKey");
                // kcvOfWorkingKey is used only together with encWorkingKey. On its own it is
                // ignored.
                if (encWorkingKey != null) {
                    String tmp;
                    if ((tmp = HexUtil.toWorkingKeyTlv(encWorkingKey, kcvOfWorkingKey)) == null) {
                        controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                    message += tmp;
                }

                Object keyUsage;
                if ((keyUsage = encryptionOptions.get("keyUsage")) != null) {
                    String tmp;
                    if ((tmp = HexUtil.encodeTlv(keyUsage, "DF5A")) == null) {
                        controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                    message += tmp;
                }

                Object initialVector;
                if ((initialVector = encryptionOptions.get("initialVector")) != null) {
                    String tmp;
                    if ((tmp = HexUtil.encodeTlv(initialVector, "DF1D")) == null) {
                        controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                    message += tmp;
                }

                // No option is mandatory, so an empty table still sends ENCRYPT_DATA with DF39
                // alone.
                retryCount = 0;
                link.send(pendingPacket = new Packet(CommandCode.ENCRYPT_DATA, (byte) 0, (byte) 0, HexUtil.toBytes(message)));
            }
        }).start();
    }

    /**
     * Send the pin entry parameters
     *
     * @param pinEntryParameters The parameters for enter pin
     */
    protected final void sendPinEntry(final Hashtable<String, Object> pinEntryParameters) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (link == null) {
                    controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!link.audioReady && BBDeviceController.readerEvents == null) {
                        link.startAudio();
                        if (!link.audioReady && BBDeviceController.readerEvents == null)
                            return;
                    }
                }
                // The delegate receives the parameters unchanged, null included.
                if (BBDeviceController.readerEvents != null) {
                    BBDeviceController.readerEvents.handlePinEntry(pinEntryParameters);
                    return;
                }

                String message = "";
                Object data;
                // A null table sends PIN_ENTRY with an empty body. Otherwise the present values
                // are appended in the order DF28, DF03, CA, DF8254, DF8255, DF8256, and one that
                // cannot be encoded, or that throws, stops the command with INPUT_INVALID.
                if (pinEntryParameters != null) {
                    try {
                        String tmp;
                        if ((data = pinEntryParameters.get("pin")) != null) {
                            if ((tmp = HexUtil.encodeTlv(data, "DF28")) == null) {
                                controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            message += tmp;
                        }

                        if ((data = pinEntryParameters.get("pan")) != null) {
                            if ((tmp = HexUtil.encodeTlv(data, "DF03")) == null) {
                                controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            message += tmp;
                        }

                        if ((data = pinEntryParameters.get("randomNumber")) != null) {
                            if ((tmp = HexUtil.encodeTlv(data, "CA")) == null) {
                                controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            message += tmp;
                        }

                        if ((data = pinEntryParameters.get("encPinKey")) != null) {
                            if ((tmp = HexUtil.encodeTlv(data, "DF8254")) == null) {
                                controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            message += tmp;
                        }

                        if ((data = pinEntryParameters.get("encDataKey")) != null) {
                            if ((tmp = HexUtil.encodeTlv(data, "DF8255")) == null) {
                                controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            message += tmp;
                        }

                        if ((data = pinEntryParameters.get("encMacKey")) != null) {
                            if ((tmp = HexUtil.encodeTlv(data, "DF8256")) == null) {
                                controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            message += tmp;
                        }
                    } catch (Exception e) {
                        controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                }

                retryCount = 0;
                link.send(pendingPacket = new Packet(CommandCode.PIN_ENTRY, (byte) 0, (byte) 0, HexUtil.toBytes(message)));
            }
        }).start();
    }

    /**
     * Send the key index parameters
     *
     * @param keyIndexParameters The parameters for enter key index
     */
    protected final void sendKeyIndexCommand(final Hashtable<String, String> keyIndexParameters) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (link == null) {
                    controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!link.audioReady && BBDeviceController.readerEvents == null) {
                        link.startAudio();
                        if (!link.audioReady && BBDeviceController.readerEvents == null)
                            return;
                    }
                }
                if (BBDeviceController.readerEvents != null) {
                    BBDeviceController.readerEvents.handleKeyIndex(keyIndexParameters);
                    return;
                }

                String message = "";
                // rid goes under DF824B, index under 9F22 and randomNumber under CA, in that
                // order. A null table sends an empty KEY_INDEX body.
                if (keyIndexParameters != null) {
                    try {
                        Object tagValue;
                        if ((tagValue = keyIndexParameters.get("rid")) != null) {
                            String tmp;
                            if ((tmp = HexUtil.encodeTlv(tagValue, "DF824B")) == null) {
                                controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            message += tmp;
                        }

                        if ((tagValue = keyIndexParameters.get("index")) != null) {
                            String tmp;
                            if ((tmp = HexUtil.encodeTlv(tagValue, "9F22")) == null) {
                                controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            message += tmp;
                        }

                        if ((tagValue = keyIndexParameters.get("randomNumber")) != null) {
                            String tmp;
                            if ((tmp = HexUtil.encodeTlv(tagValue, "CA")) == null) {
                                controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            message += tmp;
                        }
                    } catch (Exception e) {
                        controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                }

                retryCount = 0;
                link.send(pendingPacket = new Packet(CommandCode.KEY_INDEX, (byte) 0, (byte) 0, HexUtil.toBytes(message)));
            }
        }).start();
    }

    /**
     * Send raw hex data to the device
     *
     * @param data The hex data to send
     */
    protected final void sendRawData(final String data) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (link == null) {
                    controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!link.audioReady && BBDeviceController.readerEvents == null) {
                        link.startAudio();
                        if (!link.audioReady && BBDeviceController.readerEvents == null)
                            return;
                    }
                }
                if (BBDeviceController.readerEvents != null) {
                    BBDeviceController.readerEvents.handleRawData(data);
                    return;
                }

                // The string is sent under DF824A without a hex check. Its length counts bytes,
                // half the characters, so "ABCD" gives HexUtil.toHex(2).
                String message = "";
                String tmp = data;
                message += "DF824A" + HexUtil.toHex(tmp.length() / 2) + tmp;

                retryCount = 0;
                link.send(pendingPacket = new Packet(CommandCode.RAW_DATA, (byte) 0, (byte) 0, HexUtil.toBytes(message)));
            }
        }).start();
    }

    /**
     * Sends CANCEL with no body, or calls the delegate's handleCancel. stop() also runs it on a
     * separate thread.
     */
    protected final void sendCancelCommand() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (link == null) {
                    controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!link.audioReady && BBDeviceController.readerEvents == null) {
                        link.startAudio();
                        if (!link.audioReady && BBDeviceController.readerEvents == null)
                            return;
                    }
                }
                if (BBDeviceController.readerEvents != null) {
                    BBDeviceController.readerEvents.handleCancel();
                    return;
                }

                // The cancel becomes pendingPacket like any other command, so it can itself be
                // resent.
                retryCount = 0;
                link.send(pendingPacket = new Packet(CommandCode.CANCEL, (byte) 0, (byte) 0, null));
            }
        }).start();
    }

    /**
     * Sends the device information tag list with busy and cardRead both cleared, so a DEVICE_INFO
     * answer goes to onReturnDeviceInfo with the full map.
     */
    protected final void sendCardTransactionStop() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (link == null) {
                    controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!link.audioReady && BBDeviceController.readerEvents == null) {
                        link.startAudio();
                        if (!link.audioReady && BBDeviceController.readerEvents == null)
                            return;
                    }
                }
                if (BBDeviceController.readerEvents != null) {
                    BBDeviceController.readerEvents.handleCardTransaction();
                    return;
                }

                // The tags are listed without lengths or values. There are 19 tags totalling 31
                // bytes, so the DF0A length is HexUtil.toHex(31). They are the tags the
                // DEVICE_INFO branch puts into its map.
                String message = "";
                message += "D3";
                message += "DF12";
                message += "D7";
                message += "D6";
                message += "D8";
                message += "D9";
                message += "DF8239";
                message += "DA";
                message += "DB";
                message += "DF05";
                message += "DF06";
                message += "DF07";
                message += "DF31";
                message += "DF3F";
                message += "DF40";
                message += "D4";
                message += "DF5D";
                message += "DF5E";
                message += "DF25";

                // Wrap the tag list in a DF0A TLV
                String tmp = message;
                message = "";
                message += "DF0A";
                message += HexUtil.toHex(tmp.length() / 2);
                message += tmp;

                retryCount = 0;

                Packet outgoing = pendingPacket = new Packet(CommandCode.CARD_TRANSACTION, (byte) 0, (byte) 0, HexUtil.toBytes(message));
                // Both flags are written before the packet goes out, so that the answer finds
                // them. This stop call leaves cardRead false, while sendCardTransactionStart sets
                // it true.
                busy = false;
                cardRead = false;
                link.send(outgoing);
            }
        }).start();
    }

    /**
     * Same request as sendCardTransactionStop. The difference is the flags written before sending.
     */
    protected final void sendCardTransactionStart() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (link == null) {
                    controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!link.audioReady && BBDeviceController.readerEvents == null) {
                        link.startAudio();
                        if (!link.audioReady && BBDeviceController.readerEvents == null)
                            return;
                    }
                }
                if (BBDeviceController.readerEvents != null) {
                    BBDeviceController.readerEvents.handleCardTransaction();
                    return;
                }

                String message = "";
                message += "D3";
                message += "DF12";
                message += "D7";
                message += "D6";
                message += "D8";
                message += "D9";
                message += "DF8239";
                message += "DA";
                message += "DB";
                message += "DF05";
                message += "DF06";
                message += "DF07";
                message += "DF31";
                message += "DF3F";
                message += "DF40";
                message += "D4";
                message += "DF5D";
                message += "DF5E";
                message += "DF25";

                // Wrap the tag list in a DF0A TLV
                String tmp = message;
                message = "";
                message += "DF0A";
                message += HexUtil.toHex(tmp.length() / 2);
                message += tmp;

                retryCount = 0;

                Packet outgoing = pendingPacket = new Packet(CommandCode.CARD_TRANSACTION, (byte) 0, (byte) 0, HexUtil.toBytes(message));
                busy = false;
                // With cardRead true and busy false, the DEVICE_INFO branch passes the map to the
                // OTA controller instead of the app.
                cardRead = true;
                link.send(outgoing);
            }
        }).start();
    }

    /**
     * Send the check card setting
     *
     * @param settingParameters The setting parameters for check card
     */
    protected final void sendCheckCardSettings(final Hashtable<String, Object> settingParameters) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (link == null) {
                    controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!link.audioReady && BBDeviceController.readerEvents == null) {
                        link.startAudio();
                        if (!link.audioReady && BBDeviceController.readerEvents == null)
                            return;
                    }
                }
                // Not available through a delegate.
                if (BBDeviceController.readerEvents != null) {
                    controller.onError(BBDeviceController.Error.CMD_NOT_SUPPORT, "");
                    return;
                }

                String message = "";
                Object data = null;
                // DF60, DF64 and DF23 are optional and appended in that order, and a null table
                // sends an empty body. Unlike checkCard, this leaves logEntries alone.
                if (settingParameters != null) {
                    try {
                        if ((data = settingParameters.get("checkCardTimeout")) != null) {
                            String tmp;
                            if ((tmp = HexUtil.encodeTlv(data,
                                    "DF60")) == null) {
                                controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            message += tmp;
                        }

                        if ((data = settingParameters.get("selectApplicationTimeout")) != null) {
                            String tmp;
                            if ((tmp = HexUtil.encodeTlv(data,
                                    "DF64")) == null) {
                                controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            message += tmp;
                        }

                        if ((data = settingParameters.get("autoSelectApplication")) != null) {
                            String tmp;
                            if ((tmp = HexUtil.encodeTlv(data,
                                    "DF23")) == null) {
                                controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            message += tmp;
                        }
                    } catch (Exception e) {
                        controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                }

                retryCount = 0;
                link.send(pendingPacket = new Packet(CommandCode.CHECK_CARD_SETTINGS, (byte) 0, (byte) 0, HexUtil.toBytes(message)));
            }
        }).start();
    }

    /**
     * Disable key entry
     */
    protected final void disableKeyEntry() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (link == null) {
                    controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!link.audioReady && BBDeviceController.readerEvents == null) {
                        link.startAudio();
                        if (!link.audioReady && BBDeviceController.readerEvents == null)
                            return;
                    }
                }
                if (BBDeviceController.readerEvents != null) {
                    BBDeviceController.readerEvents.disableKeyEntry();
                    return;
                }

                // The packet is the same as enableKeyEntry's. Clearing amountPending is what makes
                // later card answers arrive in full.
                amountPending = false;
                retryCount = 0;
                link.send(pendingPacket = new Packet(CommandCode.KEY_ENTRY, (byte) 0, (byte) 0, null));
            }
        }).start();
    }

    /**
     * Enable key entry
     */
    protected final void enableKeyEntry() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (link == null) {
                    controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!link.audioReady && BBDeviceController.readerEvents == null) {
                        link.startAudio();
                        if (!link.audioReady && BBDeviceController.readerEvents == null)
                            return;
                    }
                }
                if (BBDeviceController.readerEvents != null) {
                    BBDeviceController.readerEvents.enableKeyEntry();
                    return;
                }

                // Setting amountPending makes the next card answers report only the card number,
                // through onReturnCheckCardPan or onReturnPan.
                amountPending = true;
                retryCount = 0;
                link.send(pendingPacket = new Packet(CommandCode.KEY_ENTRY, (byte) 0, (byte) 0, null));
            }
        }).start();
    }

    /**
     * Starts a card check with optional timeout and application selection settings, and starts a
     * fresh logEntries list just before sending.
     */
    protected final void checkCard(final Hashtable<String, Object> params) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // data stays empty when params is null, so CHECK_CARD goes out with an empty body.
                String data = "";
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.onDeviceNotPresent();
                    return;
                }
                if (DeviceCommands.link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                            return;
                        }
                    }
                }
                if (BBDeviceController.readerEvents != null) {
                    DeviceCommands.controller.onError(BBDeviceController.Error.CMD_NOT_SUPPORT, "");
                    return;
                }
                if (params != null) {
                    // A value that encodeTlv rejects (null) or that makes it throw stops the
                    // command with INPUT_INVALID. Nothing is sent, even if earlier tags were
                    // already encoded.
                    try {
                        if (params.get("checkCardTimeout") != null) {
                            String encoded = HexUtil.encodeTlv(params.get("checkCardTimeout"), "DF60");
                            if (encoded == null) {
                                DeviceCommands.controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            data = String.valueOf("") + encoded;
                        }
                        if (params.get("selectApplicationTimeout") != null) {
                            String encoded2 = HexUtil.encodeTlv(params.get("selectApplicationTimeout"), "DF64");
                            if (encoded2 == null) {
                                DeviceCommands.controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            data = String.valueOf(data) + encoded2;
                        }
                        if (params.get("autoSelectApplication") != null) {
                            String encoded3 = HexUtil.encodeTlv(params.get("autoSelectApplication"), "DF23");
                            if (encoded3 == null) {
                                DeviceCommands.controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            data = String.valueOf(data) + encoded3;
                        }
                    } catch (Exception e) {
                        DeviceCommands.controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                }
                // A new list is created just before the send, so the records of RECORD_LIST or
                // ENTRY_LIST answers that follow start from empty.
                DeviceCommands.logEntries = new ArrayList<>();
                DeviceCommands.retryCount = 0;
                DeviceCommands.link.send(DeviceCommands.pendingPacket = new Packet(CommandCode.CHECK_CARD, (byte) 0, (byte) 0, HexUtil.toBytes(data)));
            }
        }).start();
    }

    /**
     * Sends hex data under DF24 as SEND_DATA, or hands it to the delegate. No hex check is made.
     */
    protected final void sendData(final String data) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.onDeviceNotPresent();
                    return;
                }
                if (DeviceCommands.link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                            return;
                        }
                    }
                }
                if (BBDeviceController.readerEvents != null) {
                    BBDeviceController.readerEvents.handleData(data);
                    return;
                }
                // The length field counts bytes, i.e. hex characters / 2. Example: "0A0B0C" gives
                // "DF24" + HexUtil.toHex(3) + "0A0B0C".
                String data2 = String.valueOf("") + "DF24" + HexUtil.toHex(data.length() / 2) + data;
                DeviceCommands.retryCount = 0;
                DeviceCommands.link.send(DeviceCommands.pendingPacket = new Packet(CommandCode.SEND_DATA, (byte) 0, (byte) 0, HexUtil.toBytes(data2)));
            }
        }).start();
    }

    /**
     * Sends RESET with no body. A delegate handles it through handleReset.
     */
    protected final void reset() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.onDeviceNotPresent();
                    return;
                }
                if (DeviceCommands.link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                            return;
                        }
                    }
                }
                if (BBDeviceController.readerEvents != null) {
                    BBDeviceController.readerEvents.handleReset();
                    return;
                }
                DeviceCommands.retryCount = 0;
                DeviceCommands.link.send(DeviceCommands.pendingPacket = new Packet(CommandCode.RESET, (byte) 0, (byte) 0, null));
            }
        }).start();
    }

    /**
     * Builds the same optional DF60, DF64, DF23 body as checkCard but sends START_CARD_SESSION. It
     * also replaces logEntries with an empty list.
     */
    protected final void startCardSession(final Hashtable<String, Object> params) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                String data = "";
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.onDeviceNotPresent();
                    return;
                }
                if (DeviceCommands.link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                            return;
                        }
                    }
                }
                if (BBDeviceController.readerEvents != null) {
                    DeviceCommands.controller.onError(BBDeviceController.Error.CMD_NOT_SUPPORT, "");
                    return;
                }
                if (params != null) {
                    try {
                        if (params.get("checkCardTimeout") != null) {
                            String encoded = HexUtil.encodeTlv(params.get("checkCardTimeout"), "DF60");
                            if (encoded == null) {
                                DeviceCommands.controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            data = String.valueOf("") + encoded;
                        }
                        if (params.get("selectApplicationTimeout") != null) {
                            String encoded2 = HexUtil.encodeTlv(params.get("selectApplicationTimeout"), "DF64");
                            if (encoded2 == null) {
                                DeviceCommands.controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            data = String.valueOf(data) + encoded2;
                        }
                        if (params.get("autoSelectApplication") != null) {
                            String encoded3 = HexUtil.encodeTlv(params.get("autoSelectApplication"), "DF23");
                            if (encoded3 == null) {
                                DeviceCommands.controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            data = String.valueOf(data) + encoded3;
                        }
                    } catch (Exception e) {
                        DeviceCommands.controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                }
                // The list is replaced after validation succeeds, so a rejected parameter leaves
                // the old list in place.
                DeviceCommands.logEntries = new ArrayList<>();
                DeviceCommands.retryCount = 0;
                DeviceCommands.link.send(DeviceCommands.pendingPacket = new Packet(CommandCode.START_CARD_SESSION, (byte) 0, (byte) 0, HexUtil.toBytes(data)));
            }
        }).start();
    }

    /**
     * Requests DF05, DF06, DF07, D8 and DF31, the tags that the KSN_INFO branch reads.
     */
    protected final void readSetup() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.onDeviceNotPresent();
                    return;
                }
                if (DeviceCommands.link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                            return;
                        }
                    }
                }
                if (BBDeviceController.readerEvents != null) {
                    BBDeviceController.readerEvents.handleSetup();
                    return;
                }
                String data = "";
                String data2 = String.valueOf("") + "DF05";
                String data3 = String.valueOf(data2) + "DF06";
                String data4 = String.valueOf(data3) + "DF07";
                String data5 = String.valueOf(data4) + "D8";
                String data6 = String.valueOf(data5) + "DF31";
                // The list goes inside a DF0A TLV. Four two-byte tags plus one one-byte tag is 18
                // hex characters, so the length is HexUtil.toHex(18 / 2) = HexUtil.toHex(9).
                String data7 = String.valueOf(data) + "DF0A" + HexUtil.toHex(data6.length() / 2) + data6;
                DeviceCommands.retryCount = 0;
                DeviceCommands.link.send(DeviceCommands.pendingPacket = new Packet(CommandCode.READ_SETUP, (byte) 0, (byte) 0, HexUtil.toBytes(data7)));
            }
        }).start();
    }

    /**
     * Starts a swipe-only read, with DF02 00 and DF0E encoded from SWIPE. amountPending makes the
     * answer report only the card number.
     */
    protected final void startSwipe() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                String data = "";
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.onDeviceNotPresent();
                    return;
                }
                if (DeviceCommands.link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                            return;
                        }
                    }
                }
                if (BBDeviceController.readerEvents != null) {
                    DeviceCommands.controller.onError(BBDeviceController.Error.CMD_NOT_SUPPORT, "");
                    return;
                }
                // The DF39 value is looked up from CommLink.tagLengths by the link's current connection
                // mode, so it follows whichever transport is active.
                String data2 = String.valueOf("") + HexUtil.encodeTlv(CommLink.tagLengths.get(DeviceCommands.link.getConnectionMode()), "DF39");
                // "00" is one byte, so the length is HexUtil.toHex(1).
                String data3 = String.valueOf(data2) + "DF02" + HexUtil.toHex("00".length() / 2) + "00";
                String data4;
                try {
                    // encodeTlv receives the CheckCardMode enum itself. A null result or an
                    // exception stops the command with INPUT_INVALID.
                    String encodeTag = HexUtil.encodeTlv(BBDeviceController.CheckCardMode.SWIPE, "DF0E");
                    if (encodeTag == null) {
                        DeviceCommands.controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                    data4 = String.valueOf(data3) + encodeTag;
                } catch (Exception e) {
                    DeviceCommands.controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                    return;
                }
                DeviceCommands.retryCount = 0;
                Packet outgoing = DeviceCommands.pendingPacket = new Packet(CommandCode.START_SWIPE, (byte) 0, (byte) 0, HexUtil.toBytes(data4));
                // The flag is raised just before the packet goes out, so that the answer finds it.
                // Every earlier return leaves it unchanged.
                DeviceCommands.amountPending = true;
                DeviceCommands.link.send(outgoing);
            }
        }).start();
    }

    /**
     * Requests 13 device information tags. With busy set, the DEVICE_INFO answer only triggers
     * onDeviceInfoChecked(true).
     */
    protected final void readConfig() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.onDeviceNotPresent();
                    return;
                }
                if (DeviceCommands.link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                            return;
                        }
                    }
                }
                if (BBDeviceController.readerEvents != null) {
                    BBDeviceController.readerEvents.handleConfig();
                    return;
                }
                String data = "";
                String data2 = String.valueOf("") + "D3";
                String data3 = String.valueOf(data2) + "DF12";
                String data4 = String.valueOf(data3) + "D7";
                String data5 = String.valueOf(data4) + "D8";
                String data6 = String.valueOf(data5) + "D9";
                String data7 = String.valueOf(data6) + "DA";
                String data8 = String.valueOf(data7) + "DB";
                String data9 = String.valueOf(data8) + "DF05";
                String data10 = String.valueOf(data9) + "DF06";
                String data11 = String.valueOf(data10) + "DF07";
                String data12 = String.valueOf(data11) + "DF31";
                String data13 = String.valueOf(data12) + "DF3F";
                String data14 = String.valueOf(data13) + "DF40";
                // Six one-byte tags plus seven two-byte tags is 40 hex characters, so the length
                // is HexUtil.toHex(20).
                String data15 = String.valueOf(data) + "DF0A" + HexUtil.toHex(data14.length() / 2) + data14;
                DeviceCommands.retryCount = 0;
                Packet outgoing = DeviceCommands.pendingPacket = new Packet(CommandCode.READ_CONFIG, (byte) 0, (byte) 0, HexUtil.toBytes(data15));
                // These flags are set just before the request goes out, so that the answer finds
                // them. An early return on any failed check leaves them as they were.
                DeviceCommands.busy = true;
                DeviceCommands.cardRead = false;
                DeviceCommands.link.send(outgoing);
            }
        }).start();
    }

    /**
     * Sends QUERY with no body, or delegates to handleQuery.
     */
    protected final void query() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.onDeviceNotPresent();
                    return;
                }
                if (DeviceCommands.link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                            return;
                        }
                    }
                }
                if (BBDeviceController.readerEvents != null) {
                    BBDeviceController.readerEvents.handleQuery();
                    return;
                }
                DeviceCommands.retryCount = 0;
                DeviceCommands.link.send(DeviceCommands.pendingPacket = new Packet(CommandCode.QUERY, (byte) 0, (byte) 0, null));
            }
        }).start();
    }

    /**
     * Sends READ_STATUS with no body, or delegates to handleStatus.
     */
    protected final void readStatus() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.onDeviceNotPresent();
                    return;
                }
                if (DeviceCommands.link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                            return;
                        }
                    }
                }
                if (BBDeviceController.readerEvents != null) {
                    BBDeviceController.readerEvents.handleStatus();
                    return;
                }
                DeviceCommands.retryCount = 0;
                DeviceCommands.link.send(DeviceCommands.pendingPacket = new Packet(CommandCode.READ_STATUS, (byte) 0, (byte) 0, null));
            }
        }).start();
    }

    protected final void stop() {
        // It always starts the cancel thread, whether or not a delegate is active; the cancel
        // command makes the link and device checks.
        if (BBDeviceController.readerEvents != null) {
            BBDeviceController.readerEvents.handleStop();
        }
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // sendCancelCommand starts yet another thread, so stop returns before the cancel
                // is sent. With a delegate, both handleStop and handleCancel are called.
                sendCancelCommand();
            }
        }).start();
    }

    /**
     * Sends hex input under DF0A as SEND_INPUT. Input that is not hex is reported as
     * INPUT_INVALID.
     */
    protected final void sendInput(final String value) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.onDeviceNotPresent();
                    return;
                }
                if (DeviceCommands.link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                            return;
                        }
                    }
                }
                if (BBDeviceController.readerEvents != null) {
                    BBDeviceController.readerEvents.handleInput(value);
                    return;
                }
                // The hex check comes after the delegate hand-off, so a delegate receives the
                // input unchecked.
                if (!HexUtil.isHex(value)) {
                    DeviceCommands.controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                    return;
                }
                // Example: "1234" is two bytes, giving "DF0A" + HexUtil.toHex(2) + "1234".
                String data = String.valueOf("") + "DF0A" + HexUtil.toHex(value.length() / 2) + value;
                DeviceCommands.retryCount = 0;
                DeviceCommands.link.send(DeviceCommands.pendingPacket = new Packet(CommandCode.SEND_INPUT, (byte) 0, (byte) 0, HexUtil.toBytes(data)));
            }
        }).start();
    }

    protected final void sendInt(final int value) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.onDeviceNotPresent();
                    return;
                }
                if (DeviceCommands.link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                            return;
                        }
                    }
                }
                if (BBDeviceController.readerEvents != null) {
                    BBDeviceController.readerEvents.handleInt(value);
                    return;
                }
                String data = String.valueOf("") + "DF24";
                // The int is hex-encoded by HexUtil with Integer.class, and the DF24 length is
                // half its character count. An 8-character encoding gives HexUtil.toHex(4).
                String intString = HexUtil.toHex(Integer.valueOf(value), Integer.class);
                String data2 = String.valueOf(data) + HexUtil.toHex(intString.length() / 2) + intString;
                DeviceCommands.retryCount = 0;
                DeviceCommands.link.send(DeviceCommands.pendingPacket = new Packet(CommandCode.SEND_INT, (byte) 0, (byte) 0, HexUtil.toBytes(data2)));
            }
        }).start();
    }

    protected final void sendApdu(final Hashtable<String, Object> params) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                String data = "";
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.onDeviceNotPresent();
                    return;
                }
                if (DeviceCommands.link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                            return;
                        }
                    }
                }
                if (BBDeviceController.readerEvents != null) {
                    try {
                        // The delegate path requires both apdu and apduLength. An absent
                        // apduLength is appended as "null", parseInt fails, and INPUT_INVALID is
                        // reported.
                        String apdu = (String) params.get("apdu");
                        int length = Integer.parseInt(new StringBuilder().append(params.get("apduLength")).toString());
                        BBDeviceController.readerEvents.handleApdu(apdu, length);
                        return;
                    } catch (Exception e) {
                        DeviceCommands.controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                }
                String data2;
                try {
                    // On this path only apdu (DF14) is required. DF43 follows when apduLength is
                    // given.
                    if (params.get("apdu") == null) {
                        DeviceCommands.controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                    String encoded = HexUtil.encodeTlv(params.get("apdu"), "DF14");
                    if (encoded == null) {
                        DeviceCommands.controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                    data2 = String.valueOf(data) + encoded;
                    if (params.get("apduLength") != null) {
                        String encoded2 = HexUtil.encodeTlv(params.get("apduLength"), "DF43");
                        if (encoded2 == null) {
                            DeviceCommands.controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data2 = String.valueOf(data2) + encoded2;
                    }
                } catch (Exception e2) {
                    DeviceCommands.controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                    return;
                }
                DeviceCommands.retryCount = 0;
                DeviceCommands.link.send(DeviceCommands.pendingPacket = new Packet(CommandCode.SEND_APDU, (byte) 0, (byte) 0, HexUtil.toBytes(data2)));
            }
        }).start();
    }

    /**
     * Sends one byte under tag DE: 00 when plainText is true, 01 otherwise. The length is always
     * HexUtil.toHex(1).
     */
    protected final void setSecureMode(final boolean plainText) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.onDeviceNotPresent();
                    return;
                }
                if (DeviceCommands.link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                            return;
                        }
                    }
                }
                // The delegate receives the flag unchanged.
                if (BBDeviceController.readerEvents != null) {
                    BBDeviceController.readerEvents.handleSecure(plainText);
                    return;
                }
                String data = String.valueOf("") + "DE";
                String newKeyStr = plainText ? "00" : "01";
                String data2 = String.valueOf(data) + HexUtil.toHex(newKeyStr.length() / 2) + newKeyStr;
                DeviceCommands.retryCount = 0;
                DeviceCommands.link.send(DeviceCommands.pendingPacket = new Packet(CommandCode.SET_SECURE_MODE, (byte) 0, (byte) 0, HexUtil.toBytes(data2)));
            }
        }).start();
    }

    protected final void sendPin(final String pin) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // A null pin is sent as an empty DF3B, but the delegate receives the original
                // value, null included.
                String encryptedPin = pin;
                if (encryptedPin == null) {
                    encryptedPin = "";
                }
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.onDeviceNotPresent();
                    return;
                }
                if (DeviceCommands.link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.audioReady && BBDeviceController.readerEvents == null) {
                            return;
                        }
                    }
                }
                if (BBDeviceController.readerEvents != null) {
                    BBDeviceController.readerEvents.handlePin(pin);
                    return;
                }
                // An empty pin skips the hex check. Any other pin must be hex.
                if (!encryptedPin.equals("") && !HexUtil.isHex(encryptedPin)) {
                    DeviceCommands.controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                    return;
                }
                // An empty PIN is sent as DF3B with HexUtil.toHex(0) and no value bytes. Example:
                // "12345678" gives HexUtil.toHex(4).
                String data = String.valueOf("") + "DF3B" + HexUtil.toHex(encryptedPin.length() / 2) + encryptedPin;
                DeviceCommands.retryCount = 0;
                DeviceCommands.link.send(DeviceCommands.pendingPacket = new Packet(CommandCode.SEND_PIN, (byte) 0, (byte) 0, HexUtil.toBytes(data)));
            }
        }).start();
    }

    /**
     * Sends the fixed prefix DD0400000000 followed by the caller's hex, with no tag or length of
     * its own. A null payload sends the prefix alone.
     */
    protected final void sendHexPayload(final String payload) {
        (new Thread(new Runnable() {
            @Override
            public final void run() {
                String payloadString = payload;

                if (link == null) {
                    controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO && !link.audioReady && BBDeviceController.readerEvents == null) {
                    link.startAudio();
                    if (!link.audioReady && BBDeviceController.readerEvents == null)
                        return;
                }

                if (BBDeviceController.readerEvents != null) {
                    controller.onError(BBDeviceController.Error.CMD_NOT_SUPPORT, "");
                    return;
                }

                if (payloadString == null)
                    payloadString = "";

                // Non-empty input must be hex, and empty input passes.
                if (!payloadString.equals("") && !HexUtil.isHex(payloadString)) {
                    controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                    return;
                }

                String data = "DD0400000000" + payloadString;
                retryCount = 0;
                link.send(DeviceCommands.pendingPacket = new Packet(CommandCode.HEX_PAYLOAD, (byte) 0, (byte) 0, HexUtil.toBytes(data)));
            }
        })).start();
    }

    /**
     * Sends 4 to 12 digits, one digit per byte, under DF28 as NUMERIC_DATA, or hands the string to
     * the delegate unchecked.
     */
    protected final void sendNumericData(final String numericData) {
        (new Thread(new Runnable() {
            @Override
            public final void run() {
                String data;

                if (link == null) {
                    controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO && !link.audioReady && BBDeviceController.readerEvents == null) {
                    link.startAudio();
                    if (!link.audioReady && BBDeviceController.readerEvents == null)
                        return;
                }

                if (BBDeviceController.readerEvents != null) {
                    BBDeviceController.readerEvents.sendNumericData(numericData);
                    return;
                }
                // Input that is not 4 to 12 decimal digits is reported as INPUT_INVALID, and
                // queryStatusR then sends a STATUS_R query on its own thread.
                if (!Pattern.matches("\\d{4,12}", numericData)) {
                    controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                    queryStatusR();
                    return;
                }

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // Each digit character becomes one byte holding its value, so "907" gives bytes 09
                // 00 07.
                for (int i = 0; i < numericData.length(); i++) {
                    int value = Integer.parseInt(numericData.substring(i, 1 + i));
                    outputStream.write(value);
                }
                byte[] buf = outputStream.toByteArray();
                data = HexUtil.toHex(buf);
                // The value is wrapped as tag DF28 plus its byte count. For "1234" the bytes are
                // 01 02 03 04, so the count passed to HexUtil.toHex is 4, and the range is 4 to 12.
                data = "" + "DF28" + HexUtil.toHex(data.length() / 2) + data;
                retryCount = 0;
                link.send(DeviceCommands.pendingPacket = new Packet(CommandCode.NUMERIC_DATA, (byte) 0, (byte) 0, HexUtil.toBytes(data)));
            }
        })).start();
    }

    /**
     * Stores the bytes for sendFirmwareBlock and sends block 0 from the worker thread. Later
     * blocks go out when a PRINT_DATA_REQUEST names them in DF8222.
     */
    protected final void sendRawBytes(final byte[] data) {
        (new Thread(new Runnable() {
            @Override
            public final void run() {
                if (link == null) {
                    controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO && !link.audioReady && BBDeviceController.readerEvents == null) {
                    link.startAudio();
                    if (!link.audioReady && BBDeviceController.readerEvents == null)
                        return;
                }

                if (BBDeviceController.readerEvents != null) {
                    controller.onError(BBDeviceController.Error.CMD_NOT_SUPPORT, "");
                    return;
                }

                // The buffer is kept in the shared field so those later block requests can cut
                // their slices from it.
                DeviceCommands.buffer = data;
                sendFirmwareBlock(0);
            }
        })).start();
    }

    /**
     * Converts a 12-character string into six bytes and sends them under DF04 as TAGGED_HEX, or
     * hands the string to the delegate unchecked.
     */
    protected final void sendTaggedHex(final String tagged) {
        (new Thread(new Runnable() {
            @Override
            public final void run() {
                String data;

                if (link == null) {
                    controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO && !link.audioReady && BBDeviceController.readerEvents == null) {
                    link.startAudio();
                    if (!link.audioReady && BBDeviceController.readerEvents == null)
                        return;
                }

                if (BBDeviceController.readerEvents != null) {
                    BBDeviceController.readerEvents.sendTaggedHex(tagged);
                    return;
                }

                // The input must be exactly 12 characters, read as six pairs.
                if (tagged.length() != 12) {
                    controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                    return;
                }

                byte[] buf;
                try {
                    buf = new byte[tagged.length() / 2];
                    for (int i = 0; i < tagged.length() - 1; i += 2) {
                        // parseInt without a radix reads each pair as decimal, so "123456789012"
                        // becomes bytes 12, 34, 56, 78, 90, 12, which is hex "0C22384E5A0C". A
                        // pair that is not decimal throws and is reported as INPUT_INVALID.
                        buf[i / 2] = (byte) Integer.parseInt(tagged.substring(i, i + 2));
                    }
                } catch (Exception e) {
                    controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                    return;
                }
                data = HexUtil.toHex(buf);

                // Six bytes always give DF04 with length HexUtil.toHex(6).
                data = "" + "DF04" + HexUtil.toHex(data.length() / 2) + data;
                retryCount = 0;
                link.send(DeviceCommands.pendingPacket = new Packet(CommandCode.TAGGED_HEX, (byte) 0, (byte) 0, HexUtil.toBytes(data)));
            }
        })).start();
    }

    /**
     * Sends one byte under DE as BOOL_OPTION, or hands the flag to the delegate.
     */
    protected final void sendBoolOption(final boolean flag) {
        (new Thread(new Runnable() {
            @Override
            public final void run() {
                String data;
                if (link == null) {
                    controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO && !link.audioReady && BBDeviceController.readerEvents == null) {
                    link.startAudio();
                    if (!link.audioReady && BBDeviceController.readerEvents == null)
                        return;
                }

                if (BBDeviceController.readerEvents != null) {
                    BBDeviceController.readerEvents.sendBoolOption(flag);
                    return;
                }

                // true is sent as 00 and false as 01, the same encoding setSecureMode uses under
                // its own command.
                String value = "";
                if (flag)
                    value = "00";
                else
                    value = "01";

                data = "" + "DE" + HexUtil.toHex(value.length() / 2) + value;
                retryCount = 0;
                link.send(DeviceCommands.pendingPacket = new Packet(CommandCode.BOOL_OPTION, (byte) 0, (byte) 0, HexUtil.toBytes(data)));
            }
        })).start();
    }

    /**
     * Validates and encodes the amount synchronously and returns false after reporting an error.
     * True means the amount was queued for sending or stored in pendingAmountHex, not that the
     * device received it.
     */
    protected final boolean setTransactionAmounts(final Hashtable<String, Object> tlvDataList) {
        if (link == null) {
            controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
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

            // At least one of amount and cashbackAmount is required. encodeAmount combines them
            // with the currency code and transaction type, and DF32 is appended only after that.
            if (amount != null || cashbackAmount != null) {
                String hex = HexUtil.encodeAmount(amount, cashbackAmount, currencyCode, transactionType);
                if (hex == null) {
                    controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                    return false;
                }

                payloadHex += hex;

                Object currencyCharacters = tlvDataList.get("currencyCharacters");

                if (currencyCharacters != null) {
                    hex = HexUtil.encodeTlv(currencyCharacters, "DF32");
                    if (hex == null) {
                        controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                        return false;
                    }

                    payloadHex += hex;
                }
            } else {
                controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                return false;
            }
        } catch (Exception e) {
            controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
            return false;
        }

        // The amount is sent immediately if amountDeferred is set or the link is not audio.
        // Otherwise it is stored in pendingAmountHex until the next EMV start.
        if (amountDeferred || (link.getConnectionMode() != BBDeviceController.ConnectionMode.AUDIO)) {
            final String data = payloadHex;
            (new Thread(new Runnable() {
                @Override
                public final void run() {

                    // The link and the device are checked again on the new thread, since either
                    // may change after this method has returned true.
                    if (link == null) {
                        controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    if (!controller.isDevicePresent()) {
                        controller.onDeviceNotPresent();
                        return;
                    }

                    retryCount = 0;
                    Packet outgoing = DeviceCommands.pendingPacket = new Packet(CommandCode.SET_AMOUNT, (byte) 0, (byte) 0, HexUtil.toBytes(data));
                    // amountDeferred is cleared after the packet is built and before it is sent.
                    amountDeferred = false;
                    link.send(outgoing);
                }
            })).start();
        } else {
            // Kept and sent with the next EMV transaction start
            pendingAmountHex = payloadHex;
        }

        // Both paths return true. A stored amount replaces any earlier one in pendingAmountHex.
        return true;
    }

    /**
     * Routes input to the delegate or to DeviceLink.process on the caller's thread.
     */
    protected static void dispatchInput(final String data) {
        // A busy DeviceLink rejects the input before the delegate is consulted, so even a delegate
        // gets nothing while DeviceLink is busy.
        if (DeviceLink.busy) {
            controller.onError(BBDeviceController.Error.DEVICE_BUSY, "");
            return;
        }

        // With a delegate installed the input goes to it alone; otherwise to DeviceLink.process.
        if (BBDeviceController.readerEvents != null) {
            BBDeviceController.readerEvents.dispatchInput(data);
            return;
        }

        DeviceLink.process(data);
    }

    /**
     * Runs its checks synchronously and only starts DeviceLink on a new thread. The mode check
     * comes before the presence check, and the busy check applies only when no delegate is
     * installed.
     */
    protected final void startAudioSession() {
        if (link == null) {
            controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }

        if (link.getConnectionMode() != BBDeviceController.ConnectionMode.AUDIO) {
            controller.onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        }

        if (!controller.isDevicePresent()) {
            controller.onDeviceNotPresent();
            return;
        }

        if (BBDeviceController.readerEvents != null) {
            BBDeviceController.readerEvents.startAudioSession();
            return;
        }

        if (DeviceLink.busy) {
            controller.onError(BBDeviceController.Error.DEVICE_BUSY, "");
            return;
        }

        (new Thread(new Runnable() {
            @Override
            public final void run() {
                DeviceLink.start();
            }
        })).start();
    }

    /**
     * Starts an EMV transaction from a table of options. The amount comes from the table, or else
     * from pendingAmountHex.
     */
    protected final void startEmvTransaction(final Hashtable<String, Object> tlvDataList) {
        (new Thread(new Runnable() {
            @Override
            public final void run() {
                String data;
                if (link == null) {
                    controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO
                        && !link.audioReady && BBDeviceController.readerEvents == null) {
                    link.startAudio();
                    if (!link.audioReady && BBDeviceController.readerEvents == null)
                        return;
                }

                // The delegate path rewrites the caller's table in place into the delegate's
                // types. Hashtable refuses null values, so an emvOption other than the two listed,
                // or a transaction type outside the seven, throws on put and is reported as
                // INPUT_INVALID.
                if (BBDeviceController.readerEvents != null) {
                    try {
                        Object emvOption = tlvDataList.get("emvOption");
                        BBDeviceController.EmvOption option = null;
                        if (emvOption != null) {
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
                            tlvDataList.put("transactionType", delegateType);
                        }

                        BBDeviceController.readerEvents.startEmvTransaction(tlvDataList);
                        return;
                    } catch (Exception e) {
                        controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                }

                data = "";

                // DF39 comes first, from CommLink.tagLengths for the current mode, as in the other
                // transaction starts.
                Object enableDisplayText = CommLink.tagLengths.get(link.getConnectionMode());
                String hex = HexUtil.encodeTlv(enableDisplayText, "DF39");
                data = data + hex;

                // Optional tags follow in a fixed order: DF20, DF21, CA, DF0E, DF60, DF61, DF64,
                // DF65, DF67, DF68, then the amount block, then DF04, DF32, DF22, DFDF02, DFDF45,
                // DFDF46, DF8254, DF8255, DF8256. A value that cannot be encoded stops the command
                // with INPUT_INVALID, and nothing is sent.
                try {
                    Object emvOption = tlvDataList.get("emvOption");
                    if (emvOption != null) {
                        hex = HexUtil.encodeTlv(emvOption, "DF20");
                        if (hex == null) {
                            controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object orderID = tlvDataList.get("orderID");
                    if (orderID != null) {
                        hex = HexUtil.encodeTlv(orderID, "DF21");
                        if (hex == null) {
                            controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object randomNumber = tlvDataList.get("randomNumber");
                    if (randomNumber != null) {
                        hex = HexUtil.encodeTlv(randomNumber, "CA");
                        if (hex == null) {
                            controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object checkCardMode = tlvDataList.get("checkCardMode");
                    if (checkCardMode != null) {
                        hex = HexUtil.encodeTlv(checkCardMode, "DF0E");
                        if (hex == null) {
                            controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object checkCardTimeout = tlvDataList.get("checkCardTimeout");
                    if (checkCardTimeout != null) {
                        hex = HexUtil.encodeTlv(checkCardTimeout, "DF60");
                        if (hex == null) {
                            controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object pinEntryTimeout = tlvDataList.get("pinEntryTimeout");
                    if (pinEntryTimeout != null) {
                        hex = HexUtil.encodeTlv(pinEntryTimeout, "DF61");
                        if (hex == null) {
                            controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object selectApplicationTimeout = tlvDataList.get("selectApplicationTimeout");
                    if (selectApplicationTimeout != null) {
                        hex = HexUtil.encodeTlv(selectApplicationTimeout, "DF64");
                        if (hex == null) {
                            controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object setAmountTimeout = tlvDataList.get("setAmountTimeout");
                    if (setAmountTimeout != null) {
                        hex = HexUtil.encodeTlv(setAmountTimeout, "DF65");
                        if (hex == null) {
                            controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object onlineProcessTimeout = tlvDataList.get("onlineProcessTimeout");
                    if (onlineProcessTimeout != null) {
                        hex = HexUtil.encodeTlv(onlineProcessTimeout, "DF67");
                        if (hex == null) {
                            controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object finalConfirmTimeout = tlvDataList.get("finalConfirmTimeout");
                    if (finalConfirmTimeout != null) {
                        hex = HexUtil.encodeTlv(finalConfirmTimeout, "DF68");
                        if (hex == null) {
                            controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object amount = tlvDataList.get("amount");
                    Object cashbackAmount = tlvDataList.get("cashbackAmount");
                    Object currencyCode = tlvDataList.get("currencyCode");
                    Object transactionType = tlvDataList.get("transactionType");

                    // An explicit amount wins and discards any amount stored by
                    // setTransactionAmounts. Without one, the stored amount is sent here and
                    // cleared, so it is used only once.
                    if (amount != null || cashbackAmount != null) {
                        hex = HexUtil.encodeAmount(amount, cashbackAmount, currencyCode, transactionType);
                        if (hex == null) {
                            controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                        pendingAmountHex = "";
                    } else if (pendingAmountHex == null || pendingAmountHex.equals("")) {
                    } else {
                        data += pendingAmountHex;
                        pendingAmountHex = "";
                    }

                    Object terminalTime = tlvDataList.get("terminalTime");
                    if (terminalTime != null) {
                        // terminalTime uses tag DF04 in the form sendTaggedHex sends: 12 digits,
                        // each pair one byte.
                        hex = HexUtil.encodeTlv(terminalTime, "DF04");
                        if (hex == null) {
                            controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object currencyCharacters = tlvDataList.get("currencyCharacters");
                    if (currencyCharacters != null) {
                        hex = HexUtil.encodeTlv(currencyCharacters, "DF32");
                        if (hex == null) {
                            controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object enableDisplayTextObject = tlvDataList.get("enableDisplayText");
                    if (enableDisplayTextObject != null) {
                        hex = HexUtil.encodeTlv(enableDisplayTextObject, "DF22");
                        if (hex == null) {
                            controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object encOnlineMessageTags = tlvDataList.get("encOnlineMessageTags");
                    if (encOnlineMessageTags != null) {
                        hex = HexUtil.encodeTlv(encOnlineMessageTags, "DFDF02");
                        if (hex == null) {
                            controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object encBatchDataTags = tlvDataList.get("encBatchDataTags");
                    if (encBatchDataTags != null) {
                        hex = HexUtil.encodeTlv(encBatchDataTags, "DFDF45");
                        if (hex == null) {
                            controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object encReversalDataTags = tlvDataList.get("encReversalDataTags");
                    if (encReversalDataTags != null) {
                        hex = HexUtil.encodeTlv(encReversalDataTags, "DFDF46");
                        if (hex == null) {
                            controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object encPinKey = tlvDataList.get("encPinKey");
                    if (encPinKey != null) {
                        hex = HexUtil.encodeTlv(encPinKey, "DF8254");
                        if (hex == null) {
                            controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object encDataKey = tlvDataList.get("encDataKey");
                    if (encDataKey != null) {
                        hex = HexUtil.encodeTlv(encDataKey, "DF8255");
                        if (hex == null) {
                            controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }

                    Object encMacKey = tlvDataList.get("encMacKey");
                    if (encMacKey != null) {
                        hex = HexUtil.encodeTlv(encMacKey, "DF8256");
                        if (hex == null) {
                            controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += hex;
                    }
                } catch (Exception e) {
                    controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
                    return;
                }

                // CommLink.reset() runs just before the send, so the early returns above never
                // reach it.
                CommLink.reset();
                retryCount = 0;
                link.send(DeviceCommands.pendingPacket = new Packet(CommandCode.START_EMV, (byte) 0, (byte) 0, HexUtil.toBytes(data)));
            }
        })).start();
    }

	/**
	 * <b>Description: </b><br>
	 * Sends the query command to the reader.<br>
	 */
	protected final void queryInfo() {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				/* if the controller is not initialized, return error */
				if (link == null) {
					controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!controller.isDevicePresent()) {
					/* if the device is not connected, return error */
					controller.onDeviceNotPresent();
					return;
				}

				/* in audio mode, try to bring up the link first */
				if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO && !link.audioReady
						&& BBDeviceController.readerEvents == null) {
					link.startAudio();
					if (!link.audioReady && BBDeviceController.readerEvents == null) {
						return;
					}
				}

				/* this command is not available when another reader handles the commands */
				if (BBDeviceController.readerEvents != null) {
					controller.onError(BBDeviceController.Error.CMD_NOT_SUPPORT, "");
					return;
				}

				// The body is empty. Unlike query(), which sends QUERY and can be delegated,
				// QUERY_INFO is refused when a delegate is installed.
				retryCount = 0;
				link.send(pendingPacket = new Packet(CommandCode.QUERY_INFO, (byte) 0, (byte) 0, null));
			}
		}).start();
	}

	/**
	 * <b>Description: </b><br>
	 * Instructing the reader to set pin entry parameters.<br>
	 * 
	 */
	protected final void setPinParams(final Hashtable<String, Object> params) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				/* if the controller is not initialized, return error */
				if (link == null) {
					controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!controller.isDevicePresent()) {
					/* if the device is not connected, return error */
					controller.onDeviceNotPresent();
					return;
				}

				/* in audio mode, try to bring up the link first */
				if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO && !link.audioReady
						&& BBDeviceController.readerEvents == null) {
					link.startAudio();
					if (!link.audioReady && BBDeviceController.readerEvents == null) {
						return;
					}
				}

				/* this command is not available when another reader handles the commands */
				if (BBDeviceController.readerEvents != null) {
					controller.onError(BBDeviceController.Error.CMD_NOT_SUPPORT, "");
					return;
				}

				String data = "";

				// A null params table throws inside the try and is reported as INPUT_INVALID. With
				// neither key present, SET_PIN_PARAMS goes out with an empty body.
				try {

					Object field;
					if ((field = params.get("pinEntryTimeout")) != null) { // optional
						String s;
						if ((s = HexUtil.encodeTlv(field, "DF61")) == null) {
							controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						}
						data = data + s;
					}

					if ((field = params.get("randomNumber")) != null) { // optional
						String s;
						if ((s = HexUtil.encodeTlv(field, "CA")) == null) {
							controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						}
						data = data + s;
					}

				} catch (Exception e) {
					controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
					return;
				}

				retryCount = 0;
				link.send(pendingPacket = new Packet(CommandCode.SET_PIN_PARAMS, (byte) 0, (byte) 0, HexUtil.toBytes(data)));
			}
		}).start();
	}

	/**
	 * <b>Description: </b><br>
	 * Instructing the reader to set parameters for printing a receipt.<br>
	 * 
	 */
	protected final void setPrintParams(final Hashtable<String, Object> params) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				/* if the controller is not initialized, return error */
				if (link == null) {
					controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!controller.isDevicePresent()) {
					/* if the device is not connected, return error */
					controller.onDeviceNotPresent();
					return;
				}

				/* in audio mode, try to bring up the link first */
				if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO && !link.audioReady
						&& BBDeviceController.readerEvents == null) {
					link.startAudio();
					if (!link.audioReady && BBDeviceController.readerEvents == null) {
						return;
					}
				}

				/* this command is not available when another reader handles the commands */
				if (BBDeviceController.readerEvents != null) {
					controller.onError(BBDeviceController.Error.CMD_NOT_SUPPORT, "");
					return;
				}

				String data = "";

				try {

					Object field;
					// numOfReceipt is encoded under DF19 and reprintTimeout under DF62, in that
					// order. A null table is reported as INPUT_INVALID.
					if ((field = params.get("numOfReceipt")) != null) { // optional
						String s;
						if ((s = HexUtil.encodeTlv(field, "DF19")) == null) {
							controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						}
						data = data + s;
					}

					if ((field = params.get("reprintTimeout")) != null) { // optional
						String s;
						if ((s = HexUtil.encodeTlv(field, "DF62")) == null) {
							controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						}
						data = data + s;
					}

				} catch (Exception e) {
					controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
					return;
				}

				retryCount = 0;
				link.send(pendingPacket = new Packet(CommandCode.SET_PRINT_PARAMS, (byte) 0, (byte) 0, HexUtil.toBytes(data)));
			}
		}).start();
	}

	/**
	 * <b>Description: </b><br>
	 * Loads a CAPK into the reader.<br>
	 * 
	 */
	protected final void loadCapk(final CAPK capk) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				/* if the controller is not initialized, return error */
				if (link == null) {
					controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!controller.isDevicePresent()) {
					/* if the device is not connected, return error */
					controller.onDeviceNotPresent();
					return;
				}

				/* in audio mode, try to bring up the link first */
				if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO && !link.audioReady
						&& BBDeviceController.readerEvents == null) {
					link.startAudio();
					if (!link.audioReady && BBDeviceController.readerEvents == null) {
						return;
					}
				}

				/* hand the CAPK over to the other reader when one is set */
				if (BBDeviceController.readerEvents != null) {
					ReaderEvents readerEvents = BBDeviceController.readerEvents;
					CapkRecord record;
					// The delegate gets a CapkRecord copying the same seven fields, or null for a
					// null capk.
					if (capk == null) {
						record = null;
					} else {
						record = new CapkRecord();
						record.checksum = capk.checksum;
						record.exponent = capk.exponent;
						record.index = capk.index;
						record.location = capk.location;
						record.modulus = capk.modulus;
						record.rid = capk.rid;
						record.size = capk.size;
					}
					readerEvents.setCapk(record);
					return;
				}

				String data = "";

				// A null capk throws inside the try and is reported as INPUT_INVALID. Fields go
				// out in the order DF824F, DF824D, 9F22, DF824A, DF824E, DF824B, DF8250, and null
				// fields are left out.
				try {

					String value;
					if ((value = capk.checksum) != null) {
						String s;
						if ((s = HexUtil.encodeTlv(value, "DF824F")) == null) {
							controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						}
						data = data + s;
					}

					if ((value = capk.exponent) != null) {
						String s;
						if ((s = HexUtil.encodeTlv(value, "DF824D")) == null) {
							controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						}
						data = data + s;
					}

					if ((value = capk.index) != null) {
						String s;
						if ((s = HexUtil.encodeTlv(value, "9F22")) == null) {
							controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						}
						data = data + s;
					}

					if ((value = capk.location) != null) {
						String s;
						if ((s = HexUtil.encodeTlv(value, "DF824A")) == null) {
							controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						}
						data = data + s;
					}

					if ((value = capk.modulus) != null) {
						String s;
						if ((s = HexUtil.encodeTlv(value, "DF824E")) == null) {
							controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						}
						data = data + s;
					}

					if ((value = capk.rid) != null) {
						String s;
						if ((s = HexUtil.encodeTlv(value, "DF824B")) == null) {
							controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						}
						data = data + s;
					}

					if ((value = capk.size) != null) {
						String s;
						if ((s = HexUtil.encodeTlv(value, "DF8250")) == null) {
							controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						}
						data = data + s;
					}

				} catch (Exception e) {
					controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
					return;
				}

				retryCount = 0;
				link.send(pendingPacket = new Packet(CommandCode.LOAD_CAPK, (byte) 0, (byte) 0, HexUtil.toBytes(data)));
			}
		}).start();
	}

	/**
	 * <b>Description: </b><br>
	 * Sends hex encoded TLV data to the reader.
	 * <br>
	 */
	protected final void sendTlvData(final String data) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				/* if the controller is not initialized, return error */
				if (link == null) {
					controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!controller.isDevicePresent()) {
					/* if the device is not connected, return error */
					controller.onDeviceNotPresent();
					return;
				}

				/* in audio mode, try to bring up the link first */
				if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO && !link.audioReady
						&& BBDeviceController.readerEvents == null) {
					link.startAudio();
					if (!link.audioReady && BBDeviceController.readerEvents == null) {
						return;
					}
				}

				/* hand the data over to the other reader when one is set */
				if (BBDeviceController.readerEvents != null) {
					BBDeviceController.readerEvents.sendTlvData(data);
					return;
				}

				// The hex is sent as the whole body with no wrapping tag, so the body is exactly
				// the caller's string.
				if (!HexUtil.isHex(data)) {
					controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
					return;
				}

				retryCount = 0;
				link.send(pendingPacket = new Packet(CommandCode.SEND_TLV_DATA, (byte) 0, (byte) 0, HexUtil.toBytes(data)));
			}
		}).start();
	}

	/**
	 * <b>Description: </b><br>
	 * Validates and stores a table of entries, then starts loading them. <br>
	 * 
	 */
	protected final void loadTagTable(final Hashtable<Integer, String[]> tagTable) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				/* if the controller is not initialized, return error */
				if (link == null) {
					controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!controller.isDevicePresent()) {
					/* if the device is not connected, return error */
					controller.onDeviceNotPresent();
					return;
				}

				/* in audio mode, try to bring up the link first */
				if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO && !link.audioReady
						&& BBDeviceController.readerEvents == null) {
					link.startAudio();
					if (!link.audioReady && BBDeviceController.readerEvents == null) {
						return;
					}
				}

				/* hand the table over to the other reader when one is set */
				if (BBDeviceController.readerEvents != null) {
					BBDeviceController.readerEvents.loadTagTable(tagTable);
					return;
				}

				// A null or empty table is rejected before any shared state is touched.
				if (tagTable == null || tagTable.size() == 0) {
					controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
					return;
				}

				// A new table starts with no extra commands; they are stored with the rest once every
				// entry is accepted.
				String[] tempCommands = null;

				List<String> tempKeyIds = new ArrayList<String>();
				List<String> tempKeyValues = new ArrayList<String>();
				List<String> tempExpectedTags = new ArrayList<String>();

				// Keys are sorted so that entries load in ascending key order, and tagIds later
				// follows the same order.
				Object[] keys = tagTable.keySet().toArray();
				Arrays.sort(keys);

				for (int i = 0; i < keys.length; i++) {
					String[] param = tagTable.get(keys[i]);
					// An entry needs at least three strings. Entries with more than three are
					// accepted only for key id "15", and every string of an accepted entry must be
					// non-empty.
					if (param != null && param.length >= 3) {
						if ("15".equalsIgnoreCase(param[0]) || param.length == 3) { // only "15" entries may carry extra commands
							for (int j = 0; j < param.length; j++) {
								if (param[j] == null || param[j].length() == 0) {
									controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
									return;
								}
							}
						} else {
							controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						}

						// The key id must be 2 characters, the value 14 characters, and the
						// expected data hex. loadKeys relies on these lengths for its DF2E and
						// DF4F length bytes.
						if (param[0].length() != 2) {
							controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						} else if (param[1].length() != 14) {
							controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						} else if (!HexUtil.isHex(param[2])) { // expected tag data must be hex
							controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						}

						tempKeyIds.add(param[0]);
						tempKeyValues.add(param[1]);
						tempExpectedTags.add(param[2]);

						// Each "15" entry replaces tempCommands, so when several use "15", only
						// the last one in key order supplies extra commands. Its strings from
						// index 3 on must be hex.
						if (param[0].equalsIgnoreCase("15")) {
							tempCommands = new String[param.length - 3];

							for (int j = 0; j < tempCommands.length; j++) {
								if (!HexUtil.isHex(param[j + 3])) { // commands must be hex
									controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
									return;
								}
								tempCommands[j] = param[j + 3];
							}
						}
					} else {
						controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
						return;
					}
				}

				// Shared state is written only after every entry has passed, so a rejected table
				// leaves the previous table's state untouched. Both counters restart at zero.
				commands = tempCommands;
				keyIndex = 0;
				extraCount = 0;

				// One slot per key, since each accepted entry adds exactly one expected tag.
				tagIds = new int[tempExpectedTags.size()];
				for (int i = 0; i < keys.length; i++) {
					tagIds[i] = ((Integer) keys[i]).intValue();
				}

				keyIds = new String[tempKeyIds.size()];
				for (int i = 0; i < tempKeyIds.size(); i++) {
					keyIds[i] = tempKeyIds.get(i).toString();
				}

				keyValues = new String[tempKeyValues.size()];
				for (int i = 0; i < tempKeyValues.size(); i++) {
					keyValues[i] = tempKeyValues.get(i).toString();
				}

				expectedTags = new String[tempExpectedTags.size()];
				for (int i = 0; i < tempExpectedTags.size(); i++) {
					expectedTags[i] = tempExpectedTags.get(i).toString();
				}

				// A fresh response map, then the flag that routes APDU_RESPONSE into the sequence.
				// Entry 0 is then sent from this thread.
				errorMessages = new Hashtable<Integer, String>();

				autoConfigInProgress = true;
				loadKeys();
			}
		}).start();
	}

	/**
	 * <b>Description: </b><br>
	 * Sends hex encoded raw data to the reader as a DF2B tag. <br>
	 * 
	 */
	protected final void loadRawData(final String data) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				/* if the controller is not initialized, return error */
				if (link == null) {
					controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!controller.isDevicePresent()) {
					/* if the device is not connected, return error */
					controller.onDeviceNotPresent();
					return;
				}

				/* in audio mode, try to bring up the link first */
				if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO && !link.audioReady
						&& BBDeviceController.readerEvents == null) {
					link.startAudio();
					if (!link.audioReady && BBDeviceController.readerEvents == null) {
						return;
					}
				}

				/* hand the data over to the other reader when one is set */
				if (BBDeviceController.readerEvents != null) {
					BBDeviceController.readerEvents.loadRawData(data);
					return;
				}

				if (!HexUtil.isHex(data)) {
					controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
					return;
				}

				// With commands cleared, any later sendNextKeyPart call finishes at once with
				// onDone.
				commands = null;

				String cmd = data;
				String tlvTags = "";
				tlvTags += "DF2B";
				// The length is the byte count, half the hex length; for "A1B2C3" it is
				// HexUtil.toHex(3), followed by the data.
				tlvTags += HexUtil.toHex(cmd.length() / 2);
				tlvTags += cmd;

				retryCount = 0;
				// With autoConfigInProgress cleared, an APDU_RESPONSE goes straight to
				// onReturnCommandResponse.
				Packet outgoing = pendingPacket = new Packet(CommandCode.LOAD_RAW_DATA, (byte) 0, (byte) 0, HexUtil.toBytes(tlvTags));
				// The flag is cleared before the packet goes out, so that the answer finds it.
				autoConfigInProgress = false;
				link.send(outgoing);
			}
		}).start();
	}

	/**
	 * Runs synchronously on the caller's thread and has no delegate path. The item code is 00 for
	 * TEST_UID and for any item not listed, and 01 to 0D for the others, matching the decoding of
	 * the production test answers.
	 */
	protected static void runProductionTestWithValue(final BBDeviceController.ProductionTestItem item, final String value) {
		/* if the controller is not initialized, return error */
		if (link == null) {
			controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}

		if (!controller.isDevicePresent()) {
			/* if the device is not connected, return error */
			controller.onDeviceNotPresent();
			return;
		}

		String dataToSend = "";
		String tag;
		String hexValue = "00";

		if (item == BBDeviceController.ProductionTestItem.TEST_BUZZER) {
			hexValue = "01";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_KEYPAD) {
			hexValue = "02";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_LCD) {
			hexValue = "03";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_ICC) {
			hexValue = "04";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_MAGHEAD) {
			hexValue = "05";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_LED) {
			hexValue = "06";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_EXTFLASH) {
			hexValue = "07";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_NFC) {
			hexValue = "08";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_BLUETOOTH) {
			hexValue = "09";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_TAMPER) {
			hexValue = "0A";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_SAMCARD) {
			hexValue = "0B";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_GPIO) {
			hexValue = "0C";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_NFC_CARRIER) {
			hexValue = "0D";
		}

		tag = "DF8231";
		dataToSend += tag;
		dataToSend += HexUtil.toHex(hexValue.length() / 2);
		dataToSend += hexValue;

		tag = "DF8232";
		// The caller's value is sent as given under DF8232, with a length of half its character
		// count. "1234" gives HexUtil.toHex(2).
		hexValue = value;
		dataToSend += tag;
		dataToSend += HexUtil.toHex(hexValue.length() / 2);
		dataToSend += hexValue;

		retryCount = 0;
		link.send(pendingPacket = new Packet(CommandCode.PRODUCTION_TEST, (byte) 0, (byte) 0, HexUtil.toBytes(dataToSend)));
	}

	/**
	 * Same item encoding as runProductionTestWithValue, but DF8232 is replaced by DF8234.
	 */
	protected static void runProductionTest(final BBDeviceController.ProductionTestItem item) {
		/* if the controller is not initialized, return error */
		if (link == null) {
			controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}

		if (!controller.isDevicePresent()) {
			/* if the device is not connected, return error */
			controller.onDeviceNotPresent();
			return;
		}

		String dataToSend = "";
		String tag;
		String hexValue = "00";

		if (item == BBDeviceController.ProductionTestItem.TEST_BUZZER) {
			hexValue = "01";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_KEYPAD) {
			hexValue = "02";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_LCD) {
			hexValue = "03";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_ICC) {
			hexValue = "04";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_MAGHEAD) {
			hexValue = "05";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_LED) {
			hexValue = "06";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_EXTFLASH) {
			hexValue = "07";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_NFC) {
			hexValue = "08";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_BLUETOOTH) {
			hexValue = "09";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_TAMPER) {
			hexValue = "0A";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_SAMCARD) {
			hexValue = "0B";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_GPIO) {
			hexValue = "0C";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_NFC_CARRIER) {
			hexValue = "0D";
		}

		tag = "DF8231";
		dataToSend += tag;
		dataToSend += HexUtil.toHex(hexValue.length() / 2);
		dataToSend += hexValue;

		// DF8234 carries the single byte 00, so its length is HexUtil.toHex(1).
		hexValue = "00";
		tag = "DF8234";
		dataToSend += tag;
		dataToSend += HexUtil.toHex(hexValue.length() / 2);
		dataToSend += hexValue;

		retryCount = 0;
		link.send(pendingPacket = new Packet(CommandCode.PRODUCTION_TEST, (byte) 0, (byte) 0, HexUtil.toBytes(dataToSend)));
	}
}
