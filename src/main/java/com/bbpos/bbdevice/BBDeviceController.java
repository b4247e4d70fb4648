/*
 * Runs a card-reader link as one shared controller. It opens one of several links (serial streams,
 * a Bluetooth classic socket, a BLE GATT link or piped streams, or the audio-jack reader engine),
 * hands each public request to DeviceCommands, and turns the callbacks it gets back into calls on
 * the app's listener. Package-private callbacks arrive from three sources: DeviceCommands and the
 * link classes, the audio reader engine through ControllerListener, and a WisePadController
 * through WisePadListenerBridge. Many events fire twice, once under each name an app may
 * implement. Shared state is devicePresent, the remembered check-card mode, and the static
 * readerEvents, session, lastProgress and serverConnectivity fields. Each connect path opens a
 * DeviceCommands session on its link before telling the listener, and the Bluetooth and audio
 * disconnects act only when closeSession reports that a session of that mode was closed.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bbpos.controller.ReaderEvents;
import com.bbpos.wisepad.WisePadController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The library's main entry: one controller per application, reached through
 * {@link #getInstance(Context, BBDeviceControllerListener)}. It opens the links to the reader
 * (serial, Bluetooth classic and BLE, and the audio jack through the reader engine), hands the
 * app's requests to {@link DeviceCommands}, and forwards every device event to the app's
 * {@link BBDeviceControllerListener} on the thread that delivered it.
 */
public class BBDeviceController {

    public enum AccountSelectionResult {
    }

    /**
     * Must keep the same constant names as AutoConfigError, because handleAutoConfigError converts
     * by name with valueOf, which throws IllegalArgumentException for a name missing here.
     */
    public enum AudioAutoConfigError {
        INTERRUPTED, PHONE_NOT_SUPPORTED
    }

    public enum AutoConfigError {
        INTERRUPTED, PHONE_NOT_SUPPORTED
    }

    public enum BatteryStatus {
        LOW, CRITICALLY_LOW
    }

    /**
     * handleCheckCardMode remembers one of these in checkCardMode, and handleWaitingForCard hands
     * it back to the listener.
     */
    public enum CheckCardMode {
        SWIPE, INSERT, TAP, SWIPE_OR_INSERT
    }

    /**
     * The audio-engine paths pick the value themselves: handleTrack1Data always reports MCR and
     * handleCardDetected always reports TAP_CARD_DETECTED, whatever the card.
     */
    public enum CheckCardResult {
        NO_CARD, ICC, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, USE_ICC_CARD, TAP_CARD_DETECTED, KEY_ERROR
    }

    /**
     * The mode is passed to DeviceCommands.openSession and closeSession. openBTv4Session refuses
     * to start unless DeviceCommands.getConnectionMode() returns NONE.
     */
    public enum ConnectionMode {
        NONE, AUDIO, SERIAL, BTV2, BTV4
    }

    public enum ContactlessStatus {
    }

    public enum ContactlessStatusTone {
    }

    public enum CurrencyCharacter {
        A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, RUPEE, YEN, POUND, EURO, WON, DIRHAM, RIYAL, RIYAL_2, DOLLAR, SPACE, SLASH_AND_DOT, DOT, YUAN
    }

    public enum DisplayPromptResult {
    }

    public enum DisplayText {
        AMOUNT, AMOUNT_OK_OR_NOT, APPROVED, APPROVED_PLEASE_SIGN, AUTHORISING, CALL_YOUR_BANK, CANCEL_OR_ENTER, CAPK_LOADING_FAILED, CARD_ERROR, DECLINED, ENTER_AMOUNT, ENTER_PIN, INCORRECT_PIN, INSERT_CARD, INSERT_OR_SWIPE_CARD, INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD, INSERT_OR_TAP_CARD, LAST_PIN_TRY, MULTIPLE_CARDS_DETECTED, NOT_ACCEPTED, ONLINE_REQUIRED, PIN_OK, PLEASE_WAIT, PRESENT_ONLY_ONE_CARD, PROCESSING, PROCESSING_ERROR, REFER_TO_YOUR_PAYMENT_DEVICE, REMOVE_CARD, SELECT_ACCOUNT, TAP_CARD_AGAIN, TRANSACTION_TERMINATED, TRY_AGAIN, TRY_ANOTHER_INTERFACE, USE_CHIP_READER, USE_MAG_STRIPE, WELCOME
    }

    public enum EmvOption {
        START, START_WITH_FORCE_ONLINE
    }

    /**
     * Every error reaches the listener through onError. The controller's own failures pass an
     * empty message, while handleErrorMessage and handleFailure pass the engine's text as UNKNOWN
     * and COMM_ERROR.
     */
    public enum Error {
        BTV4_NOT_SUPPORTED, CMD_NOT_AVAILABLE, CMD_NOT_SUPPORT, COMM_ERROR, COMM_LINK_UNINITIALIZED, CRC_ERROR, DEVICE_BUSY, FAIL_TO_START_AUDIO, FAIL_TO_START_BTV2, FAIL_TO_START_BTV4, FAIL_TO_START_SERIAL, FIRMWARE_NOT_SUPPORTED, ILLEGAL_STATE, INPUT_INVALID, INVALID_FUNCTION_IN_CURRENT_MODE, TIMEOUT, UNKNOWN, VOLUME_WARNING_NOT_ACCEPTED, WAITING_FOR_DEVICE
    }

    public enum FunctionKey {
    }

    public enum NfcDetectCardResult {
    }

    public enum PhoneEntryResult {
        ENTERED, CANCEL, TIMEOUT, WRONG_LENGTH, BYPASS
    }

    public enum PinEntryResult {
        ENTERED, BYPASS, CANCEL, TIMEOUT, KEY_ERROR, WRONG_PIN_LENGTH, INCORRECT_PIN
    }

    public enum PinEntrySource {
        KEYPAD, PHONE
    }

    public enum PrintResult {
        SUCCESS, NO_PAPER, WRONG_CMD, OVERHEAT, PRINTER_ERROR
    }

    public enum ProductionTestItem {
        TEST_UID, TEST_BUZZER, TEST_KEYPAD, TEST_LCD, TEST_ICC, TEST_MAGHEAD, TEST_LED, TEST_EXTFLASH, TEST_NFC, TEST_BLUETOOTH, TEST_TAMPER, TEST_SAMCARD, TEST_GPIO, TEST_NFC_CARRIER
    }

    public enum ProductionTestResult {
        SUCCESS, FAIL, CANCEL, TIMEOUT, NOT_DEFINE, INVESTIGATE
    }

    public enum SessionError {
    }

    /**
     * The audio-engine paths, handleTagsRead and handleTagsUpdated, always report SUCCESS.
     */
    public enum TerminalSettingStatus {
        SUCCESS, TAG_NOT_FOUND, TAG_INCORRECT, BOOTLOADER_NOT_SUPPORT, LENGTH_INCORRECT, TLV_INCORRECT
    }

    public enum TransactionResult {
        APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, CARD_BLOCKED, DEVICE_ERROR, CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA, NO_EMV_APPS, INVALID_ICC_DATA, CONDITION_NOT_SATISFIED, APPLICATION_BLOCKED, NOT_ACCEPTED, ICC_CARD_REMOVED
    }

    /**
     * setAmountThroughWisePad maps each constant by name onto WisePadController.TransactionType,
     * so a constant whose name that enum lacks makes valueOf throw IllegalArgumentException.
     */
    public enum TransactionType {
        GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND
    }

    public enum VASResult {
    }

    /**
     * Every callback has an empty default body, so an implementor overrides only the events it
     * wants. Where implementors know one event under two names, the controller fires both.
     */
    public interface BBDeviceControllerListener {
        default void onBTv2Connected() {}
        default void onBTv2DeviceListRefresh(List<BluetoothDevice> foundDevices) {}
        default void onBTv2Disconnected() {}
        default void onBTv2ScanStopped() {}
        default void onBTv2ScanTimeout() {}
        default void onBTv4Connected() {}
        default void onBTv4DeviceListRefresh(List<BluetoothDevice> foundDevices) {}
        default void onBTv4Disconnected() {}
        default void onBTv4ScanStopped() {}
        default void onBTv4ScanTimeout() {}
        default void onSerialConnected() {}
        default void onSerialDisconnected() {}
        default void onWaitingForCard(CheckCardMode checkCardMode) {}
        default void onWaitingReprintOrPrintNext() {}
        default void onBatchDataDetected() {}
        default void onOnlineProcessDataDetected() {}
        default void onReversalDataDetected() {}
        default void onRequestClearDisplay() {}
        /**
         * onNumberNotice fires this together with onRequestDisplayAsterisk, passing the same count
         * to both.
         */
        default void onRequestDisplayAsterix(int noOfAsterix) {}
        default void onRequestDisplayText(DisplayText displayText) {}
        default void onRequestFinalConfirm() {}
        default void onRequestOnlineProcess(String tlv) {}
        default void onRequestPinEntry(PinEntrySource pinEntrySource) {}
        default void onRequestPrintData(int index, boolean isReprint) {}
        default void onRequestSelectApplication(List<String> appList, boolean isRetry) {}
        default void onRequestSetAmount() {}
        default void onRequestTerminalTime() {}
        default void onRequestVerifyID(String tlv) {}
        default void onReturnAmount(Hashtable<String, String> decodeData) {}
        default void onReturnAmountConfirmResult(boolean isSuccess) {}
        default void onReturnApduResult(boolean isSuccess, Hashtable<String, String> data) {}
        default void onReturnBatchData(String tlv) {}
        default void onReturnCancelCheckCardResult(boolean isSuccess) {}
        default void onReturnCAPKDetail(CAPK capk) {}
        default void onReturnCAPKList(List<CAPK> capklist) {}
        default void onReturnCAPKLocation(String location) {}
        default void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {}
        default void onReturnDeviceInfo(Hashtable<String, String> data) {}
        default void onReturnDisableInputAmountResult(boolean isSuccess) {}
        default void onReturnEmvCardBalance(boolean isSuccess, String tlv) {}
        default void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {}
        default void onReturnEmvCardNumber(String cardNumber) {}
        default void onReturnEmvLoadLog(String[] loadLogs) {}
        default void onReturnEmvReport(String tlv) {}
        default void onReturnEmvReportList(Hashtable<String, String> data) {}
        default void onReturnEmvTransactionLog(String[] transactionLogs) {}
        default void onReturnMagStripeCardNumber(CheckCardResult checkCardResult, String cardNumber) {}
        default void onReturnEnableBluetoothResult(boolean isSuccess) {}
        default void onReturnEnableInputAmountResult(boolean isSuccess) {}
        default void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data) {}
        default void onReturnEncryptPinResult(Hashtable<String, String> data) {}
        default void onReturnKsn(Hashtable<String, String> data) {}
        default void onReturnPhoneNumber(PhoneEntryResult result, String phoneNumber) {}
        default void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> data) {}
        default void onReturnPowerOffIccResult(boolean isSuccess) {}
        default void onReturnPowerOnIccResult(boolean isSuccess, Hashtable<String, String> data) {}
        default void onReturnPrintResult(PrintResult printResult) {}
        default void onReturnReadTerminalSettingResult(TerminalSettingStatus terminalSettingStatus, String tlv) {}
        default void onReturnReversalData(String tlv) {}
        default void onReturnTransactionResult(TransactionResult transactionResult) {}
        default void onReturnUpdateCAPKResult(boolean isSuccess) {}
        default void onReturnUpdateTerminalSettingResult(TerminalSettingStatus terminalSettingStatus) {}
        default void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data) {}
        default void onReturnViposExchangeApduResult(String apdu) {}
        /**
         * handleProgress and handleAutoConfigError fire the progress and error callbacks of this
         * family together with their onAudioAutoConfig twins.
         */
        default void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) {}
        default void onAutoConfigError(AutoConfigError autoConfigError) {}
        default void onAutoConfigProgressUpdate(double percentage) {}
        default void onPrintDataCancelled() {}
        default void onPrintDataEnd() {}
        default void onBatteryLow(BatteryStatus batteryStatus) {}
        /**
         * onDeviceNotPresent and notifyAudioDeviceNotFound fire this together with
         * onNoAudioDeviceDetected.
         */
        default void onNoDeviceDetected() {}
        default void onDeviceHere(boolean isHere) {}
        default void onDevicePlugged() {}
        default void onDeviceUnplugged() {}
        default void onError(Error error, String errorMessage) {}
        default void onDebug(String s) {}
        default void onProductionTest(ProductionTestItem item, String message) {}
        default void onProductionTestResult(ProductionTestItem item, ProductionTestResult result, String message) {}
        default void onProductionTestCancel(ProductionTestItem item, boolean isSuccess) {}
        default void onBTRequestPairing() {}
        default void onAudioDevicePlugged() {}
        /**
         * Fires with the remote device right after onBTv2Connected or onBTv4Connected, and
         * onBTDisconnected follows both Bluetooth disconnect paths.
         */
        default void onBTConnected(BluetoothDevice bluetoothDevice) {}
        default void onBTDisconnected() {}
        default void onAudioDeviceUnplugged() {}
        default void onBTReturnScanResults(List<BluetoothDevice> foundDevices) {}
        default void onBTScanTimeout() {}
        default void onBTScanStopped() {}
        /**
         * handleTagsRead fires this with the tags as a table, just before the status-and-TLV form.
         */
        default void onReturnReadTerminalSettingResult(Hashtable<String, Object> decodeData) {}
        default void onReturnEmvCardNumber(boolean isSuccess, String cardNumber) {}
        default void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> decodeData) {}
        default void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> decodeData) {}
        default void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {}
        /**
         * This overload takes an ArrayList, so onRequestSelectApplication copies the list into one
         * before calling it.
         */
        default void onRequestSelectApplication(ArrayList<String> appList) {}
        default void onReturnRemoveCAPKResult(boolean isSuccess) {}
        default void onSessionInitialized() {}
        default void onSessionError(SessionError sessionError, String errorMessage) {}
        default void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> decodeData) {}
        default void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> decodeData) {}
        default void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> decodeData) {}
        default void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> decodeData) {}
        default void onAudioAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) {}
        default void onAudioAutoConfigError(AudioAutoConfigError autoConfigError) {}
        default void onAudioAutoConfigProgressUpdate(double percentage) {}
        default void onNoAudioDeviceDetected() {}
        default void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data) {}
        default void onReturnNfcDetectCardResult(NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> data) {}
        default void onReturnBarcode(String barcodeData) {}
        default void onReturnSetPinPadButtonsResult(boolean isSuccess) {}
        default void onReturnAccountSelectionResult(AccountSelectionResult result, int accountType) {}
        default void onReturnDisableAccountSelectionResult(boolean isSuccess) {}
        default void onReturnEnableAccountSelectionResult(boolean isSuccess) {}
        default void onReturnReadAIDResult(Hashtable<String, Object> decodeData) {}
        default void onReturnUpdateAIDResult(Hashtable<String, TerminalSettingStatus> decodeData) {}
        default void onReturnVasResult(VASResult vasResult, Hashtable<String, Object> vasData) {}
        default void onUsbConnected() {}
        default void onUsbDisconnected() {}
        default void onRequestDisplayAsterisk(int asteriskCount) {}
        default void onBarcodeReaderConnected() {}
        default void onBarcodeReaderDisconnected() {}
        default void onRequestStartEmv() {}
        default void onRequestDisplayLEDIndicator(ContactlessStatus status) {}
        default void onRequestProduceAudioTone(ContactlessStatusTone status) {}
        default void onReturnControlLEDResult(boolean isSuccess,String errorMessage) {}
        default void onDeviceReset() {}
        default void onPowerButtonPressed() {}
        default void onPowerDown() {}
        default void onEnterStandbyMode() {}
        default void onDeviceDisplayingPrompt() {}
        default void onRequestKeypadResponse() {}
        default void onReturnFunctionKey(FunctionKey funcKey) {}
        default void onReturnDisplayPromptResult(DisplayPromptResult result) {}
    }

    /**
     * Approval and confirmation that the reader engine reports for the current audio session.
     */
    static final class Session {
        boolean confirmed;
        ReaderEvents.ApprovalStatus approvalStatus;

        void setConfirmed(boolean confirmed) {
            this.confirmed = confirmed;
        }

        void setApprovalStatus(ReaderEvents.ApprovalStatus approvalStatus) {
            this.approvalStatus = approvalStatus;
        }
    }

    /** Highest auto-config progress reported so far; the reported value never goes down. */
    static double lastProgress;
    /**
     * Created once and never replaced in this class; startAudio does not reset it, so values from
     * an earlier audio session stay until they are overwritten.
     */
    static Session session = new Session();
    /** The reader engine of the audio-jack path; while it is set, commands go to it. */
    static ReaderEvents readerEvents;
    /** The WisePad front end that answers its device's server-connectivity request. */
    static WisePadController serverConnectivity;

    /**
     * Guarded by getInstance's class lock. Nothing in this class clears it, so the first caller's
     * context stays for the life of the process.
     */
    private static BBDeviceController instance;

    /**
     * Replaced on every getInstance call. Every event goes to whichever listener was set last,
     * including answers to requests made under an earlier one.
     */
    private BBDeviceControllerListener listener;
    private final DeviceCommands deviceCommands;
    private final SerialConnection serialConnection;
    private final BluetoothConnection bluetoothConnection;
    /**
     * The first caller's context, used to register and unregister the scan receiver.
     */
    private final Context context;
    /**
     * Bound to the main looper, so the scan timeout runs on the main thread whichever thread
     * started the scan.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null exactly while a scan runs. stopScanning uses it as the running flag, so it must be
     * cleared whenever the receiver is unregistered.
     */
    private BroadcastReceiver scanReceiver;
    /**
     * Volatile, so a value set by a link or engine callback is seen by isDevicePresent on other
     * threads. Each connect path and handleConnected set it true; each close path and
     * handleDisconnected set it false.
     */
    private volatile boolean devicePresent;
    /**
     * The last mode the engine named. It stays set across transactions and is null until the first
     * handleCheckCardMode.
     */
    private CheckCardMode checkCardMode;

    /**
     * Private, so getInstance is the only way to build a controller. DeviceCommands and the link
     * objects receive this controller so they can call back into it.
     */
    private BBDeviceController(Context context, BBDeviceControllerListener listener) {
        this.listener = listener;
        deviceCommands = new DeviceCommands(this);
        serialConnection = new SerialConnection(this);
        bluetoothConnection = new BluetoothConnection(context, this);
        this.context = context;
    }

    /**
     * Returns the one controller. The first call needs a context; every call makes the given
     * listener the one that hears the events.
     */
    public static synchronized BBDeviceController getInstance(Context context, BBDeviceControllerListener listener) {
        // Checked before anything else, so even an existing instance never takes a null listener;
        // every callback dereferences the listener without a check.
        if (listener == null) {
            throw new IllegalArgumentException("BBDeviceControllerListener cannot be null");
        }
        if (instance == null) {
            // The context matters only on the first call; later calls may pass null and keep the
            // stored one.
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }
            instance = new BBDeviceController(context, listener);
        }
        // Runs on every call, so a second caller silently takes the events away from the first.
        instance.listener = listener;
        return instance;
    }

    /** Decodes a TLV hex string into a table of tag to value; unparseable input gives an empty table. */
    public static Hashtable<String, String> decodeTlv(String tlv) {
        // Static and independent of the instance, so it works before getInstance has been called.
        return HexUtil.toTable(TlvParser.parse(tlv));
    }

    // *************************** LINKS *************************** //

    public void startSerial() {
        // Success raises no event here; onSerialConnected fires only from onSerialStreamsReady. A
        // failed open is reported only as FAIL_TO_START_SERIAL with an empty message.
        serialConnection.open();
        if (!serialConnection.hasPort()) {
            onError(Error.FAIL_TO_START_SERIAL, "");
        }
    }

    public void stopSerial() {
        serialConnection.close();
    }

    void onSerialStreamsReady(InputStream inputStream, OutputStream outputStream) {
        // The SERIAL session opens on the port's streams before devicePresent and
        // onSerialConnected, so a listener that sends a command from that callback already has a
        // session.
        deviceCommands.openSession(ConnectionMode.SERIAL, null, null, null, null, false, null, null, inputStream, outputStream);
        devicePresent = true;
        listener.onSerialConnected();
    }

    void onSerialClosed() {
        // Unlike the Bluetooth disconnects, this ignores closeSession's result, so the listener
        // hears onSerialDisconnected even when no SERIAL session was open.
        DeviceCommands.closeSession(ConnectionMode.SERIAL);
        devicePresent = false;
        listener.onSerialDisconnected();
    }

    /**
     * Scans for readers: the listener hears the list of devices found so far after each find, and
     * the timeout when it ends the scan.
     */
    public void startBTScan(int timeoutSeconds) {
        // Ends any scan still running, silently because the result is ignored, so at most one
        // receiver and one pending timeout exist at a time.
        stopScanning();
        // Held only by this scan's receiver, so each new scan starts with an empty list.
        final List<BluetoothDevice> found = new ArrayList<BluetoothDevice>();
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Discovery can report a device more than once. contains, which uses
                // BluetoothDevice.equals, drops repeats, so the listener hears only when a new
                // device joins the list.
                if (device != null && !found.contains(device)) {
                    found.add(device);
                    // Each callback gets its own copy, so a listener may keep or change its list
                    // without affecting found or the other callback.
                    listener.onBTv2DeviceListRefresh(new ArrayList<BluetoothDevice>(found));
                    listener.onBTReturnScanResults(new ArrayList<BluetoothDevice>(found));
                }
            }
        };
        // Registered without a handler, so onReceive runs on the main thread, the same thread as
        // the timeout runnable.
        context.registerReceiver(scanReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
        // The multiplication is done in long so large timeouts cannot overflow int: 30 seconds
        // gives a 30000 ms delay. A zero timeout ends the scan on the next turn of the main
        // looper.
        handler.postDelayed(scanTimeout, timeoutSeconds * 1000L);
    }

    public void stopBTScan() {
        // The events fire only if a scan was running, so a second stopBTScan reports nothing.
        if (stopScanning()) {
            listener.onBTv2ScanStopped();
            listener.onBTScanStopped();
        }
    }

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            // If stopBTScan already ended the scan, stopScanning returns false and no timeout
            // event fires.
            if (stopScanning()) {
                listener.onBTv2ScanTimeout();
                listener.onBTScanTimeout();
            }
        }
    };

    /** Ends a running scan; false when none runs. */
    private boolean stopScanning() {
        if (scanReceiver == null) {
            return false;
        }
        // The pending timeout is removed first, so a scan ended by stopBTScan can never also
        // report a timeout.
        handler.removeCallbacks(scanTimeout);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the null check above ensures each receiver is unregistered only once.
        context.unregisterReceiver(scanReceiver);
        scanReceiver = null;
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        return true;
    }

    /** Connects to a paired reader over Bluetooth classic; the listener hears onBTv2Connected. */
    public void connectBTv2(BluetoothDevice device) {
        bluetoothConnection.connectBTv2(device);
    }

    public void disconnectBTv2() {
        // A false result from closeSession ends the call with no teardown and no event, so calling
        // this with no BTV2 session open is silent.
        if (!DeviceCommands.closeSession(ConnectionMode.BTV2)) {
            return;
        }
        // The session closes before the socket link is dropped; the state change and both
        // disconnect events follow.
        bluetoothConnection.disconnectBTv2();
        devicePresent = false;
        listener.onBTv2Disconnected();
        listener.onBTDisconnected();
    }

    /** Connects to a reader over BLE; the listener hears onBTv4Connected once notifications are on. */
    public void connectBTv4(BluetoothDevice device) {
        bluetoothConnection.connectBTv4(device);
    }

    public void disconnectBTv4() {
        if (!DeviceCommands.closeSession(ConnectionMode.BTV4)) {
            return;
        }
        bluetoothConnection.disconnectBTv4();
        devicePresent = false;
        listener.onBTv4Disconnected();
        listener.onBTDisconnected();
    }

    void onBTv2Connected(BluetoothSocket socket, boolean fromConnect) {
        try {
            // Both socket stream getters can throw IOException. In that case no session opens,
            // devicePresent keeps its value, and the listener hears only FAIL_TO_START_BTV2.
            deviceCommands.openSession(ConnectionMode.BTV2, socket, null, null, null, false, null, null, socket.getInputStream(), socket.getOutputStream());
        } catch (IOException e) {
            onError(Error.FAIL_TO_START_BTV2, "");
            return;
        }
        devicePresent = true;
        listener.onBTv2Connected();
        // The device connected to, as the socket need not know its remote device.
        listener.onBTConnected(bluetoothConnection.connectedDevice);
    }

    void onBTv4Connected(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, MyPipedInputStream inputPipe, boolean fromConnect, Object writeLock) {
        // The BLE session receives the GATT handle, the characteristic and the input pipe in place
        // of plain streams.
        deviceCommands.openSession(ConnectionMode.BTV4, null, gatt, characteristic, inputPipe, false, null, null, null, null);
        devicePresent = true;
        listener.onBTv4Connected();
        // gatt.getDevice gives the remote device this GATT client is bound to.
        listener.onBTConnected(gatt.getDevice());
    }

    /**
     * Starts the audio-jack reader: the reader engine takes the commands from now on, and its
     * events reach the listener through a ControllerListener.
     */
    public void startAudio() {
        ReaderEvents engine = new ReaderEvents();
        // The listener is attached before the engine is published in readerEvents, so no engine
        // event can arrive before a ControllerListener is in place to forward it.
        engine.setListener(new ControllerListener(this));
        readerEvents = engine;
        // Progress restarts at zero each time audio starts.
        lastProgress = 0;
        // devicePresent is not set here; only handleConnected sets it to true, when the engine
        // reports the device.
        deviceCommands.openSession(ConnectionMode.AUDIO, null, null, null, null, true, engine, null, null, null);
    }

    public void stopAudio() {
        if (!DeviceCommands.closeSession(ConnectionMode.AUDIO)) {
            return;
        }
        // Cleared only after the AUDIO session closes; when closeSession returns false, the engine
        // stays in readerEvents.
        readerEvents = null;
        devicePresent = false;
    }

    // *************************** COMMANDS *************************** //

    /** Asks the reader for its device information; the listener hears onReturnDeviceInfo. */
    public void getDeviceInfo() {
        // Like the other commands below, this only hands the request to DeviceCommands and returns
        // at once; the answer arrives later through the callbacks further down.
        deviceCommands.sendCardTransactionStop();
    }

    /** Asks whether the reader answers; the listener hears onDeviceHere(true). */
    public void isDeviceHere() {
        deviceCommands.readConfig();
    }

    /** Asks the reader for its KSNs, UID and CSN; the listener hears onReturnKsn. */
    public void getKsn() {
        deviceCommands.readSetup();
    }

    /** Asks for the state of the check card command; the listener hears onDeviceHere. */
    public void queryCheckCardStatus() {
        deviceCommands.queryKeyInfo();
    }

    /** Resets the reader. */
    public void reset() {
        deviceCommands.reset();
    }

    /** Stops what the reader is doing (a cancel to the reader). */
    public void stop() {
        deviceCommands.stop();
    }

    /** Runs the link echo test: the reader must echo the DF45 pattern the handshake sends. */
    public void startLinkTest() {
        LinkTester.start();
        DeviceCommands.beginTransaction();
    }

    /** Waits for a card with the reader's defaults; the listener hears onReturnCheckCardResult. */
    public void startCardDetection() {
        deviceCommands.startCardDetection();
    }

    /** Ends card detection on the audio-jack reader and its session. */
    public void stopCardDetection() {
        // A static DeviceCommands call, unlike startCardDetection, which goes through this
        // controller's deviceCommands instance.
        DeviceCommands.stopOperation();
    }

    /**
     * Waits for a card: keys checkCardMode, checkCardTimeout, orderID, randomNumber, encPinKey,
     * encDataKey, encMacKey, amount. The listener hears onWaitingForCard, then onReturnCheckCardResult.
     */
    public void checkCard(Hashtable<String, Object> data) {
        deviceCommands.startTransaction(data);
    }

    /** Cancels check card; the listener hears onReturnCancelCheckCardResult. */
    public void cancelCheckCard() {
        deviceCommands.sendCancelCommand();
    }

    /** Sets checkCardTimeout, selectApplicationTimeout and autoSelectApplication for later card reads. */
    public void setCheckCardSettings(Hashtable<String, Object> settings) {
        deviceCommands.sendCheckCardSettings(settings);
    }

    /** Reads only the number of a swiped card; the listener hears onReturnMagStripeCardNumber. */
    public void getMagStripeCardNumber() {
        deviceCommands.startSwipe();
    }

    /** Reads only the card number, which may be keyed in; the listener hears onReturnEmvCardNumber. */
    public void getEmvCardNumber() {
        deviceCommands.enableKeyEntry();
    }

    /** Reads the card's TLV data; the listener hears onReturnEmvCardDataResult. */
    public void getEmvCardData() {
        deviceCommands.disableKeyEntry();
    }

    /** Reads the EMV transaction log (keys of setCheckCardSettings); answered by onReturnEmvTransactionLog. */
    public void getEmvTransactionLog(Hashtable<String, Object> data) {
        deviceCommands.checkCard(data);
    }

    /** Reads the EMV load log (keys as setCheckCardSettings); the listener hears onReturnEmvLoadLog. */
    public void getEmvLoadLog(Hashtable<String, Object> data) {
        deviceCommands.startCardSession(data);
    }

    /** Asks for the EMV report; the listener hears onReturnEmvReport. */
    public void getEmvReport() {
        deviceCommands.readStatus();
    }

    /** Asks for the EMV report list; the listener hears onReturnEmvReportList. */
    public void getEmvReportList() {
        deviceCommands.query();
    }

    /**
     * Starts an EMV transaction (emvOption, orderID, randomNumber, checkCardMode, the timeouts,
     * amount, cashbackAmount, currencyCode, transactionType, terminalTime, ...). The listener hears
     * the requests of the transaction and finally onReturnTransactionResult.
     */
    public void startEmv(Hashtable<String, Object> data) {
        deviceCommands.startEmvTransaction(data);
    }

    /**
     * Gives the amount (amount, cashbackAmount, currencyCode, transactionType, currencyCharacters);
     * false when it was refused, with the reason already reported. Over audio it waits for
     * onRequestSetAmount's moment or the next startEmv.
     */
    public boolean setAmount(Hashtable<String, Object> data) {
        // The only command that reports anything on return: the boolean comes straight from
        // DeviceCommands.setTransactionAmounts.
        return deviceCommands.setTransactionAmounts(data);
    }

    /**
     * Lets the cardholder key in the amount (currencyCode, currencyCharacters, setAmountTimeout);
     * the listener hears onReturnEnableInputAmountResult, then onReturnAmount.
     */
    public void enableInputAmount(Hashtable<String, Object> data) {
        deviceCommands.setAmountAndCurrency(data);
    }

    /** Ends the amount input; the listener hears onReturnDisableInputAmountResult. */
    public void disableInputAmount() {
        deviceCommands.querySetAmountStatus();
    }

    /** Answers onRequestSelectApplication with the index of the chosen application. */
    public void selectApplication(int index) {
        // The index is passed on as given, with no range check against the offered list here.
        deviceCommands.sendInt(index);
    }

    /** Answers onRequestOnlineProcess with the host's TLV (hex; empty when the host was not reached). */
    public void sendOnlineProcessResult(String tlv) {
        deviceCommands.sendPin(tlv);
    }

    /** Answers onRequestFinalConfirm. */
    public void sendFinalConfirmResult(boolean isConfirmed) {
        deviceCommands.sendBoolOption(isConfirmed);
    }

    /** Answers onRequestTerminalTime with the time as yyMMddHHmmss. */
    public void sendTerminalTime(String terminalTime) {
        deviceCommands.sendTaggedHex(terminalTime);
    }

    /** Starts PIN entry (pinEntryTimeout, randomNumber); the listener hears onRequestPinEntry. */
    public void startPinEntry(Hashtable<String, Object> data) {
        deviceCommands.setPinParams(data);
    }

    /** Answers onRequestPinEntry(PHONE) with the 4 to 12 digit PIN; answered by onReturnPinEntryResult. */
    public void sendPinEntryResult(String pin) {
        // The PIN string goes to DeviceCommands unchanged; its length is not checked here.
        deviceCommands.sendNumericData(pin);
    }

    /** Cancels PIN entry; the listener hears onReturnPinEntryResult(CANCEL). */
    public void cancelPinEntry() {
        deviceCommands.queryStatusR();
    }

    /** Encrypts a PIN (pin, pan, randomNumber, enc*Key); the listener hears onReturnEncryptPinResult. */
    public void encryptPin(Hashtable<String, Object> data) {
        deviceCommands.sendPinEntry(data);
    }

    /**
     * Encrypts data (data, randomNumber, encryptionMethod, encryptionKeySource,
     * encryptionPaddingMethod, macLength, encWorkingKey, kcvOfWorkingKey, keyUsage, initialVector);
     * the listener hears onReturnEncryptDataResult.
     */
    public void encryptData(Hashtable<String, Object> data) {
        deviceCommands.sendEncryptedCommand(data);
    }

    /** Lets the cardholder key in a phone number; the listener hears onReturnPhoneNumber. */
    public void inputPhoneNumber() {
        deviceCommands.queryStatusT();
    }

    /** Cancels the phone number input; the listener hears onReturnPhoneNumber(CANCEL). */
    public void cancelInputPhoneNumber() {
        deviceCommands.queryStatusZ();
    }

    /** Powers on the inserted card; the listener hears onReturnPowerOnIccResult. */
    public void powerOnIcc() {
        deviceCommands.enableFeature();
    }

    /** Powers off the inserted card; the listener hears onReturnPowerOffIccResult. */
    public void powerOffIcc() {
        deviceCommands.queryStatusB();
    }

    /** Sends an APDU (apdu, apduLength) to the powered card; the listener hears onReturnApduResult. */
    public void sendApdu(Hashtable<String, Object> data) {
        deviceCommands.sendApdu(data);
    }

    /** Reads a terminal setting by its tag (hex); the listener hears onReturnReadTerminalSettingResult. */
    public void readTerminalSetting(String tag) {
        deviceCommands.sendInput(tag);
    }

    /** Writes terminal settings given as TLV hex; the listener hears onReturnUpdateTerminalSettingResult. */
    public void updateTerminalSetting(String tlv) {
        deviceCommands.sendTlvData(tlv);
    }

    /** Asks for the CAPKs; the listener hears onReturnCAPKList. */
    public void getCapkList() {
        deviceCommands.queryInfo();
    }

    /** Asks for the CAPK at a location (hex); the listener hears onReturnCAPKDetail. */
    public void getCapkDetail(String location) {
        deviceCommands.sendRawData(location);
    }

    /** Asks where the CAPK of rid and index is kept; the listener hears onReturnCAPKLocation. */
    public void getCapkLocation(Hashtable<String, String> data) {
        deviceCommands.sendKeyIndexCommand(data);
    }

    /** Writes a CAPK; the listener hears onReturnUpdateCAPKResult. */
    public void updateCapk(CAPK capk) {
        deviceCommands.loadCapk(capk);
    }

    /**
     * Loads keys by table key: {keyID (2 chars), key (14 chars), check value (hex)}, and a "15"
     * entry may carry further hex commands. The listener hears onReturnViposBatchExchangeApduResult.
     */
    public void loadKeyTable(Hashtable<Integer, String[]> keyTable) {
        deviceCommands.loadTagTable(keyTable);
    }

    /** Exchanges one APDU (hex) with the reader; the listener hears onReturnViposExchangeApduResult. */
    public void viposExchangeApdu(String apdu) {
        deviceCommands.loadRawData(apdu);
    }

    /** Sends hex to the reader behind the fixed DD header. */
    public void sendHexPayload(String hex) {
        deviceCommands.sendHexPayload(hex);
    }

    /** Opens a secure session; the listener hears onSessionInitialized when its steps end. */
    public void initSession(boolean plainText) {
        deviceCommands.setSecureMode(plainText);
    }

    /** Starts printing (numOfReceipt, reprintTimeout); the listener hears onRequestPrintData. */
    public void startPrint(Hashtable<String, Object> data) {
        deviceCommands.setPrintParams(data);
    }

    /** Answers onRequestPrintData; the reader fetches the data in 512-byte blocks. */
    public void sendPrintData(byte[] data) {
        // The array is handed over whole; nothing here copies or splits it.
        deviceCommands.sendRawBytes(data);
    }

    /** Runs a production test; the listener hears onProductionTestCancel or onProductionTestResult. */
    public void startProductionTest(ProductionTestItem item) {
        // Both production-test overloads use static DeviceCommands calls rather than this
        // instance's deviceCommands.
        DeviceCommands.runProductionTest(item);
    }

    /** Runs a production test with a value (hex); answered by onProductionTest or onProductionTestResult. */
    public void startProductionTest(ProductionTestItem item, String value) {
        DeviceCommands.runProductionTestWithValue(item, value);
    }

    /** Starts the audio-jack session. */
    public void startAudioSession() {
        deviceCommands.startAudioSession();
    }

    /** Hands input to the audio-jack session. */
    public void sendAudioInput(String data) {
        DeviceCommands.dispatchInput(data);
    }

    /** Asks for the device info on the OTA controller's behalf: the answer goes to it, not the listener. */
    public void getDeviceInfoForOTA() {
        deviceCommands.sendCardTransactionStart();
    }

    /** Sends the OTA controller's hex data to the reader; its OTA_DATA answer goes to the OTA controller. */
    public void sendOTAData(String data) {
        deviceCommands.sendData(data);
    }

    // *************************** DEVICE COMMANDS CALLBACKS *************************** //

    boolean isDevicePresent() {
        // Reads the volatile flag written by the connect paths, the close paths and the engine's
        // plug events.
        return devicePresent;
    }

    void onDeviceNotPresent() {
        // Fires both names for the same event, the general one first.
        listener.onNoDeviceDetected();
        listener.onNoAudioDeviceDetected();
    }

    void onError(Error error, String message) {
        listener.onError(error, message);
    }

    void onBatteryLow(BatteryStatus status) {
        listener.onBatteryLow(status);
    }

    void onDeviceInfoChecked(boolean isHere) {
        listener.onDeviceHere(isHere);
    }

    void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
        listener.onReturnDeviceInfo(deviceInfo);
    }

    void onEventNotice() {
        listener.onRequestTerminalTime();
    }

    void onEventRequest() {
        listener.onRequestFinalConfirm();
    }

    /** The reader asks for the amount that was deferred until it is ready for it. */
    void onEventContinue() {
        listener.onRequestSetAmount();
    }

    void onEventPrompt() {
        listener.onRequestClearDisplay();
    }

    void onNumberNotice(int count) {
        listener.onRequestDisplayAsterix(count);
        listener.onRequestDisplayAsterisk(count);
    }

    void onRequestDisplayText(DisplayText displayText) {
        listener.onRequestDisplayText(displayText);
    }

    void onWaitingForCard(CheckCardMode mode) {
        listener.onWaitingForCard(mode);
    }

    void onReturnCancelCheckCardResult(boolean isSuccess) {
        listener.onReturnCancelCheckCardResult(isSuccess);
    }

    void onReturnCheckCardPan(CheckCardResult result, String pan) {
        listener.onReturnMagStripeCardNumber(result, pan);
    }

    void onReturnCheckCardResult(CheckCardResult result, Hashtable<String, String> data) {
        listener.onReturnCheckCardResult(result, data);
    }

    void onReturnPinEntryResult(PinEntryResult result, Hashtable<String, String> data) {
        listener.onReturnPinEntryResult(result, data);
    }

    void onRequestPinEntry(PinEntrySource source) {
        listener.onRequestPinEntry(source);
    }

    void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data) {
        listener.onReturnEncryptDataResult(isSuccess, data);
    }

    /** A refusal carries no epb, only the error text. */
    void onReturnEncryptPinResult(Hashtable<String, String> data) {
        // isSuccess is derived from the table rather than passed in: a table holding "epb" gives
        // true, and one with only other keys gives false. A null table throws NullPointerException
        // before any event.
        returnEncryptPinResult(data.containsKey("epb"), data);
    }

    /**
     * Shared by every PIN-encryption path, so both listener forms always fire, the one-argument
     * form first.
     */
    private void returnEncryptPinResult(boolean isSuccess, Hashtable<String, String> data) {
        listener.onReturnEncryptPinResult(data);
        listener.onReturnEncryptPinResult(isSuccess, data);
    }

    void onRequestSelectApplication(List<String> appList, boolean isRetry) {
        // Both overloads fire. The first gets the caller's list itself; the second needs an
        // ArrayList, so it gets a copy.
        listener.onRequestSelectApplication(appList, isRetry);
        listener.onRequestSelectApplication(new ArrayList<String>(appList));
    }

    void onReturnTransactionResult(TransactionResult result) {
        listener.onReturnTransactionResult(result);
    }

    /** A cancelled read gives the empty number. */
    void onReturnPan(String pan) {
        // An empty string marks a cancelled read: "" gives isSuccess false, and "" is still passed
        // as the number. A null pan throws NullPointerException before any event.
        returnEmvCardNumber(!pan.isEmpty(), pan);
    }

    /**
     * Fires the one-argument form first, then the form with a success flag.
     */
    private void returnEmvCardNumber(boolean isSuccess, String cardNumber) {
        listener.onReturnEmvCardNumber(cardNumber);
        listener.onReturnEmvCardNumber(isSuccess, cardNumber);
    }

    void onReturnTlvData(boolean isSuccess, String tlv) {
        listener.onReturnEmvCardDataResult(isSuccess, tlv);
    }

    void onReturnRawData(String data) {
        listener.onReturnEmvReport(data);
    }

    void onReceiveDataDF3B(String tlv) {
        listener.onRequestOnlineProcess(tlv);
    }

    void onReceiveDataDF3C(String tlv) {
        listener.onReturnBatchData(tlv);
    }

    void onReceiveDataDF3D(String tlv) {
        listener.onReturnReversalData(tlv);
    }

    void onReceiveDataDF824A(String location) {
        listener.onReturnCAPKLocation(location);
    }

    void onReturnKsn(Hashtable<String, String> ksn) {
        listener.onReturnKsn(ksn);
    }

    void onReturnPowerOnIccResult(boolean isSuccess, Hashtable<String, String> data) {
        listener.onReturnPowerOnIccResult(isSuccess, data);
    }

    void onReturnPowerOffIccResult(boolean isSuccess) {
        listener.onReturnPowerOffIccResult(isSuccess);
    }

    void onReturnApduResult(boolean isSuccess, Hashtable<String, String> data) {
        listener.onReturnApduResult(isSuccess, data);
    }

    void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String tlv) {
        listener.onReturnReadTerminalSettingResult(status, tlv);
    }

    void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status) {
        listener.onReturnUpdateTerminalSettingResult(status);
    }

    void onReturnConfirmResult(boolean isConfirmed) {
        listener.onReturnAmountConfirmResult(isConfirmed);
    }

    void onReturnAmountCancelResult(boolean isSuccess) {
        listener.onReturnDisableInputAmountResult(isSuccess);
    }

    void onReturnAmountRequestResult(boolean isSuccess) {
        listener.onReturnEnableInputAmountResult(isSuccess);
    }

    void onReturnAmount(Hashtable<String, String> data) {
        listener.onReturnAmount(data);
    }

    void onReturnPhoneNumber(PhoneEntryResult result, String phoneNumber) {
        listener.onReturnPhoneNumber(result, phoneNumber);
    }

    void onReturnCommandResponse(String response) {
        listener.onReturnViposExchangeApduResult(response);
    }

    void onReturnCommandResponses(Hashtable<Integer, String> responses) {
        listener.onReturnViposBatchExchangeApduResult(responses);
    }

    /** The key-table sequence ended with every response stored. */
    void onDone(Hashtable<Integer, String> responses) {
        listener.onReturnViposBatchExchangeApduResult(responses);
    }

    void onReturnPrintResult(PrintResult result) {
        listener.onReturnPrintResult(result);
    }

    void onPrintFinished() {
        listener.onPrintDataEnd();
    }

    void onRequestPrintData(int index, boolean isReprint) {
        listener.onRequestPrintData(index, isReprint);
    }

    void onPrinterReady() {
        listener.onWaitingReprintOrPrintNext();
    }

    void onPrinterNotReady() {
        listener.onPrintDataCancelled();
    }

    void onReturnSettingResult(boolean isSuccess, String data) {
        listener.onReturnEmvCardBalance(isSuccess, data);
    }

    void onReturnRecordList(String[] records) {
        listener.onReturnEmvTransactionLog(records);
    }

    void onReturnEntryList(String[] entries) {
        listener.onReturnEmvLoadLog(entries);
    }

    void onReturnCapkList(List<CAPK> capkList) {
        listener.onReturnCAPKList(capkList);
    }

    void onReturnCapkDetail(CAPK capk) {
        listener.onReturnCAPKDetail(capk);
    }

    void onReturnUpdateResult(boolean isSuccess) {
        listener.onReturnUpdateCAPKResult(isSuccess);
    }

    void onReturnTlvTable(Hashtable<String, String> table) {
        listener.onReturnEmvReportList(table);
    }

    void onReturnTlvString(String tlv) {
        listener.onReturnEmvReport(tlv);
    }

    void onSecureStepFinished() {
        listener.onSessionInitialized();
    }

    void onReturnStatusCheckResult(boolean isHere) {
        listener.onDeviceHere(isHere);
    }

    /** A resend was asked for with nothing that may be resent. */
    void onCommandFailed() {
        listener.onError(Error.COMM_ERROR, "");
    }

    void onReturnProductionTestData(ProductionTestItem item, String data) {
        listener.onProductionTest(item, data);
    }

    void onReturnProductionTestCheck(ProductionTestItem item, boolean isSuccess) {
        listener.onProductionTestCancel(item, isSuccess);
    }

    void onReturnProductionTestResult(ProductionTestItem item, ProductionTestResult result, String info) {
        listener.onProductionTestResult(item, result, info);
    }

    // *************************** READER ENGINE EVENTS (ControllerListener) *************************** //

    /** As on the other links, a refusal carries no epb. */
    void handlePinResult(boolean didEncrypt, String packedPin) {
        Hashtable<String, String> data = new Hashtable<String, String>();
        // Builds the same table shape the other links use. Even when didEncrypt is true but
        // packedPin is null, the result still reports success, with an empty table.
        if (didEncrypt && packedPin != null) {
            data.put("epb", packedPin);
        }
        returnEncryptPinResult(didEncrypt, data);
    }

    void handleAutoConfigError(AutoConfigError error) {
        listener.onAutoConfigError(error);
        // Converted by constant name, so INTERRUPTED becomes AudioAutoConfigError.INTERRUPTED. A
        // null error stays null instead of making valueOf throw.
        listener.onAudioAutoConfigError(error == null ? null : AudioAutoConfigError.valueOf(error.name()));
    }

    void handleProgress(double percentage) {
        // Stored as given, before the listener calls, so a listener that reads lastProgress
        // already sees the new value.
        lastProgress = percentage;
        listener.onAutoConfigProgressUpdate(percentage);
        listener.onAudioAutoConfigProgressUpdate(percentage);
    }

    void handleBatteryStatus(BatteryStatus status) {
        listener.onBatteryLow(status);
    }

    void handleBatteryLow(boolean isLow) {
        // Only true reports, and always as LOW; false produces no event, so the listener is never
        // told the battery recovered.
        if (isLow) {
            listener.onBatteryLow(BatteryStatus.LOW);
        }
    }

    void handleError(Error error, String message) {
        listener.onError(error, message);
    }

    void handleConnected() {
        // The flag changes first, then both plug events fire, the general name first;
        // handleDisconnected follows the same order.
        devicePresent = true;
        listener.onDevicePlugged();
        listener.onAudioDevicePlugged();
    }

    void handleDisconnected() {
        devicePresent = false;
        listener.onDeviceUnplugged();
        listener.onAudioDeviceUnplugged();
    }

    void handleDisplayText(DisplayText text) {
        listener.onRequestDisplayText(text);
    }

    void handleDisplayCleared() {
        listener.onRequestClearDisplay();
    }

    void handleTrack1Data(String track1) {
        listener.onReturnMagStripeCardNumber(CheckCardResult.MCR, track1);
    }

    void handlePinEntry(PinEntrySource source) {
        listener.onRequestPinEntry(source);
    }

    void handlePinEntryMode(PinEntrySource source, String posEntryMode) {
        listener.onRequestPinEntry(source);
    }

    void handleDebugData(ArrayList<String> debugData, boolean isError) {
        // The lines are joined with newlines into one debug string: ["a", "b"] gives "a\nb", and
        // an empty list gives "".
        listener.onDebug(TextUtils.join("\n", debugData));
    }

    /** The engine names the mode first and then says it waits; the listener hears both as one event. */
    void handleCheckCardMode(CheckCardMode mode) {
        // Stores the mode for handleWaitingForCard. If the engine says it is waiting before naming
        // a mode, the listener gets null, and an old mode stays until it is replaced.
        checkCardMode = mode;
    }

    void handleWaitingForCard() {
        listener.onWaitingForCard(checkCardMode);
    }

    void handleCardDetected() {
        // A tap carries no card data here, so an empty table is passed rather than null.
        listener.onReturnCheckCardResult(CheckCardResult.TAP_CARD_DETECTED, new Hashtable<String, String>());
    }

    void handleCheckCardResult(CheckCardResult result, Hashtable<String, String> cardData) {
        listener.onReturnCheckCardResult(result, cardData);
    }

    void handleText(String text) {
        listener.onReturnEmvReport(text);
    }

    void handleApduResponse(boolean isSuccess, Hashtable<String, String> data) {
        listener.onReturnApduResult(isSuccess, data);
    }

    /** As on the other links, a result without a response passes a null map. */
    void handleApduResult(boolean isSuccess, String apdu) {
        Hashtable<String, String> data = null;
        if (apdu != null) {
            data = new Hashtable<String, String>();
            data.put("apdu", apdu);
            // apduLength counts the bytes of the hex response: "AABB9000" has 8 digits and gives
            // "4", and an odd digit count rounds down.
            data.put("apduLength", String.valueOf(apdu.length() / 2));
        }
        // isSuccess passes through unchanged, so a failed result may still carry a response table.
        listener.onReturnApduResult(isSuccess, data);
    }

    void handleApduReceived(String apdu) {
        listener.onReturnViposExchangeApduResult(apdu);
    }

    void handleCommandResponse(String response) {
        listener.onReturnViposExchangeApduResult(response);
    }

    void handleIndexedData(Hashtable<Integer, String> data) {
        listener.onReturnViposBatchExchangeApduResult(data);
    }

    void handleTlvData(TlvData tlvData) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        // Hashtable refuses null keys and values, so a TlvData with a null tag or value throws
        // NullPointerException here.
        table.put(tlvData.tag, tlvData.value);
        listener.onReturnEmvReportList(table);
    }

    void handleTlvList(List<TlvData> tlvList) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        for (TlvData tlvData : tlvList) {
            // A later entry with the same tag overwrites the earlier one; an empty list still
            // reports an empty table.
            table.put(tlvData.tag, tlvData.value);
        }
        listener.onReturnEmvReportList(table);
    }

    void handleErrorMessage(String message) {
        listener.onError(Error.UNKNOWN, message);
    }

    void handleFailure(String message) {
        listener.onError(Error.COMM_ERROR, message);
    }

    void handleCommandResult(boolean isSuccess) {
        listener.onReturnAmountConfirmResult(isSuccess);
    }

    void handleResult(Hashtable<String, String> result) {
        listener.onReturnDeviceInfo(result);
    }

    void handleOperationResult(boolean isSuccess, String result) {
        listener.onReturnEmvCardDataResult(isSuccess, result);
    }

    void handleResultText(String tlv) {
        listener.onReturnBatchData(tlv);
    }

    void handleErrorText(String tlv) {
        listener.onReturnReversalData(tlv);
    }

    void handleTags(Hashtable<String, String> ksn) {
        listener.onReturnKsn(ksn);
    }

    void handleOperationData(boolean isSuccess, Hashtable<String, String> data) {
        listener.onReturnEncryptDataResult(isSuccess, data);
    }

    /** The terminal settings readTerminalSetting asked for, by tag; heard as a table and as TLV hex. */
    void handleTagsRead(Hashtable<String, String> tags) {
        StringBuilder tlv = new StringBuilder();
        // Rebuilds TLV hex from the table: each tag, then the value's byte count (hex digits
        // divided by 2) through HexUtil.toHex, then the value, so "0840" counts as 2 bytes.
        // Hashtable iteration order is unspecified, so the tags need not appear in the order they
        // were read.
        for (String tag : tags.keySet()) {
            String value = tags.get(tag);
            tlv.append(tag).append(HexUtil.toHex(value.length() / 2)).append(value);
        }
        // Copied into a Hashtable<String, Object> because this overload takes Object values; the
        // table form fires before the TLV form.
        listener.onReturnReadTerminalSettingResult(new Hashtable<String, Object>(tags));
        listener.onReturnReadTerminalSettingResult(TerminalSettingStatus.SUCCESS, tlv.toString());
    }

    /** The engine names the tags updateTerminalSetting wrote. */
    void handleTagsUpdated(Hashtable<String, String> tags) {
        // Always reports SUCCESS; the tag table itself is not passed on.
        listener.onReturnUpdateTerminalSettingResult(TerminalSettingStatus.SUCCESS);
    }

    void handleUpdateResult(boolean isSuccess) {
        listener.onReturnUpdateCAPKResult(isSuccess);
    }

    void handleIccPowerOn(boolean isSuccess, Hashtable<String, String> data) {
        listener.onReturnPowerOnIccResult(isSuccess, data);
    }

    /** The answer to reset(). */
    void handleResetResult(boolean isSuccess) {
        // Success becomes onDeviceReset. A failure has no event of its own and arrives as UNKNOWN
        // with an empty message.
        if (isSuccess) {
            listener.onDeviceReset();
        } else {
            listener.onError(Error.UNKNOWN, "");
        }
    }

    void handleTransactionResult(TransactionResult result) {
        listener.onReturnTransactionResult(result);
    }

    // *************************** WISEPAD LINK (a WisePadController under this controller) *************************** //

    /**
     * Connects over BLE through a WisePadController's link, which carries this controller's session
     * in passthrough; that controller's own events come here through a WisePadListenerBridge. The
     * listener hears onBTv4Connected once the link carries the session.
     */
    public void connectBTv4ThroughWisePad(Context context, BluetoothDevice device) {
        // Each call builds a new WisePadController and points the static field at it, so the
        // newest one serves later setAmountThroughWisePad calls.
        serverConnectivity = WisePadController.under(this, context, new WisePadListenerBridge(this));
        serverConnectivity.startBTv4(device);
    }

    /** Drops that link and closes the session; the listener hears onBTv4Disconnected. */
    public void disconnectBTv4ThroughWisePad() {
        // The WisePad link stops first. With no WisePadController, the session still closes
        // through disconnectBTv4.
        if (serverConnectivity != null) {
            serverConnectivity.stopBTv4();
        }
        // disconnectBTv4 fires events only if a BTV4 session was open, so the listener hears
        // onBTv4Disconnected at most once.
        disconnectBTv4();
    }

    /** Gives the amount through that WisePadController, which first asks for server connectivity. */
    public void setAmountThroughWisePad(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType, CurrencyCharacter[] currencyCharacters) {
        // Without an earlier connectBTv4ThroughWisePad the field is null, so the caller hears
        // COMM_LINK_UNINITIALIZED and nothing is sent.
        if (serverConnectivity == null) {
            onError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        // transactionType is mapped by name onto WisePadController's enum, with null staying null;
        // the currency characters go through EnumConverter.
        serverConnectivity.setAmount(amount, cashbackAmount, currencyCode, transactionType == null ? null : WisePadController.TransactionType.valueOf(transactionType.name()), EnumConverter.convertCurrencyCharacters(currencyCharacters));
    }

    /**
     * Opens the BLE session a WisePadController's link carries: the session writes to toReader, and
     * the reader's bytes go into the returned stream. Refused while another session is open.
     */
    public OutputStream openBTv4Session(OutputStream toReader) throws IOException {
        // Only one session may be open at a time: any mode other than NONE, including an open
        // AUDIO or SERIAL session, makes this throw IOException before anything opens.
        if (DeviceCommands.getConnectionMode() != ConnectionMode.NONE) {
            throw new IOException("a session is open");
        }
        MyPipedOutputStream fromReader = new MyPipedOutputStream();
        // The pipe joins the two sides: bytes written into the returned fromReader come out of the
        // MyPipedInputStream the session reads, while the session's own output goes to toReader.
        deviceCommands.openSession(ConnectionMode.BTV4, null, null, null, new MyPipedInputStream(fromReader), false, null, null, null, toReader);
        // devicePresent is raised here, but this method fires no connect event.
        devicePresent = true;
        return fromReader;
    }

    // *************************** WISEPAD EVENTS (WisePadListenerBridge) *************************** //

    void notifyWaitingForCard(CheckCardMode mode) {
        // Events from the WisePadController's bridge go straight to the listener, each under one
        // name unless a comment below says otherwise.
        listener.onWaitingForCard(mode);
    }

    void notifyBtv2Connected() {
        listener.onBTv2Connected();
    }

    void notifyBtv4Connected() {
        listener.onBTv4Connected();
    }

    void notifyCheckCardResult(CheckCardResult result, Hashtable<String, String> data) {
        listener.onReturnCheckCardResult(result, data);
    }

    void notifyCancelCheckCardResult(boolean isSuccess) {
        listener.onReturnCancelCheckCardResult(isSuccess);
    }

    void notifyDeviceInfo(Hashtable<String, String> deviceInfo) {
        listener.onReturnDeviceInfo(deviceInfo);
    }

    void notifyTransactionResult(TransactionResult result) {
        listener.onReturnTransactionResult(result);
    }

    void notifyBatchData(String tlv) {
        listener.onReturnBatchData(tlv);
    }

    void notifyReversalData(String tlv) {
        listener.onReturnReversalData(tlv);
    }

    void notifyAmountConfirmResult(boolean isConfirmed) {
        listener.onReturnAmountConfirmResult(isConfirmed);
    }

    void notifyPinEntryResult(PinEntryResult result, Hashtable<String, String> data) {
        listener.onReturnPinEntryResult(result, data);
    }

    void notifyPrintResult(PrintResult result) {
        listener.onReturnPrintResult(result);
    }

    void notifyAmount(Hashtable<String, String> data) {
        listener.onReturnAmount(data);
    }

    void notifyUpdateTerminalSettingResult(TerminalSettingStatus status) {
        listener.onReturnUpdateTerminalSettingResult(status);
    }

    void notifyReadTerminalSettingResult(TerminalSettingStatus status, String value) {
        listener.onReturnReadTerminalSettingResult(status, value);
    }

    void notifyEnableInputAmountResult(boolean isSuccess) {
        listener.onReturnEnableInputAmountResult(isSuccess);
    }

    void notifyDisableInputAmountResult(boolean isSuccess) {
        listener.onReturnDisableInputAmountResult(isSuccess);
    }

    void notifyPhoneNumber(PhoneEntryResult result, String phoneNumber) {
        listener.onReturnPhoneNumber(result, phoneNumber);
    }

    void notifyEmvCardBalance(boolean isSuccess, String tlv) {
        listener.onReturnEmvCardBalance(isSuccess, tlv);
    }

    void notifyEmvCardDataResult(boolean isSuccess, String tlv) {
        listener.onReturnEmvCardDataResult(isSuccess, tlv);
    }

    void notifyEmvCardNumber(String cardNumber) {
        // Always reports success, even for an empty number, unlike onReturnPan, which treats an
        // empty number as a cancelled read.
        returnEmvCardNumber(true, cardNumber);
    }

    void notifyMagStripeCardNumber(CheckCardResult result, String cardNumber) {
        listener.onReturnMagStripeCardNumber(result, cardNumber);
    }

    void notifyEncryptDataResult(boolean isSuccess, Hashtable<String, String> data) {
        listener.onReturnEncryptDataResult(isSuccess, data);
    }

    void notifySelectApplication(ArrayList<String> appList, boolean isRetry) {
        // Goes through onRequestSelectApplication so both listener overloads fire, the second with
        // a copy of the list.
        onRequestSelectApplication(appList, isRetry);
    }

    void notifySetAmount() {
        listener.onRequestSetAmount();
    }

    void notifyRequestPinEntry(PinEntrySource source) {
        listener.onRequestPinEntry(source);
    }

    void notifyOnlineProcess(String tlv) {
        listener.onRequestOnlineProcess(tlv);
    }

    void notifyTerminalTime() {
        listener.onRequestTerminalTime();
    }

    void notifyDisplayText(DisplayText text) {
        listener.onRequestDisplayText(text);
    }

    void notifyClearDisplay() {
        listener.onRequestClearDisplay();
    }

    void notifyVerifyId(String reason) {
        listener.onRequestVerifyID(reason);
    }

    void notifyFinalConfirm() {
        listener.onRequestFinalConfirm();
    }

    void notifyPrintDataCancelled() {
        listener.onPrintDataCancelled();
    }

    void notifyPrintDataEnd() {
        listener.onPrintDataEnd();
    }

    void notifyBatteryLow(BatteryStatus status) {
        listener.onBatteryLow(status);
    }

    void notifyAudioDeviceNotFound() {
        // Reuses onDeviceNotPresent, so both no-device events fire.
        onDeviceNotPresent();
    }

    void notifyError(Error error, String message) {
        listener.onError(error, message);
    }
}
