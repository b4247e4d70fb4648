/*
 * Turns app calls into command tables for a BBDeviceController and turns that controller's
 * callbacks into listener events posted to the main thread. Each public command fills a Hashtable,
 * leaves out null arguments, maps WisePad enums through WisePadTlvUtils and hands the table to
 * deviceController; the device's answers come back through the package-private handle* methods.
 * The statics are shared by every instance: each new controller becomes activeController and
 * replaces controllerListener, and startBTv4 records in btv4Passthrough and btv4Controller where
 * the BLE link delivers its bytes. Two flows span several calls: setAmount holds the amount until
 * sendServerConnectivity answers, and batch and reversal data gathered after startEmv are merged
 * into the transaction result table.
 */
package com.bbpos.wisepad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.SerialPort;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The WisePad front end. It stands in one of two places:
 * <ul>
 * <li>over the BBDeviceController (WisePosController): that controller hears the reader through a
 * WisePadListener, whose events come back to the handle* methods; the public calls map the WisePad
 * enums with WisePadTlvUtils and go to it.</li>
 * <li>under a BBDeviceController ({@link #under}): it carries that controller's BLE session in
 * passthrough, and its own events go to a listener of that controller (a bridge). That controller's
 * listener is then the app's, so no event goes back down.</li>
 * </ul>
 * Events reach the static listener on the main thread, and only from the active controller, so a
 * WisePadListener's events never reach a bridge installed by a later {@link #under}.
 */
public class WisePadController {

    /** Read when each event runs, so a listener swapped in later hears the queued events. */
    static WisePadControllerListener controllerListener;
    /** The controller whose events the listener hears. */
    static WisePadController activeController;
    /** The BLE link hands the reader's bytes unframed to btv4Controller's session. */
    static boolean btv4Passthrough;
    /** The controller whose session the BLE link carries. */
    static BBDeviceController btv4Controller;

    /**
     * Only the BLE link uses it, handed to BtV4Connection.connect by startBTv4.
     */
    private final Context context;
    /**
     * Bound to the main looper, so every event posted through post runs on the main thread
     * whatever thread the device or scan callback used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Either the owner given to under or the controller getInstance returns for this one's
     * WisePadListener; every command goes here.
     */
    private final BBDeviceController deviceController;
    /**
     * True only for controllers made by under; it decides whether the BLE link runs in passthrough
     * and whether handleBTv4Disconnected closes the session itself.
     */
    private final boolean passthrough;
    /**
     * Devices seen in the current BLE scan, in order of first sighting; the scan callback adds to
     * it while startBTv4Scan clears it, so every access holds its lock.
     */
    private final List<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
    /**
     * Kept in a field because stopLeScan only stops the scan that was registered with the same
     * callback instance.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            found(device);
        }
    };
    /**
     * Set by startBTv2 and read by handleBluetoothConnected, which has no device of its own to
     * report.
     */
    private BluetoothDevice btv2Device;
    /**
     * Created anew by each startBTv4 and left in place after a disconnect; stopBTv4 uses it only
     * while connectionMode is BTV4.
     */
    private BtV4Connection btv4Connection;
    /**
     * BTV4 from startBTv4 until handleBTv4Disconnected sets it back to NONE.
     */
    private ConnectionMode connectionMode = ConnectionMode.NONE;
    /** An amount waiting for the answer to onRequestCheckServerConnectivity. */
    private Hashtable<String, Object> pendingAmount;
    /** The fields of the batch and reversal data of the running transaction, for its result table. */
    private final Hashtable<String, String> transactionData = new Hashtable<String, String>();

    protected WisePadController(Context context, WisePadControllerListener listener) {
        // With no owner the controller makes its own device controller and runs the BLE link
        // without passthrough.
        this(context, listener, null);
    }

    private WisePadController(Context context, WisePadControllerListener listener, BBDeviceController owner) {
        this.context = context;
        // Both statics are overwritten by every new controller, so only the last one built has its
        // events reach a listener; earlier controllers still send commands, but post drops their
        // events.
        controllerListener = listener;
        activeController = this;
        passthrough = owner != null;
        // The WisePadListener is bound to this controller, so the device's callbacks come back to
        // its handle* methods; with an owner none is made and the owner keeps its own listener.
        deviceController = owner != null ? owner : BBDeviceController.getInstance(context, new WisePadListener(this));
    }

    /**
     * A controller under {@code owner}: its BLE link carries owner's session in passthrough, its
     * commands go to owner, and its own events go to {@code listener}.
     */
    public static WisePadController under(BBDeviceController owner, Context context, WisePadControllerListener listener) {
        return new WisePadController(context, listener, owner);
    }

    // Links

    public void startSerial() {
        deviceController.startSerial();
    }

    public void stopSerial() {
        deviceController.stopSerial();
    }

    /**
     * Whether the two native libraries of the serial path load: the POS library, then the serial
     * port library. A library that is missing is NOT_FOUND; one that fails otherwise is ERROR.
     */
    public WisePosController.SerialDriverStatus getSerialDriverStatus() {
        // Checked in order, so a failing POS library is reported even when the serial library
        // would fail too; for example, a missing POS library gives POS_LIB_NOT_FOUND without the
        // serial library being looked at.
        try {
            if (!PosLibrary.libraryLoaded()) {
                return WisePosController.SerialDriverStatus.POS_LIB_NOT_FOUND;
            }
        } catch (UnsatisfiedLinkError e) {
            return WisePosController.SerialDriverStatus.POS_LIB_NOT_FOUND;
        } catch (NoClassDefFoundError e) {
            return WisePosController.SerialDriverStatus.POS_LIB_NOT_FOUND;
        } catch (Throwable e) {
            // Any other Throwable, caught after the two more specific errors, is reported as a
            // load error rather than a missing library.
            return WisePosController.SerialDriverStatus.POS_LIB_ERROR;
        }
        // Reached only once the POS library loaded; the same mapping of errors applies, and OK
        // needs both libraries.
        try {
            if (!SerialPort.libraryLoaded()) {
                return WisePosController.SerialDriverStatus.SERIAL_PORT_LIB_NOT_FOUND;
            }
        } catch (UnsatisfiedLinkError e) {
            return WisePosController.SerialDriverStatus.SERIAL_PORT_LIB_NOT_FOUND;
        } catch (NoClassDefFoundError e) {
            return WisePosController.SerialDriverStatus.SERIAL_PORT_LIB_NOT_FOUND;
        } catch (Throwable e) {
            return WisePosController.SerialDriverStatus.SERIAL_PORT_LIB_ERROR;
        }
        return WisePosController.SerialDriverStatus.OK;
    }

    /** Connects over Bluetooth classic; the listener hears onBTv2Connected with this device. */
    public void startBTv2(BluetoothDevice device) {
        // Stored before the connect call, so the connected event can report this device.
        btv2Device = device;
        deviceController.connectBTv2(device);
    }

    public void stopBTv2() {
        deviceController.disconnectBTv2();
    }

    /** Ends a classic discovery; the listener hears onBTv2ScanStopped. */
    public void stopBTv2Scan() {
        // getDefaultAdapter returns null on hardware without Bluetooth; the stopped event is
        // posted either way.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
        post(new BTv2ScanStoppedNotifier(this));
    }

    /** Scans for BLE readers; the listener hears onBTv4DeviceListRefresh as they are found. */
    public void startBTv4Scan() {
        // Clearing the list lets devices seen in an earlier scan be reported again.
        synchronized (foundDevices) {
            foundDevices.clear();
        }
        BluetoothAdapter.getDefaultAdapter().startLeScan(leScanCallback);
    }

    public void stopBTv4Scan() {
        BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
        // The stopped event is posted even if no scan was running.
        post(new BTv4ScanStoppedNotifier(this));
    }

    private void found(BluetoothDevice device) {
        final List<BluetoothDevice> devices;
        synchronized (foundDevices) {
            // BluetoothDevice equality goes by hardware address, so repeated advertisements of one
            // device stop here: sightings A, B, A give two refreshes, [A] and then [A, B].
            if (foundDevices.contains(device)) {
                return;
            }
            foundDevices.add(device);
            // The copy is taken inside the lock and handed to the listener, so later sightings or
            // a new scan do not change a list the listener already holds.
            devices = new ArrayList<BluetoothDevice>(foundDevices);
        }
        post(new Runnable() { public void run() { controllerListener.onBTv4DeviceListRefresh(devices); } });
    }

    /**
     * Connects over BLE through this controller's own link; the listener hears onBTv4Connected
     * when the link carries the session. Ignored while a BLE link is in use.
     */
    public void startBTv4(BluetoothDevice device) {
        // A second call while a BLE link is up or coming up returns without touching the link or
        // the statics.
        if (connectionMode == ConnectionMode.BTV4) {
            return;
        }
        // The statics are set before the link exists, so the link knows where to deliver the
        // session's bytes as soon as it connects; a later startBTv4 on another controller
        // overwrites them.
        btv4Passthrough = passthrough;
        btv4Controller = deviceController;
        // Marked BTV4 before connect, so a repeated startBTv4 during the connect is already
        // ignored.
        setConnectionMode(ConnectionMode.BTV4);
        btv4Connection = new BtV4Connection(this);
        btv4Connection.connect(context, device);
    }

    public void stopBTv4() {
        // btv4Connection is only set by startBTv4, so the mode check also keeps a stop before any
        // BLE connect from reaching it.
        if (connectionMode == ConnectionMode.BTV4) {
            btv4Connection.disconnect();
        }
    }

    void setConnectionMode(ConnectionMode mode) {
        connectionMode = mode;
    }

    // Commands

    public void getDeviceInfo() {
        deviceController.getDeviceInfo();
    }

    public void checkCard(CheckCardMode checkCardMode) {
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        // putIfSet leaves the key out of the table when the mapped mode is null.
        putIfSet(data, "checkCardMode", WisePadTlvUtils.toSdkCheckCardMode(checkCardMode));
        deviceController.checkCard(data);
    }

    /** The reader encodes the transaction type only together with an amount. */
    public void startEmv(String amount, String currencyCode, TransactionType transactionType) {
        // Cleared at the start of each transaction, so the result table holds only batch and
        // reversal fields from this one.
        transactionData.clear();
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        // The option is always START; only the other three keys are optional.
        data.put("emvOption", BBDeviceController.EmvOption.START);
        putIfSet(data, "amount", amount);
        putIfSet(data, "currencyCode", currencyCode);
        putIfSet(data, "transactionType", WisePadTlvUtils.toSdkTransactionType(transactionType));
        deviceController.startEmv(data);
    }

    /**
     * The amount goes to the reader once the app has answered onRequestCheckServerConnectivity
     * through {@link #sendServerConnectivity}.
     */
    public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType, CurrencyCharacter[] currencyCharacters) {
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        putIfSet(data, "amount", amount);
        putIfSet(data, "cashbackAmount", cashbackAmount);
        putIfSet(data, "currencyCode", currencyCode);
        putIfSet(data, "transactionType", WisePadTlvUtils.toSdkTransactionType(transactionType));
        putIfSet(data, "currencyCharacters", WisePadTlvUtils.toSdkCurrencyCharacters(currencyCharacters));
        // The lock pairs with the one in sendServerConnectivity; a second setAmount before the
        // answer replaces the first amount, so only the latest is sent.
        synchronized (this) {
            pendingAmount = data;
        }
        // The question is posted after the amount is stored, so the answer always finds it; if
        // this controller is not active the question is dropped and the amount waits.
        post(new Runnable() { public void run() { controllerListener.onRequestCheckServerConnectivity(); } });
    }

    /** Without a server the pending amount is dropped and the app hears TRANSACTION_FAIL. */
    public void sendServerConnectivity(boolean isConnected) {
        Hashtable<String, Object> data;
        // Taking and clearing under one lock means each stored amount is used by at most one
        // answer; a repeated answer, or one with nothing stored, returns at the null check.
        synchronized (this) {
            data = pendingAmount;
            pendingAmount = null;
        }
        if (data == null) {
            return;
        }
        if (isConnected) {
            deviceController.setAmount(data);
        } else {
            // The failure reaches the listener as onError on the main thread, the same way a
            // device error does.
            handleError(Error.TRANSACTION_FAIL, "Server not reachable");
        }
    }

    public void startPrint(int numOfReceipt, int reprintTimeout) {
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        // Both ints are boxed to Integer, as the table holds objects.
        data.put("numOfReceipt", numOfReceipt);
        data.put("reprintTimeout", reprintTimeout);
        deviceController.startPrint(data);
    }

    /** Answers onRequestPrintData. */
    public void sendPrintData(byte[] data) {
        deviceController.sendPrintData(data);
    }

    /** Answers onRequestSelectApplication with the index of the chosen application. */
    public void selectApplication(int index) {
        deviceController.selectApplication(index);
    }

    /** Answers onRequestOnlineProcess with the host's TLV. */
    public void sendOnlineProcessResult(String tlv) {
        deviceController.sendOnlineProcessResult(tlv);
    }

    /** Answers onRequestFinalConfirm. */
    public void sendFinalConfirmResult(boolean isConfirmed) {
        deviceController.sendFinalConfirmResult(isConfirmed);
    }

    /** Answers onRequestTerminalTime with the time as yyMMddHHmmss. */
    public void sendTerminalTime(String terminalTime) {
        deviceController.sendTerminalTime(terminalTime);
    }

    /** Answers onRequestPinEntry(PHONE) with the PIN. */
    public void sendPinEntryResult(String pin) {
        deviceController.sendPinEntryResult(pin);
    }

    public void cancelPinEntry() {
        deviceController.cancelPinEntry();
    }

    /** Printer data for a barcode given as a '0'/'1' bar pattern, scaled to the 384-dot line. */
    public static byte[] getBarcodePrintData(String pattern, int barcodeSize) {
        // Static, so print data can be built with no controller or connection.
        return WisePadTlvUtils.buildBinaryPacket(pattern, barcodeSize);
    }

    private static void putIfSet(Hashtable<String, Object> data, String key, Object value) {
        // Hashtable throws NullPointerException on a null value, so optional arguments are left
        // out instead of stored.
        if (value != null) {
            data.put(key, value);
        }
    }

    // Events

    private void post(Runnable event) {
        // Events of any controller other than the active one are dropped, not queued; the listener
        // itself is read when the Runnable runs, not when it is posted.
        if (activeController == this) {
            handler.post(event);
        }
    }

    private void postPos(final Runnable event) {
        post(new Runnable() {
            public void run() {
                // The type test is made when the event runs, so these serial and display events
                // reach only a WisePosControllerListener set at that moment, and the casts in the
                // handlers below cannot fail.
                if (controllerListener instanceof WisePosController.WisePosControllerListener) {
                    event.run();
                }
            }
        });
    }

    /** Debug text is already logged by DebugLogger; the listener has no debug event to pass it to. */
    static void handleDebug() {
    }

    void reportError(Error error, String message) {
        // Same path as handleError: posted, and dropped unless this controller is active.
        handleError(error, message);
    }

    void handleError(final Error error, final String message) {
        post(new Runnable() { public void run() { controllerListener.onError(error, message); } });
    }

    void handleBluetoothConnected(ConnectedBluetoothMode mode) {
        // The device is read now, so a startBTv2 made before the event runs does not change which
        // device is reported.
        final BluetoothDevice device = btv2Device;
        post(new Runnable() { public void run() { controllerListener.onBTv2Connected(device); } });
    }

    void handleBTv2Disconnected() {
        post(new Runnable() { public void run() { controllerListener.onBTv2Disconnected(); } });
    }

    void handleBTv4Connected() {
        post(new Runnable() { public void run() { controllerListener.onBTv4Connected(); } });
    }

    /**
     * The BLE link is down. Without passthrough the session it carried is closed here; in
     * passthrough the link has told btv4Controller itself.
     */
    void handleBTv4Disconnected() {
        // Reset before anything else, so a startBTv4 made after this point is not ignored.
        setConnectionMode(ConnectionMode.NONE);
        if (!passthrough) {
            deviceController.disconnectBTv4();
        }
        post(new Runnable() { public void run() { controllerListener.onBTv4Disconnected(); } });
    }

    void handleSerialConnected() {
        // A serial event, delivered only to a WisePosControllerListener through postPos.
        postPos(new Runnable() { public void run() { ((WisePosController.WisePosControllerListener) controllerListener).onSerialConnected(); } });
    }

    void handleSerialDisconnected() {
        postPos(new Runnable() { public void run() { ((WisePosController.WisePosControllerListener) controllerListener).onSerialDisconnected(); } });
    }

    void handleRequestDisplayAsterix(final int count) {
        // The count is passed on unchanged to onRequestDisplayAsterisk.
        postPos(new Runnable() { public void run() { ((WisePosController.WisePosControllerListener) controllerListener).onRequestDisplayAsterisk(count); } });
    }

    void handleWaitingForCard(final CheckCardMode mode) {
        post(new Runnable() { public void run() { controllerListener.onWaitingForCard(mode); } });
    }

    void handleWaitingReprintOrPrintNext() {
        post(new Runnable() { public void run() { controllerListener.onWaitingReprintOrPrintNext(); } });
    }

    void handleRequestClearDisplay() {
        post(new Runnable() { public void run() { controllerListener.onRequestClearDisplay(); } });
    }

    void handleRequestDisplayText(final DisplayText text) {
        post(new Runnable() { public void run() { controllerListener.onRequestDisplayText(text); } });
    }

    void handleRequestPinEntry(final PinEntrySource source) {
        post(new Runnable() { public void run() { controllerListener.onRequestPinEntry(source); } });
    }

    void handleRequestFinalConfirm() {
        post(new Runnable() { public void run() { controllerListener.onRequestFinalConfirm(); } });
    }

    void handleRequestOnlineProcess(final String tlv) {
        post(new Runnable() { public void run() { controllerListener.onRequestOnlineProcess(tlv); } });
    }

    void handleRequestPrintData(final int index, final boolean isReprint) {
        post(new Runnable() { public void run() { controllerListener.onRequestPrintData(index, isReprint); } });
    }

    void handleRequestSelectApplication(final ArrayList<String> appList) {
        post(new Runnable() { public void run() { controllerListener.onRequestSelectApplication(appList); } });
    }

    void handleRequestSetAmount() {
        post(new Runnable() { public void run() { controllerListener.onRequestSetAmount(); } });
    }

    void handleRequestTerminalTime() {
        post(new Runnable() { public void run() { controllerListener.onRequestTerminalTime(); } });
    }

    void handleRequestVerifyID(final String reason) {
        post(new Runnable() { public void run() { controllerListener.onRequestVerifyID(reason); } });
    }

    void handleReturnAmount(final Hashtable<String, String> data) {
        post(new Runnable() { public void run() { controllerListener.onReturnAmount(data); } });
    }

    void handleReturnAmountConfirmResult(final boolean isConfirmed) {
        post(new Runnable() { public void run() { controllerListener.onReturnAmountConfirmResult(isConfirmed); } });
    }

    void handleReturnBatchData(final String tlv) {
        // Parsed on the calling thread before the event is posted, so the fields are stored even
        // when this controller is not active; a key already stored takes the newer value.
        transactionData.putAll(WisePadTlvUtils.parseTlvToTable(tlv));
        post(new Runnable() { public void run() { controllerListener.onReturnBatchData(tlv); } });
    }

    void handleReturnReversalData(final String tlv) {
        // Reversal fields go into the same table, so a key present in both batch and reversal data
        // keeps whichever arrived last.
        transactionData.putAll(WisePadTlvUtils.parseTlvToTable(tlv));
        post(new Runnable() { public void run() { controllerListener.onReturnReversalData(tlv); } });
    }

    /** The table gets the fields of the batch and reversal data seen since startEmv. */
    void handleReturnTransactionResult(final TransactionResult result, final Hashtable<String, String> data) {
        // The device's own table is changed in place and the stored fields win on a shared key: a
        // key K with device value 1 and batch value 2 ends as 2.
        data.putAll(transactionData);
        // Cleared after the merge, so a result that ends one transaction never carries fields into
        // the next, even if startEmv is not called again.
        transactionData.clear();
        post(new Runnable() { public void run() { controllerListener.onReturnTransactionResult(result, data); } });
    }

    void handleReturnCancelCheckCardResult(final boolean isSuccess) {
        post(new Runnable() { public void run() { controllerListener.onReturnCancelCheckCardResult(isSuccess); } });
    }

    void handleReturnCheckCardResult(final CheckCardResult result, final Hashtable<String, String> data) {
        post(new Runnable() { public void run() { controllerListener.onReturnCheckCardResult(result, data); } });
    }

    void handleReturnDeviceInfo(final Hashtable<String, String> data) {
        post(new Runnable() { public void run() { controllerListener.onReturnDeviceInfo(data); } });
    }

    void handleReturnDisableInputAmountResult(final boolean isSuccess) {
        post(new Runnable() { public void run() { controllerListener.onReturnDisableInputAmountResult(isSuccess); } });
    }

    void handleReturnEnableInputAmountResult(final boolean isSuccess) {
        post(new Runnable() { public void run() { controllerListener.onReturnEnableInputAmountResult(isSuccess); } });
    }

    void handleReturnEmvCardBalance(final boolean isSuccess, final String tlv) {
        post(new Runnable() { public void run() { controllerListener.onReturnEmvCardBalance(isSuccess, tlv); } });
    }

    void handleReturnEmvCardDataResult(final boolean isSuccess, final String tlv) {
        post(new Runnable() { public void run() { controllerListener.onReturnEmvCardDataResult(isSuccess, tlv); } });
    }

    void handleReturnEmvCardNumber(final String cardNumber) {
        post(new Runnable() { public void run() { controllerListener.onReturnEmvCardNumber(cardNumber); } });
    }

    void handleReturnEmvLoadLog(final String[] logs) {
        post(new Runnable() { public void run() { controllerListener.onReturnEmvLoadLog(logs); } });
    }

    void handleReturnEmvTransactionLog(final String[] logs) {
        post(new Runnable() { public void run() { controllerListener.onReturnEmvTransactionLog(logs); } });
    }

    void handleReturnEncryptDataResult(final boolean isSuccess, final Hashtable<String, String> data) {
        post(new Runnable() { public void run() { controllerListener.onReturnEncryptDataResult(isSuccess, data); } });
    }

    void handleReturnMagStripeCardNumber(final CheckCardResult result, final String cardNumber) {
        post(new Runnable() { public void run() { controllerListener.onReturnMagStripeCardNumber(result, cardNumber); } });
    }

    void handleReturnPhoneNumber(final PhoneEntryResult result, final String phoneNumber) {
        post(new Runnable() { public void run() { controllerListener.onReturnPhoneNumber(result, phoneNumber); } });
    }

    void handleReturnPinEntryResult(final PinEntryResult result, final Hashtable<String, String> data) {
        post(new Runnable() { public void run() { controllerListener.onReturnPinEntryResult(result, data); } });
    }

    void handleReturnPrintResult(final PrintResult result) {
        post(new Runnable() { public void run() { controllerListener.onReturnPrintResult(result); } });
    }

    void handleReturnViposBatchExchangeApduResult(final Hashtable<Integer, String> data) {
        post(new Runnable() { public void run() { controllerListener.onReturnViposBatchExchangeApduResult(data); } });
    }

    void handleReturnViposExchangeApduResult(final String apdu) {
        post(new Runnable() { public void run() { controllerListener.onReturnViposExchangeApduResult(apdu); } });
    }

    void handlePrintDataCancelled() {
        post(new Runnable() { public void run() { controllerListener.onPrintDataCancelled(); } });
    }

    void handlePrintDataEnd() {
        post(new Runnable() { public void run() { controllerListener.onPrintDataEnd(); } });
    }

    void handleBatteryLow(final BatteryStatus status) {
        post(new Runnable() { public void run() { controllerListener.onBatteryLow(status); } });
    }

    // Types

    public enum ConnectionMode {
        /**
         * startBTv4 and stopBTv4 test only for BTV4; any other value means no BLE link.
         */
        NONE, BTV4
    }

    public enum BatteryStatus {
        LOW, CRITICALLY_LOW
    }

    public enum CheckCardMode {
        /**
         * Sent to the device through WisePadTlvUtils.toSdkCheckCardMode and passed back in
         * onWaitingForCard.
         */
        SWIPE_OR_INSERT, SWIPE, INSERT, TAP
    }

    public enum CheckCardResult {
        NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, USE_ICC_CARD, TAP_CARD_DETECTED
    }

    public enum DisplayText {
        AMOUNT_OK_OR_NOT, APPROVED, CALL_YOUR_BANK, CANCEL_OR_ENTER, CARD_ERROR, DECLINED, ENTER_PIN, INCORRECT_PIN, INSERT_CARD, NOT_ACCEPTED, PIN_OK, PLEASE_WAIT, PROCESSING_ERROR, REMOVE_CARD, USE_CHIP_READER, USE_MAG_STRIPE, TRY_AGAIN, REFER_TO_YOUR_PAYMENT_DEVICE, TRANSACTION_TERMINATED, TRY_ANOTHER_INTERFACE, ONLINE_REQUIRED, PROCESSING, WELCOME, PRESENT_ONLY_ONE_CARD, CAPK_LOADING_FAILED, LAST_PIN_TRY, SELECT_ACCOUNT, ENTER_AMOUNT, INSERT_OR_TAP_CARD, APPROVED_PLEASE_SIGN, TAP_CARD_AGAIN, AUTHORISING, INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD, INSERT_OR_SWIPE_CARD, MULTIPLE_CARDS_DETECTED
    }

    public enum Error {
        /**
         * TRANSACTION_FAIL is also raised by sendServerConnectivity(false), with its own message.
         */
        UNKNOWN, CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT, INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR, FAIL_TO_START_BTV2, FAIL_TO_START_BTV4, FAIL_TO_START_AUDIO, INVALID_FUNCTION_IN_CURRENT_MODE, UNINITIALIZED, TRANSACTION_FAIL, ILLEGAL_FUNCTION, BTV4_NOT_SUPPORTED, FAIL_TO_START_SERIAL
    }

    public enum PhoneEntryResult {
        ENTERED, CANCEL, TIMEOUT, WRONG_LENGTH, BYPASS
    }

    public enum PinEntryResult {
        ENTERED, BYPASS, CANCEL, TIMEOUT, KEY_ERROR, BYPASS_ATP, WRONG_PIN_LENGTH, INCORRECT_PIN
    }

    public enum PinEntrySource {
        PHONE, KEYPAD
    }

    public enum PrintResult {
        SUCCESS, NO_PAPER, WRONG_CMD, OVERHEAT, PRINTER_ERROR
    }

    public enum StartEmvResult {
    }

    public enum TerminalSettingStatus {
        SUCCESS, TAG_NOT_FOUND, LENGTH_INCORRECT, TLV_INCORRECT, TAG_INCORRECT, BOOTLOADER_NOT_SUPPORT
    }

    public enum TransactionResult {
        APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR, CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA, CARD_BLOCKED, INVALID_ICC_DATA, APPLICATION_BLOCKED, CONDITION_NOT_SATISFIED, ICC_CARD_REMOVED, NO_EMV_APPS
    }

    public enum TransactionType {
        /**
         * Mapped by WisePadTlvUtils.toSdkTransactionType in both startEmv and setAmount; a null
         * result leaves the key out.
         */
        GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND
    }

    public enum CurrencyCharacter {
        /**
         * setAmount maps an array of these with toSdkCurrencyCharacters.
         */
        A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, RUPEE, YEN, POUND, EURO, WON, DIRHAM, RIYAL, RIYAL_2, DOLLAR, SPACE, SLASH_AND_DOT, DOT, YUAN
    }

    /**
     * Every method is called on the main thread from a Runnable posted by the active controller; a
     * listener that is also a WisePosControllerListener gets the serial and asterisk events as
     * well.
     */
    public interface WisePadControllerListener {
        void onWaitingForCard(CheckCardMode checkCardMode);
        void onWaitingReprintOrPrintNext();
        @Deprecated
        void onBTv2Detected();
        void onBTv2DeviceListRefresh(List<BluetoothDevice> foundDevices);
        void onBTv2Connected(BluetoothDevice bluetoothDevice);
        @Deprecated
        void onBTv2DeviceNotFound();
        void onBTv2Disconnected();
        void onBTv2ScanStopped();
        void onBTv2ScanTimeout();
        /**
         * Gets a fresh copy for each new device, holding every device found since startBTv4Scan.
         */
        void onBTv4DeviceListRefresh(List<BluetoothDevice> foundDevices);
        void onBTv4Connected();
        void onBTv4Disconnected();
        void onBTv4ScanStopped();
        void onBTv4ScanTimeout();
        void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);
        void onReturnCancelCheckCardResult(boolean isSuccess);
        void onReturnStartEmvResult(StartEmvResult result, String ksn);
        void onReturnDeviceInfo(Hashtable<String, String> deviceInfoTable);
        void onReturnEmvTransactionLog(String[] transactionLogs);
        void onReturnEmvLoadLog(String[] loadLogs);
        @Deprecated
        void onReturnTransactionResult(TransactionResult transResult);
        void onReturnTransactionResult(TransactionResult transResult, Hashtable<String, String> data);
        void onReturnBatchData(String tlv);
        @Deprecated
        void onReturnTransactionLog(String tlv);
        void onReturnReversalData(String tlv);
        void onReturnAmountConfirmResult(boolean isConfirmed);
        void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> data);
        void onReturnPrintResult(PrintResult printResult);
        void onReturnAmount(Hashtable<String, String> data);
        void onReturnUpdateTerminalSettingResult(TerminalSettingStatus terminalSettingStatus);
        void onReturnReadTerminalSettingResult(TerminalSettingStatus terminalSettingStatus, String value);
        void onReturnEnableInputAmountResult(boolean isSuccess);
        void onReturnDisableInputAmountResult(boolean isSuccess);
        void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNumber);
        void onReturnEmvCardBalance(boolean isSuccess, String encTags);
        void onReturnEmvCardDataResult(boolean isSuccess, String encTags);
        void onReturnEmvCardNumber(String cardNumber);
        void onReturnMagStripeCardNumber(CheckCardResult checkCardResult, String maskedPAN);
        void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> encryptedData);
        void onReturnInjectSessionKeyResult(boolean isSuccess);
        void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> maskedEncAPDUResp);
        void onReturnViposExchangeApduResult(String maskedEncAPDUResp);
        void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);
        void onReturnPowerOffIccResult(boolean isSuccess);
        void onReturnApduResult(boolean isSuccess, String apduResponse, int apduResponseLength);
        void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apduResponse);
        /**
         * The app answers with selectApplication, giving an index into appList.
         */
        void onRequestSelectApplication(ArrayList<String> appList);
        void onRequestSetAmount();
        void onRequestPinEntry(PinEntrySource pinEntrySource);
        /**
         * Until the app calls sendServerConnectivity, the amount from setAmount is held and not
         * sent.
         */
        void onRequestCheckServerConnectivity();
        void onRequestOnlineProcess(String tlv);
        void onRequestTerminalTime();
        @Deprecated
        void onRequestReferProcess(String referData);
        void onRequestDisplayText(DisplayText displayText);
        void onRequestClearDisplay();
        @Deprecated
        void onRequestAdviceProcess(String emvTags);
        void onRequestVerifyID(String reason);
        void onRequestFinalConfirm();
        @Deprecated
        void onRequestInsertCard();
        /**
         * Answered with sendPrintData.
         */
        void onRequestPrintData(int index, boolean isReprint);
        void onPrintDataCancelled();
        void onPrintDataEnd();
        void onBatteryLow(BatteryStatus batteryStatus);
        void onAudioDeviceNotFound();
        void onDevicePlugged();
        void onDeviceUnplugged();
        void onError(Error errorState, String errorMessage);
    }
}
