package com.bbpos.bbdevice;

import java.util.Hashtable;
import java.util.Map;

/**
 * The BBDeviceController front that the EMV swipe commands call when they run through
 * BBDeviceController: each call is the public call of the controller of the same name, and the
 * enums stand for its CheckCardMode, EmvOption and TransactionType. Calls the controller
 * does not offer report CMD_NOT_AVAILABLE to its listener.
 */
public class EmvSwipeBridge {

    /** BBDeviceController.CheckCardMode, as far as the EMV swipe reader reads cards. */
    public enum CheckCardMode {
        SWIPE, INSERT, SWIPE_OR_INSERT
    }

    /** BBDeviceController.EmvOption. */
    public enum EmvOption {
        START, START_WITH_FORCE_ONLINE
    }

    /** BBDeviceController.TransactionType. */
    public enum TransactionType {
        GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND
    }

    private final BBDeviceController controller;

    public EmvSwipeBridge(BBDeviceController controller) {
        this.controller = controller;
    }

    /** Check card. */
    public void checkCard(Hashtable<String, Object> data) {
        controller.checkCard(convert(data));
    }

    /** Start EMV. */
    public void startEmv(Hashtable<String, Object> data) {
        controller.startEmv(convert(data));
    }

    /** Set amount (amount, cashbackAmount, currencyCode, transactionType). */
    public void setAmount(Hashtable<String, Object> data) {
        controller.setAmount(convert(data));
    }

    public void sendOnlineProcessResult(String tlv) {
        controller.sendOnlineProcessResult(tlv);
    }

    /** Encrypt the PIN ("pin") with the PAN ("pan"). */
    public void encryptPin(Hashtable<String, String> data) {
        controller.encryptPin(new Hashtable<String, Object>(data));
    }

    public void sendFinalConfirmResult(boolean isConfirmed) {
        controller.sendFinalConfirmResult(isConfirmed);
    }

    public void initSession(boolean plainText) {
        controller.initSession(plainText);
    }

    public void enableInputAmount(Hashtable<String, Object> data) {
        controller.enableInputAmount(data);
    }

    public void viposExchangeApdu(String apdu) {
        controller.viposExchangeApdu(apdu);
    }

    public void encryptData(Hashtable<String, Object> data) {
        controller.encryptData(data);
    }

    public void sendPinEntryResult(String pin) {
        controller.sendPinEntryResult(pin);
    }

    public void startPinEntry(Hashtable<String, Object> data) {
        controller.startPinEntry(data);
    }

    public void sendTerminalTime(String terminalTime) {
        controller.sendTerminalTime(terminalTime);
    }

    /** Send an APDU ("apdu", "apduLength"). */
    public void sendApdu(Hashtable<String, Object> data) {
        controller.sendApdu(data);
    }

    public void selectApplication(int index) {
        controller.selectApplication(index);
    }

    public void sendHexPayload(String hex) {
        controller.sendHexPayload(hex);
    }

    /** Bypass PIN entry: not offered. */
    public void bypassPinEntry() {
        notAvailable();
    }

    public void cancelPinEntry() {
        controller.cancelPinEntry();
    }

    /** Cancel application selection: not offered. */
    public void cancelSelectApplication() {
        notAvailable();
    }

    public void getKsn() {
        controller.getKsn();
    }

    public void cancelCheckCard() {
        controller.cancelCheckCard();
    }

    /** Display off: not offered. */
    public void disableDisplay() {
        notAvailable();
    }

    /** Display on: not offered. */
    public void enableDisplay() {
        notAvailable();
    }

    public void getEmvCardNumber() {
        controller.getEmvCardNumber();
    }

    public void powerOffIcc() {
        controller.powerOffIcc();
    }

    public void powerOnIcc() {
        controller.powerOnIcc();
    }

    private void notAvailable() {
        controller.onError(BBDeviceController.Error.CMD_NOT_AVAILABLE, "");
    }

    /** A copy with the values of these enums replaced by the controller's enums of the same name. */
    private static Hashtable<String, Object> convert(Hashtable<String, Object> data) {
        Hashtable<String, Object> converted = new Hashtable<String, Object>(data);
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof CheckCardMode) {
                converted.put(entry.getKey(), BBDeviceController.CheckCardMode.valueOf(((CheckCardMode) value).name()));
            } else if (value instanceof EmvOption) {
                converted.put(entry.getKey(), BBDeviceController.EmvOption.valueOf(((EmvOption) value).name()));
            } else if (value instanceof TransactionType) {
                converted.put(entry.getKey(), BBDeviceController.TransactionType.valueOf(((TransactionType) value).name()));
            }
        }
        return converted;
    }
}
