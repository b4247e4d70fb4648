/*
 * Sits between BBDeviceEventAdapter and the app's EmvSwipeController listener. connect builds the
 * BBDeviceController with an adapter pointed at this object, and each package-private method then
 * hands its already converted arguments to the current listener. Because the listener field is
 * volatile and replaceable, events after a change go to the new listener. Only two methods do more
 * than pass arguments through. onError converts the error by enum name into
 * EmvSwipeController.Error. onAutoConfigProgressUpdate records the value in the static
 * lastProgress, which the adapter reads.
 */
package com.bbpos.a;

import android.content.Context;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.emvswipe.EmvSwipeController;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The EMV swipe side of BBDeviceController's events: BBDeviceEventAdapter forwards each event here
 * in the EmvSwipeTypes and EmvSwipeConverter forms, and this hands it on to the EmvSwipeController
 * listener.
 */
public final class EmvSwipeEvents {
    /**
     * Highest auto-config progress passed on so far; BBDeviceEventAdapter keeps later reports from
     * going below it.
     */
    static double lastProgress;
    /** Whether the audio link is up; BBDeviceEventAdapter clears it when audio fails to start. */
    static boolean audioStarted;

    /** Set anew by EmvSwipeController.getInstance when it is given another listener. */
    public volatile EmvSwipeController.EmvSwipeControllerListener listener;

    /**
     * The listener is not checked here. A null listener makes every forwarded event throw
     * NullPointerException until it is replaced.
     */
    public EmvSwipeEvents(EmvSwipeController.EmvSwipeControllerListener listener) {
        this.listener = listener;
    }

    /** The controller, with a BBDeviceEventAdapter forwarding its events here as its listener. */
    public BBDeviceController connect(Context context) {
        // Each call wraps this object in a new BBDeviceEventAdapter, whose plugEventSeen flag
        // starts out false.
        return BBDeviceController.getInstance(context, new BBDeviceEventAdapter(this));
    }

    /**
     * Each one-line method below reads the volatile listener at call time and calls its method of
     * the same name with the same arguments. Exceptions the listener throws go back through the
     * adapter to its caller.
     */
    void onWaitingForCard(EmvSwipeController.CheckCardMode checkCardMode) { listener.onWaitingForCard(checkCardMode); }
    void onRequestDisplayText(EmvSwipeTypes.DisplayText displayText) { listener.onRequestDisplayText(displayText); }
    /**
     * The adapter has already cast appList to ArrayList before it arrives here.
     */
    void onRequestSelectApplication(ArrayList<String> appList) { listener.onRequestSelectApplication(appList); }
    void onReturnCancelCheckCardResult(boolean isSuccess) { listener.onReturnCancelCheckCardResult(isSuccess); }
    void onReturnCAPKDetail(Hashtable<String, String> capk) { listener.onReturnCAPKDetail(capk); }
    /**
     * The list holds one table per key, each built by EmvSwipeConverter.convert(CAPK), in the
     * controller's order.
     */
    void onReturnCAPKList(List<Hashtable<String, String>> capkList) { listener.onReturnCAPKList(capkList); }
    void onReturnEmvLoadLog(String[] loadLogs) { listener.onReturnEmvLoadLog(loadLogs); }
    void onAutoConfigError(EmvSwipeTypes.AutoConfigError autoConfigError) { listener.onAutoConfigError(autoConfigError); }
    void onBatteryLow(EmvSwipeTypes.BatteryStatus batteryStatus) { listener.onBatteryLow(batteryStatus); }
    void onReturnEmvCardBalance(boolean isSuccess, String tlv) { listener.onReturnEmvCardBalance(isSuccess, tlv); }
    void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data) { listener.onReturnEncryptDataResult(isSuccess, data); }
    /**
     * apduLength is already an int here; the adapter parsed it from the controller's string.
     */
    void onReturnApduResult(boolean isSuccess, String apdu, int apduLength) { listener.onReturnApduResult(isSuccess, apdu, apduLength); }
    void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) { listener.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLength); }
    void onReturnCheckCardResult(EmvSwipeTypes.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) { listener.onReturnCheckCardResult(checkCardResult, decodeData); }
    void onReturnTransactionResult(EmvSwipeTypes.TransactionResult transactionResult, Hashtable<String, String> data) { listener.onReturnTransactionResult(transactionResult, data); }
    /**
     * Converted by name: valueOf throws IllegalArgumentException if EmvSwipeController.Error has
     * no constant spelled like the EmvSwipeTypes one. Both enums must therefore keep the same
     * names.
     */
    void onError(EmvSwipeTypes.Error error, String errorMessage) { listener.onError(EmvSwipeController.Error.valueOf(error.name()), errorMessage); }

    void onAutoConfigProgressUpdate(double percentage) {
        // The value is stored before the listener runs, so it is recorded even if the listener
        // throws. The adapter compares the next report against it.
        lastProgress = percentage;
        listener.onAutoConfigProgressUpdate(percentage);
    }

    void onReturnUpdateCAPKResult(boolean isSuccess) { listener.onReturnUpdateCAPKResult(isSuccess); }
    void onReturnEmvCardDataResult(boolean isSuccess, String tlv) { listener.onReturnEmvCardDataResult(isSuccess, tlv); }
    void onReturnEmvTransactionLog(String[] transactionLogs) { listener.onReturnEmvTransactionLog(transactionLogs); }
    void onReturnCAPKLocation(String location) { listener.onReturnCAPKLocation(location); }
    void onReturnEncryptPinResult(Hashtable<String, String> data) { listener.onReturnEncryptPinResult(data); }
    void onReturnPowerOffIccResult(boolean isSuccess) { listener.onReturnPowerOffIccResult(isSuccess); }
    void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) { listener.onAutoConfigCompleted(isDefaultSettings, autoConfigSettings); }
    /**
     * The listener receives the same Hashtable object the controller passed to the adapter.
     */
    void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) { listener.onReturnDeviceInfo(deviceInfo); }
    void onReturnEmvReport(String tlv) { listener.onReturnEmvReport(tlv); }
    void onOnlineProcessDataDetected() { listener.onOnlineProcessDataDetected(); }
    void onReturnBatchData(String tlv) { listener.onReturnBatchData(tlv); }
    void onReturnEmvReportList(Hashtable<String, String> data) { listener.onReturnEmvReportList(data); }
    void onDeviceHere(boolean isHere) { listener.onDeviceHere(isHere); }
    void onBatchDataDetected() { listener.onBatchDataDetected(); }
    void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data) { listener.onReturnViposBatchExchangeApduResult(data); }
    void onReversalDataDetected() { listener.onReversalDataDetected(); }
    void onReturnReversalData(String tlv) { listener.onReturnReversalData(tlv); }
    void onReturnKsn(Hashtable<String, String> ksn) { listener.onReturnKsn(ksn); }
    void onReturnViposExchangeApduResult(String apdu) { listener.onReturnViposExchangeApduResult(apdu); }
    void onRequestSetAmount() { listener.onRequestSetAmount(); }
    void onReturnEmvCardNumber(String cardNumber) { listener.onReturnEmvCardNumber(cardNumber); }
    /**
     * There is no source argument, because the adapter discards it.
     */
    void onRequestPinEntry() { listener.onRequestPinEntry(); }
    void onRequestVerifyID(String tlv) { listener.onRequestVerifyID(tlv); }
    void onRequestOnlineProcess(String tlv) { listener.onRequestOnlineProcess(tlv); }
    void onRequestTerminalTime() { listener.onRequestTerminalTime(); }
    void onRequestClearDisplay() { listener.onRequestClearDisplay(); }
    void onRequestFinalConfirm() { listener.onRequestFinalConfirm(); }
    /**
     * Reached from the adapter's onNoDeviceDetected. The plug and unplug callbacks, by contrast,
     * never arrive here.
     */
    void onNoDeviceDetected() { listener.onNoDeviceDetected(); }
}
