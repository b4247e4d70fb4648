/*
 * Receives every callback from the BBPOS device controller and passes a chosen subset on to one of
 * two callback interfaces. Connection, Bluetooth scan and device-presence events go to the reader
 * callbacks; transaction-flow events such as waiting for a card, amount requests, online
 * processing and results go to the master callbacks. Device info and errors are routed by
 * callingDelegate. Both callback targets are static fields filled by getInstance, so it must have
 * been called with non-null interfaces before the controller raises any event that is forwarded.
 * Events with empty bodies are accepted and dropped.
 */
package com.vellevio.paycardapilibrary;

import android.bluetooth.BluetoothDevice;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Declares every method of the controller's listener interface, even unused ones, because the
 * class implements that interface directly and so must supply a body for each method.
 */
public class PayCardListener implements BBDeviceController.BBDeviceControllerListener {

    /**
     * Created when the class loads, so getInstance hands every caller this same object; the null
     * check there only builds a new one if this field is null.
     */
    private static PayCardListener INSTANCE = new PayCardListener();
    /**
     * Static and shared by all callers, so the most recent non-null interface passed to
     * getInstance receives every reader-side event.
     */
    static PayCardCallbacksToReader pcReaderCB;
    static PayCardCallbacksToMaster pcMasterCB;
    /**
     * Public so other code can set which side gets device info and errors; while it is null or any
     * value other than callingDelegate_Master, those events go to the reader callbacks.
     */
    public PayCardSharedAttr.PayCardDelegate callingDelegate;

    /**
     * Private so instances come only through getInstance.
     */
    private PayCardListener() {}

    /**
     * A null argument leaves the earlier registration in place: getInstance(reader, null) after
     * getInstance(readerA, masterB) replaces the reader but keeps masterB as the master target.
     */
    public static PayCardListener getInstance(PayCardCallbacksToReader readerCBInterface, PayCardCallbacksToMaster masterCBInterface) {
        if (INSTANCE == null)
            INSTANCE = new PayCardListener();

        if (readerCBInterface != null)
            pcReaderCB = readerCBInterface;
        if (masterCBInterface != null)
            pcMasterCB = masterCBInterface;

        return INSTANCE;
    }

    public void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
        pcMasterCB.doWaitingForCard(checkCardMode);
    }

    /**
     * Pairing requests are accepted and ignored, so no callback hears of them.
     */
    public void onBTRequestPairing() {

    }

    /**
     * Forwarded unchanged; the master callbacks interpret the transaction result.
     */
    public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {
        pcMasterCB.doReturnTransactionResult(transactionResult);
    }

    public void onRequestSetAmount() {
        pcMasterCB.doRequestSetAmount();
    }

    public void onAudioDevicePlugged() {
        pcReaderCB.doAudioDevicePlugged();
    }

    public void onBTConnected(BluetoothDevice bluetoothDevice) {
        pcReaderCB.doBTConnected(bluetoothDevice);
    }

    public void onBTDisconnected() {
        pcReaderCB.doBTDisconnected();
    }

    public void onAudioDeviceUnplugged() {
        pcReaderCB.doAudioDeviceUnplugged();
    }

    /**
     * The same event can serve either side. With callingDelegate set to callingDelegate_Master the
     * data reaches pcMasterCB; with it left null it reaches pcReaderCB.
     */
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
        if (callingDelegate == PayCardSharedAttr.PayCardDelegate.callingDelegate_Master)
            pcMasterCB.doReturnDeviceInfo(deviceInfoData);
        else
            pcReaderCB.doReturnDeviceInfo(deviceInfoData);

    }

    public void onRequestDisplayText(BBDeviceController.DisplayText displayText) {
        pcMasterCB.doRequestDisplayText(displayText);
    }
    /**
     * Reversal data is dropped here and never reaches either callback.
     */
    public void onReturnReversalData(String tlv) {}

    /**
     * The device list from a Bluetooth scan goes only to the reader side, which owns device
     * discovery and connection.
     */
    public void onBTReturnScanResults(List<BluetoothDevice> foundDevices)
    {
        pcReaderCB.doBTReturnScanResults(foundDevices);
    }
    public void onBTScanTimeout()
    {
        pcReaderCB.doBTScanTimeout();
    }

    /**
     * Only the scan timeout is forwarded; a scan that is stopped produces no callback.
     */
    public void onBTScanStopped() {}
    public void onReturnBatchData(String tlv)
    {
        pcMasterCB.doReturnBatchData(tlv);
    }
    /**
     * The amount confirmation, PIN entry, reprint and terminal time events up to
     * onRequestOnlineProcess are ignored, except batch data and the online processing request.
     */
    public void onReturnAmountConfirmResult(boolean isSuccess) {}
    public void onReturnPinEntryResult(BBDeviceController.PinEntryResult pinEntryResult, Hashtable<String, String> decodeData) {}
    public void onWaitingReprintOrPrintNext() {}
    /**
     * The TLV data for online authorisation goes to the master callbacks, which must handle the
     * online step of the transaction.
     */
    public void onRequestOnlineProcess(String tlv)
    {
        pcMasterCB.doRequestOnlineProcess(tlv);
    }
    public void onRequestTerminalTime() {}
    public void onReturnPrintResult(BBDeviceController.PrintResult printResult) {}
    public void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource) {}
    public void onRequestPrintData(int index, boolean isReprint) {}
    public void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus) {}
    /**
     * The card check result and its decoded data go to the master side, together with cancellation
     * of a card check below.
     */
    public void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
       pcMasterCB.doReturnCheckCardResult(checkCardResult, decodeData);
    }
    public void onReturnCancelCheckCardResult(boolean isSuccess) {
        pcMasterCB.doReturnCancelCheckCardResult(isSuccess);
    }
    /**
     * From here to onError each terminal setting, ICC, encryption and application selection result
     * is received and discarded.
     */
    public void onReturnAmount(Hashtable<String, String> decodeData) {}
    public void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus terminalSettingStatus) {}
    public void onReturnReadTerminalSettingResult(Hashtable<String, Object> decodeData) {}
    public void onReturnEnableInputAmountResult(boolean isSuccess) {}
    public void onReturnDisableInputAmountResult(boolean isSuccess) {}
    public void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult result, String phoneNumber) {}
    public void onReturnEmvCardDataResult(boolean isSuccess, String cardData) {}
    public void onReturnEmvCardNumber(boolean isSuccess, String cardNumber) {}
    public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> decodeData) {}
    public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> decodeData){}
    public void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> decodeData){}
    public void onReturnApduResult(boolean isSuccess, Hashtable<String, String> decodedData) {}
    public void onReturnPowerOffIccResult(boolean isSuccess) {}
    public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {}
    public void onRequestSelectApplication(ArrayList<String> appList) {}
    /**
     * Errors follow the same routing as device info, so the side selected by callingDelegate at
     * the moment of the error is the only one told of it.
     */
    public void onError(BBDeviceController.Error errorState, String errorMessage) {
        if (callingDelegate == PayCardSharedAttr.PayCardDelegate.callingDelegate_Master)
            pcMasterCB.doError(errorState, errorMessage);
        else
            pcReaderCB.doError(errorState, errorMessage);
    }

    /**
     * CAPK, EMV report, session, GPRS, WiFi and audio auto-config events are received and not
     * forwarded.
     */
    public void onReturnCAPKList(List<CAPK> capkList) {}
    public void onReturnCAPKDetail(CAPK capk) {}
    public void onReturnCAPKLocation(String location) {}
    public void onReturnUpdateCAPKResult(boolean isSuccess) {}
    public void onReturnRemoveCAPKResult(boolean isSuccess) {}
    public void onReturnEmvReport(String tlv) {}
    public void onReturnEmvReportList(Hashtable<String, String> decodeData) {}
    public void onSessionInitialized() {}
    public void onSessionError(BBDeviceController.SessionError sessionError, String errorMessage) {}
    public void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> decodeData) {}
    public void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> decodeData) {}
    public void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, BBDeviceController.TerminalSettingStatus> decodeData) {}
    public void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, BBDeviceController.TerminalSettingStatus> decodeData) {}
    public void onAudioAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) {}
    public void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError autoConfigError) {}
    public void onAudioAutoConfigProgressUpdate(double percentage) {}
    /**
     * Device presence goes to the reader side only.
     */
    public void onDeviceHere(boolean isHere) {
        pcReaderCB.doDeviceHere(isHere);
    };
    /**
     * The remaining NFC, barcode, account selection, AID, VAS, USB, serial and display events are
     * ignored; only the final confirmation request below is forwarded.
     */
    public void onNoAudioDeviceDetected() {}
    public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data) {}
    public void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> data) {}
    public void onReturnBarcode(String barcodeData){}
    public void onReturnSetPinPadButtonsResult(boolean isSuccess){}

    public void onReturnAccountSelectionResult(BBDeviceController.AccountSelectionResult result, int accountType){}
    public void onReturnDisableAccountSelectionResult(boolean isSuccess) {}
    public void onReturnEnableAccountSelectionResult(boolean isSuccess) {}

    public void onReturnReadAIDResult(Hashtable<String, Object> decodeData) {}
    public void onReturnUpdateAIDResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> decodeData) {}

    public void onReturnVasResult(BBDeviceController.VASResult vasResult, Hashtable<String, Object> vasData) {}

    public void onUsbConnected() {}
    public void onUsbDisconnected() {}
    public void onRequestDisplayAsterisk(int asteriskCount) {}
    public void onSerialConnected(){}
    public void onSerialDisconnected(){}
    public void onBarcodeReaderConnected(){}
    public void onBarcodeReaderDisconnected(){}
    public void onRequestClearDisplay(){}
    public void onPrintDataEnd(){}
    public void onPrintDataCancelled(){}
    /**
     * The final confirmation request goes to the master callbacks, which must answer it for the
     * transaction to continue.
     */
    public void onRequestFinalConfirm(){
        pcMasterCB.doRequestFinalConfirm();
    }
    public void onRequestStartEmv(){}

    /**
     * LED, audio tone, power, standby and keypad events below are accepted and produce no
     * callback.
     */
    public void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus status) {}
    public void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone status) {}

    public void onReturnControlLEDResult(boolean isSuccess,String errorMessage){}

    public void onDeviceReset(){}
    public void onPowerButtonPressed(){}
    public void onPowerDown(){}
    public void onEnterStandbyMode(){}

    public void onDeviceDisplayingPrompt() {}

    public void onRequestKeypadResponse(){}

    public void onReturnFunctionKey(BBDeviceController.FunctionKey funcKey) {}

    /**
     * Results of a display prompt are dropped like the other unforwarded events.
     */
    public void onReturnDisplayPromptResult(BBDeviceController.DisplayPromptResult result) {}

}
