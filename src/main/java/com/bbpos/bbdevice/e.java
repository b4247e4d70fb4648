package com.bbpos.bbdevice;

import java.util.Hashtable;
import java.util.Map;

/**
 * The BBDeviceController front that the EMV swipe commands call when they run through
 * BBDeviceController: each one-letter call is one public call of the controller, and the enums
 * d, i and q stand for its CheckCardMode, EmvOption and TransactionType. Calls the controller
 * does not offer report CMD_NOT_AVAILABLE to its listener.
 */
public class e {

    /** BBDeviceController.CheckCardMode, as far as the EMV swipe reader reads cards. */
    public enum d {
        SWIPE, INSERT, SWIPE_OR_INSERT
    }

    /** BBDeviceController.EmvOption. */
    public enum i {
        START, START_WITH_FORCE_ONLINE
    }

    /** BBDeviceController.TransactionType. */
    public enum q {
        GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND
    }

    private final BBDeviceController controller;

    public e(BBDeviceController controller) {
        this.controller = controller;
    }

    /** Check card. */
    public void f(Hashtable<String, Object> data) {
        controller.checkCard(convert(data));
    }

    /** Start EMV. */
    public void m(Hashtable<String, Object> data) {
        controller.startEmv(convert(data));
    }

    /** Set amount (amount, cashbackAmount, currencyCode, transactionType). */
    public void c(Hashtable<String, Object> data) {
        controller.setAmount(convert(data));
    }

    public void m(String tlv) {
        controller.sendOnlineProcessResult(tlv);
    }

    /** Encrypt the PIN ("pin") with the PAN ("pan"). */
    public void g(Hashtable<String, String> data) {
        controller.encryptPin(new Hashtable<String, Object>(data));
    }

    public void g(boolean isConfirmed) {
        controller.sendFinalConfirmResult(isConfirmed);
    }

    public void h(boolean plainText) {
        controller.initSession(plainText);
    }

    public void h(Hashtable<String, Object> data) {
        controller.enableInputAmount(data);
    }

    public void i(String apdu) {
        controller.viposExchangeApdu(apdu);
    }

    public void i(Hashtable<String, Object> data) {
        controller.encryptData(data);
    }

    public void j(String pin) {
        controller.sendPinEntryResult(pin);
    }

    public void j(Hashtable<String, Object> data) {
        controller.startPinEntry(data);
    }

    public void k(String terminalTime) {
        controller.sendTerminalTime(terminalTime);
    }

    /** Send an APDU ("apdu", "apduLength"). */
    public void k(Hashtable<String, Object> data) {
        controller.sendApdu(data);
    }

    public void b(int index) {
        controller.selectApplication(index);
    }

    public void n(String hex) {
        controller.sendHexPayload(hex);
    }

    /** Bypass PIN entry: not offered. */
    public void s() {
        notAvailable();
    }

    public void v() {
        controller.cancelPinEntry();
    }

    /** Cancel application selection: not offered. */
    public void w() {
        notAvailable();
    }

    public void u() {
        controller.getKsn();
    }

    public void y() {
        controller.cancelCheckCard();
    }

    /** Display off: not offered. */
    public void z() {
        notAvailable();
    }

    /** Display on: not offered. */
    public void A() {
        notAvailable();
    }

    public void B() {
        controller.getEmvCardNumber();
    }

    public void D() {
        controller.powerOffIcc();
    }

    public void E() {
        controller.powerOnIcc();
    }

    private void notAvailable() {
        controller.onError(BBDeviceController.Error.CMD_NOT_AVAILABLE, "");
    }

    /** A copy with the d, i and q values replaced by the controller's enums of the same name. */
    private static Hashtable<String, Object> convert(Hashtable<String, Object> data) {
        Hashtable<String, Object> converted = new Hashtable<String, Object>(data);
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof d) {
                converted.put(entry.getKey(), BBDeviceController.CheckCardMode.valueOf(((d) value).name()));
            } else if (value instanceof i) {
                converted.put(entry.getKey(), BBDeviceController.EmvOption.valueOf(((i) value).name()));
            } else if (value instanceof q) {
                converted.put(entry.getKey(), BBDeviceController.TransactionType.valueOf(((q) value).name()));
            }
        }
        return converted;
    }
}
