package com.bbpos.a;

import android.content.Context;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.emvswipe.EmvSwipeController;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The EMV swipe side of BBDeviceController's events: q forwards each event here in the l and u
 * forms, and j hands it on to the EmvSwipeController listener.
 */
public final class j {
    /** Highest auto-config progress passed on so far; q keeps later reports from going below it. */
    static double i;
    /** Whether the audio link is up; q clears it when audio fails to start. */
    static boolean f_2;

    /** Set anew by EmvSwipeController.getInstance when it is given another listener. */
    public volatile EmvSwipeController.EmvSwipeControllerListener listener;

    public j(EmvSwipeController.EmvSwipeControllerListener listener) {
        this.listener = listener;
    }

    /** The controller, with a q forwarding its events here as its listener. */
    public BBDeviceController connect(Context context) {
        return BBDeviceController.getInstance(context, new q(this));
    }

    void a(EmvSwipeController.CheckCardMode checkCardMode) { listener.onWaitingForCard(checkCardMode); }
    void a(l.e displayText) { listener.onRequestDisplayText(displayText); }
    void a(ArrayList<String> appList) { listener.onRequestSelectApplication(appList); }
    void a(boolean isSuccess) { listener.onReturnCancelCheckCardResult(isSuccess); }
    void a(Hashtable<String, String> capk) { listener.onReturnCAPKDetail(capk); }
    void a(List<Hashtable<String, String>> capkList) { listener.onReturnCAPKList(capkList); }
    void a(String[] loadLogs) { listener.onReturnEmvLoadLog(loadLogs); }
    void a(l.a autoConfigError) { listener.onAutoConfigError(autoConfigError); }
    void a(l.b batteryStatus) { listener.onBatteryLow(batteryStatus); }
    void a(boolean isSuccess, String tlv) { listener.onReturnEmvCardBalance(isSuccess, tlv); }
    void a(boolean isSuccess, Hashtable<String, String> data) { listener.onReturnEncryptDataResult(isSuccess, data); }
    void a(boolean isSuccess, String apdu, int apduLength) { listener.onReturnApduResult(isSuccess, apdu, apduLength); }
    void a(boolean isSuccess, String ksn, String atr, int atrLength) { listener.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLength); }
    void a(l.d checkCardResult, Hashtable<String, String> decodeData) { listener.onReturnCheckCardResult(checkCardResult, decodeData); }
    void a(l.q transactionResult, Hashtable<String, String> data) { listener.onReturnTransactionResult(transactionResult, data); }
    void a(l.l_2 error, String errorMessage) { listener.onError(EmvSwipeController.Error.valueOf(error.name()), errorMessage); }

    void a(double percentage) {
        i = percentage;
        listener.onAutoConfigProgressUpdate(percentage);
    }

    void b(boolean isSuccess) { listener.onReturnUpdateCAPKResult(isSuccess); }
    void b(boolean isSuccess, String tlv) { listener.onReturnEmvCardDataResult(isSuccess, tlv); }
    void b(String[] transactionLogs) { listener.onReturnEmvTransactionLog(transactionLogs); }
    void c(String location) { listener.onReturnCAPKLocation(location); }
    void c(Hashtable<String, String> data) { listener.onReturnEncryptPinResult(data); }
    void c(boolean isSuccess) { listener.onReturnPowerOffIccResult(isSuccess); }
    void c(boolean isDefaultSettings, String autoConfigSettings) { listener.onAutoConfigCompleted(isDefaultSettings, autoConfigSettings); }
    void d(Hashtable<String, String> deviceInfo) { listener.onReturnDeviceInfo(deviceInfo); }
    void d(String tlv) { listener.onReturnEmvReport(tlv); }
    void e() { listener.onOnlineProcessDataDetected(); }
    void e(String tlv) { listener.onReturnBatchData(tlv); }
    void e(Hashtable<String, String> data) { listener.onReturnEmvReportList(data); }
    void e(boolean isHere) { listener.onDeviceHere(isHere); }
    void f() { listener.onBatchDataDetected(); }
    void f(Hashtable<Integer, String> data) { listener.onReturnViposBatchExchangeApduResult(data); }
    void g() { listener.onReversalDataDetected(); }
    void g(String tlv) { listener.onReturnReversalData(tlv); }
    void g(Hashtable<String, String> ksn) { listener.onReturnKsn(ksn); }
    void h(String apdu) { listener.onReturnViposExchangeApduResult(apdu); }
    void i() { listener.onRequestSetAmount(); }
    void i(String cardNumber) { listener.onReturnEmvCardNumber(cardNumber); }
    void j() { listener.onRequestPinEntry(); }
    void j(String tlv) { listener.onRequestVerifyID(tlv); }
    void k(String tlv) { listener.onRequestOnlineProcess(tlv); }
    void l() { listener.onRequestTerminalTime(); }
    void m() { listener.onRequestClearDisplay(); }
    void n() { listener.onRequestFinalConfirm(); }
    void o() { listener.onNoDeviceDetected(); }
}
