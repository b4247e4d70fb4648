// Stand-in for the maker's audio-jack reader engine, which is not available here.
package com.bbpos.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * Stand-in reader engine. Every command is only recorded, by name and arguments, in call order;
 * events are raised by the caller through {@link #getListener()} with its own values.
 */
public class ReaderEvents {
    /** Names of the commands received, in order. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    /** Arguments of each command, at the same index as its name in {@link #commands}. */
    public final List<Object[]> arguments = Collections.synchronizedList(new ArrayList<Object[]>());
    private Listener listener;

    public ReaderEvents() {
    }

    public void setListener(Listener l) {
        listener = l;
    }

    public Listener getListener() {
        return listener;
    }

    private synchronized void record(String name, Object... args) {
        commands.add(name);
        arguments.add(args);
    }

    public void startDetection() { record("startDetection"); }
    public void stopDetection() { record("stopDetection"); }
    public void queryKeyInfo() { record("queryKeyInfo"); }
    public void queryStatusR() { record("queryStatusR"); }
    public void queryStatusZ() { record("queryStatusZ"); }
    public void queryStatusT() { record("queryStatusT"); }
    public void checkCard(Hashtable<String, Object> data) { record("checkCard", data); }
    public void encryptData(String data) { record("encryptData", data); }
    public void handlePinEntry(Hashtable<String, Object> params) { record("handlePinEntry", params); }
    public void handleKeyIndex(Hashtable<String, String> params) { record("handleKeyIndex", params); }
    public void handleRawData(String data) { record("handleRawData", data); }
    public void handleCancel() { record("handleCancel"); }
    public void handleCardTransaction() { record("handleCardTransaction"); }
    public void enableKeyEntry() { record("enableKeyEntry"); }
    public void disableKeyEntry() { record("disableKeyEntry"); }
    public void handleData(String data) { record("handleData", data); }
    public void handleReset() { record("handleReset"); }
    public void handleSetup() { record("handleSetup"); }
    public void handleConfig() { record("handleConfig"); }
    public void handleQuery() { record("handleQuery"); }
    public void handleStatus() { record("handleStatus"); }
    public void handleStop() { record("handleStop"); }
    public void handleInput(String value) { record("handleInput", value); }
    public void handleInt(int value) { record("handleInt", value); }
    public void handleApdu(String apdu, int length) { record("handleApdu", apdu, length); }
    public void handleSecure(boolean plainText) { record("handleSecure", plainText); }
    public void handlePin(String pin) { record("handlePin", pin); }
    public void sendNumericData(String numericData) { record("sendNumericData", numericData); }
    public void sendTaggedHex(String tagged) { record("sendTaggedHex", tagged); }
    public void sendBoolOption(boolean flag) { record("sendBoolOption", flag); }
    public void dispatchInput(String data) { record("dispatchInput", data); }
    public void startAudioSession() { record("startAudioSession"); }
    public void startEmvTransaction(Hashtable<String, Object> data) { record("startEmvTransaction", data); }
    public void setCapk(CapkRecord capk) { record("setCapk", capk); }
    public void sendTlvData(String data) { record("sendTlvData", data); }
    public void loadTagTable(Hashtable<Integer, String[]> tagTable) { record("loadTagTable", tagTable); }
    public void loadRawData(String data) { record("loadRawData", data); }

    /** Events the engine reports. */
    public interface Listener {
        void onPinResult(boolean didEncrypt, String packedPIN);
        void onAutoConfigError(AutoConfigFailure reason);
        void onProgress(double percentage);
        void onBatteryLevel(BatteryLevel batteryLevel);
        void onBatteryLow(boolean isBatteryLow);
        void onFinished();
        void onError(ReaderError code, String message);
        void onDisconnected();
        void onConfirmed();
        void onConnected();
        void onDisplayText(DisplayMessage message);
        void onDisplayCleared();
        void onTrack1Data(String track1Data);
        void onPhonePinEntry();
        void onApproved();
        void onDebugData(ArrayList<String> debugData);
        void onWaitingForCard();
        void onCardDetected();
        void onTextReceived(String text);
        void onApduResponse(boolean isSuccess, String apduResponse, int apduResponseLength);
        void onApduReceived(String apduResponse);
        void onTlvData(TlvData tlvData);
        void onTlvList(List<TlvData> tlvList);
        void onErrorMessage(String errorMessage);
        void onCommandResult(boolean isSuccess);
        void onCheckCardResult(CheckCardOutcome outcome, Hashtable<String, String> cardData);
        void onResult(Hashtable<String, String> result);
        void onOperationResult(boolean isSuccess, String result);
        void onApduResult(boolean isSuccess, String apduResponse);
        void onResultText(String result);
        void onErrorText(String error);
        void onTags(Hashtable<String, String> tags);
        void onOperationData(boolean isSuccess, Hashtable<String, String> result);
        void onTagsRead(Hashtable<String, String> tags);
        void onTagsUpdated(Hashtable<String, String> tags);
        void onUpdateResult(boolean isSuccess);
        void onIccPowerOn(boolean isSuccess, String ksn, String randomNumber, int randomNumberLength);
        void onPinEntryMode(PinSource pinSource, String posEntryMode);
        void onCommandResponse(String result);
        void onTransactionResult(TransactionOutcome outcome);
        void onResetResult(boolean isSuccess);
        void onPinEntryRequested(PinSource pinSource);
        void onIndexedData(Hashtable<Integer, String> data);
        void onFailure(String error);
        void onCheckCardMode(CheckMode checkMode);
    }

    public enum AutoConfigFailure { PHONE_NOT_SUPPORTED, INTERRUPTED }

    public enum BatteryLevel { LOW, CRITICALLY_LOW }

    public enum ReaderError {
        UNKNOWN, CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_BUSY, INPUT_INVALID, INPUT_OUT_OF_RANGE,
        INPUT_INVALID_FORMAT, INPUT_ZERO_VALUES, INPUT_TOO_LONG, CRC_ERROR, COMM_ERROR,
        VOLUME_WARNING_NOT_ACCEPTED, FAIL_TO_START_AUDIO
    }

    public enum DisplayMessage {
        AMOUNT, AMOUNT_OK_OR_NOT, APPROVED, CALL_YOUR_BANK, CANCEL_OR_ENTER, CARD_ERROR, DECLINED,
        ENTER_AMOUNT, ENTER_PIN, INCORRECT_PIN, INSERT_CARD, NOT_ACCEPTED, PIN_OK, PLEASE_WAIT,
        PROCESSING_ERROR, REMOVE_CARD, USE_CHIP_READER, USE_MAG_STRIPE, TRY_AGAIN,
        REFER_TO_YOUR_PAYMENT_DEVICE, TRANSACTION_TERMINATED, TRY_ANOTHER_INTERFACE, ONLINE_REQUIRED,
        PROCESSING, WELCOME, PRESENT_ONLY_ONE_CARD, CAPK_LOADING_FAILED, LAST_PIN_TRY,
        INSERT_OR_TAP_CARD, SELECT_ACCOUNT, APPROVED_PLEASE_SIGN, TAP_CARD_AGAIN, AUTHORISING,
        INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD, INSERT_OR_SWIPE_CARD, MULTIPLE_CARDS_DETECTED
    }

    public enum CheckCardOutcome {
        NO_CARD, ICC, NOT_ICC, BAD_SWIPE, MCR, MSR, MAG_HEAD_FAIL, USE_ICC_CARD, TAP_CARD_DETECTED
    }

    public enum TransactionOutcome {
        APPROVED, TERMINATED, DECLINED, ONLINE_DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, CARD_BLOCKED,
        CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA, NO_EMV_APPS, INVALID_ICC_DATA,
        CONDITION_NOT_SATISFIED, APPLICATION_BLOCKED, ICC_CARD_REMOVED
    }

    public enum CheckMode { SWIPE, INSERT, TAP, SWIPE_OR_INSERT }

    public enum PinSource { PHONE, KEYPAD }

    public enum ApprovalStatus { APPROVED }
}
