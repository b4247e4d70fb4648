package com.bbpos.a;

import android.bluetooth.BluetoothDevice;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Adapts BBDeviceController callbacks to calls on j, converting library enums and objects to the l
 * and u forms. Callbacks with empty bodies are ignored on purpose by this listener.
 */
final class q implements BBDeviceController.BBDeviceControllerListener {
	// Set whenever the device is plugged in or unplugged.
	protected boolean a_2 = false;
	private j b_2;

	protected q(j b_2) {
		this.b_2 = b_2;
	}

	@Override
	public final void onBTv2Connected() {
	}

	@Override
	public final void onBTv2DeviceListRefresh(List<BluetoothDevice> arg0) {
	}

	@Override
	public final void onBTv2Disconnected() {
	}

	@Override
	public final void onBTv2ScanStopped() {
	}

	@Override
	public final void onBTv2ScanTimeout() {
	}

	@Override
	public final void onBTv4Connected() {
	}

	@Override
	public final void onBTv4DeviceListRefresh(List<BluetoothDevice> arg0) {
	}

	@Override
	public final void onBTv4Disconnected() {
	}

	@Override
	public final void onBTv4ScanStopped() {
	}

	@Override
	public final void onBTv4ScanTimeout() {
	}

	@Override
	public final void onSerialConnected() {
	}

	@Override
	public final void onSerialDisconnected() {
	}

	@Override
	public final void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
		// Passes the mode through u.a to convert it before b_2 sees it.
		b_2.a(u.a(checkCardMode));
	}

	@Override
	public final void onWaitingReprintOrPrintNext() {
	}

	@Override
	public final void onBatchDataDetected() {
		b_2.f();
	}

	@Override
	public final void onOnlineProcessDataDetected() {
		b_2.e();
	}

	@Override
	public final void onReversalDataDetected() {
		b_2.g();
	}

	@Override
	public final void onRequestClearDisplay() {
		b_2.m();
	}

	@Override
	public final void onRequestDisplayAsterix(int noOfAsterix) {
	}

	@Override
	public final void onRequestDisplayText(BBDeviceController.DisplayText displayText) {
		// There is no default branch, so display texts not listed here are silently ignored.
		switch (displayText) {
			case AMOUNT:
				b_2.a(l.e.AMOUNT);
				break;
			case AMOUNT_OK_OR_NOT:
				b_2.a(l.e.AMOUNT_OK_OR_NOT);
				break;
			case AUTHORISING:
				b_2.a(l.e.AUTHORISING);
				break;
			case APPROVED_PLEASE_SIGN:
				b_2.a(l.e.APPROVED_PLEASE_SIGN);
				break;
			case APPROVED:
				b_2.a(l.e.APPROVED);
				break;
			case CALL_YOUR_BANK:
				b_2.a(l.e.CALL_YOUR_BANK);
				break;
			case CANCEL_OR_ENTER:
				b_2.a(l.e.CANCEL_OR_ENTER);
				break;
			case CAPK_LOADING_FAILED:
				b_2.a(l.e.CAPK_LOADING_FAILED);
				break;
			case CARD_ERROR:
				b_2.a(l.e.CARD_ERROR);
				break;
			case DECLINED:
				b_2.a(l.e.DECLINED);
				break;
			case ENTER_AMOUNT:
				b_2.a(l.e.ENTER_AMOUNT);
				break;
			case ENTER_PIN:
				b_2.a(l.e.ENTER_PIN);
				break;
			case INCORRECT_PIN:
				b_2.a(l.e.INCORRECT_PIN);
				break;
			case INSERT_CARD:
				b_2.a(l.e.INSERT_CARD);
				break;
			case INSERT_OR_TAP_CARD:
				b_2.a(l.e.INSERT_OR_TAP_CARD);
				break;
			case INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD:
				b_2.a(l.e.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD);
				break;
			case INSERT_OR_SWIPE_CARD:
				b_2.a(l.e.INSERT_OR_SWIPE_CARD);
				break;
			case LAST_PIN_TRY:
				b_2.a(l.e.LAST_PIN_TRY);
				break;
			case MULTIPLE_CARDS_DETECTED:
				b_2.a(l.e.MULTIPLE_CARDS_DETECTED);
				break;
			case NOT_ACCEPTED:
				b_2.a(l.e.NOT_ACCEPTED);
				break;
			case ONLINE_REQUIRED:
				b_2.a(l.e.ONLINE_REQUIRED);
				break;
			case PIN_OK:
				b_2.a(l.e.PIN_OK);
				break;
			case PLEASE_WAIT:
				b_2.a(l.e.PLEASE_WAIT);
				break;
			case PRESENT_ONLY_ONE_CARD:
				b_2.a(l.e.PRESENT_ONLY_ONE_CARD);
				break;
			case PROCESSING:
				b_2.a(l.e.PROCESSING);
				break;
			case PROCESSING_ERROR:
				b_2.a(l.e.PROCESSING_ERROR);
				break;
			case REFER_TO_YOUR_PAYMENT_DEVICE:
				b_2.a(l.e.REFER_TO_YOUR_PAYMENT_DEVICE);
				break;
			case REMOVE_CARD:
				b_2.a(l.e.REMOVE_CARD);
				break;
			case SELECT_ACCOUNT:
				b_2.a(l.e.SELECT_ACCOUNT);
				break;
			case TAP_CARD_AGAIN:
				b_2.a(l.e.TAP_CARD_AGAIN);
				break;
			case TRANSACTION_TERMINATED:
				b_2.a(l.e.TRANSACTION_TERMINATED);
				break;
			case TRY_AGAIN:
				b_2.a(l.e.TRY_AGAIN);
				break;
			case TRY_ANOTHER_INTERFACE:
				b_2.a(l.e.TRY_ANOTHER_INTERFACE);
				break;
			case USE_CHIP_READER:
				b_2.a(l.e.USE_CHIP_READER);
				break;
			case USE_MAG_STRIPE:
				b_2.a(l.e.USE_MAG_STRIPE);
				break;
			case WELCOME:
				b_2.a(l.e.WELCOME);
		}
	}

	@Override
	public final void onRequestFinalConfirm() {
		b_2.n();
	}

	@Override
	public final void onRequestOnlineProcess(String tlv) {
		b_2.k(tlv);
	}

	@Override
	public final void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource) {
		b_2.j();
	}

	@Override
	public final void onRequestPrintData(int index, boolean isReprint) {
	}

	@Override
	public final void onRequestSelectApplication(List<String> appList, boolean isRetry) {
		// appList must be an ArrayList at run time, or this cast throws ClassCastException.
		b_2.a((ArrayList<String>) appList);
	}

	@Override
	public final void onRequestSetAmount() {
		b_2.i();
	}

	@Override
	public final void onRequestTerminalTime() {
		b_2.l();
	}

	@Override
	public final void onRequestVerifyID(String tlv) {
		b_2.j(tlv);
	}

	@Override
	public final void onReturnAmount(Hashtable<String, String> arg0) {
	}

	@Override
	public final void onReturnAmountConfirmResult(boolean arg0) {
	}

	@Override
	public final void onReturnApduResult(boolean isSuccess, Hashtable<String, String> data) {
		// A missing or non-numeric apduLength throws NumberFormatException out of this callback
		// before b_2 is reached.
		b_2.a(isSuccess, data.get("apdu"), Integer.parseInt(data.get("apduLength")));
	}

	@Override
	public final void onReturnBatchData(String tlv) {
		b_2.e(tlv);
	}

	@Override
	public final void onReturnCancelCheckCardResult(boolean isSuccess) {
		b_2.a(isSuccess);
	}

	@Override
	public final void onReturnCAPKDetail(CAPK capk) {
		b_2.a(u.a(capk));
	}

	@Override
	public final void onReturnCAPKList(List<CAPK> capklist) {
		// Order is kept, one converted key per CAPK. An empty capklist forwards an empty list.
		List keys = new ArrayList<>();
		for (int i = 0; i < capklist.size(); i++) {
			keys.add(u.a(capklist.get(i)));
		}
		b_2.a(keys);
	}

	@Override
	public final void onReturnCAPKLocation(String location) {
		b_2.c(location);
	}

	@Override
	public final void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
		l.d outcome = null;
		switch (checkCardResult) {
			case NO_CARD:
				outcome = l.d.NONE;
				break;
			case MCR:
				outcome = l.d.MCR;
				break;
			case ICC:
				outcome = l.d.ICC;
				break;
			case NOT_ICC:
				outcome = l.d.NOT_ICC;
				break;
			case BAD_SWIPE:
				outcome = l.d.BAD_SWIPE;
				break;
			case MAG_HEAD_FAIL:
				outcome = l.d.MAG_HEAD_FAIL;
				break;
			case TAP_CARD_DETECTED:
				outcome = l.d.TAP_CARD_DETECTED;
				break;
			// Results without a mapping return early, so b_2 never receives a null outcome.
			default:
				return;
		}
		b_2.a(outcome, decodeData);
	}

	@Override
	public final void onReturnDeviceInfo(Hashtable<String, String> data) {
		b_2.d(data);
	}

	@Override
	public final void onReturnDisableInputAmountResult(boolean arg0) {
	}

	@Override
	public final void onReturnEmvCardBalance(boolean isSuccess, String tlv) {
		b_2.a(isSuccess, tlv);
	}

	@Override
	public final void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
		b_2.b(isSuccess, tlv);
	}

	@Override
	public final void onReturnEmvCardNumber(String cardNumber) {
		b_2.i(cardNumber);
	}

	@Override
	public final void onReturnEmvLoadLog(String[] loadLogs) {
		b_2.a(loadLogs);
	}

	@Override
	public final void onReturnEmvReport(String tlv) {
		b_2.d(tlv);
	}

	@Override
	public final void onReturnEmvReportList(Hashtable<String, String> data) {
		b_2.e(data);
	}

	@Override
	public final void onReturnEmvTransactionLog(String[] transactionLogs) {
		b_2.b(transactionLogs);
	}

	@Override
	public final void onReturnMagStripeCardNumber(BBDeviceController.CheckCardResult checkCardResult, String cardNumber) {
	}

	@Override
	public final void onReturnEnableBluetoothResult(boolean isSuccess) {
	}

	@Override
	public final void onReturnEnableInputAmountResult(boolean isSuccess) {
	}

	@Override
	public final void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data) {
		b_2.a(isSuccess, data);
	}

	@Override
	public final void onReturnEncryptPinResult(Hashtable<String, String> data) {
		b_2.c(data);
	}

	@Override
	public final void onReturnKsn(Hashtable<String, String> data) {
		b_2.g(data);
	}

	@Override
	public final void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult arg0, String arg1) {
	}

	@Override
	public final void onReturnPinEntryResult(BBDeviceController.PinEntryResult pinEntryResult, Hashtable<String, String> data) {
	}

	@Override
	public final void onReturnPowerOffIccResult(boolean isSuccess) {
		b_2.c(isSuccess);
	}

	@Override
	public final void onReturnPowerOnIccResult(boolean isSuccess, Hashtable<String, String> data) {
		String atr = data.get("atr");
		// Both atr and atrLength must be present. A missing or non-numeric length throws here and
		// b_2 is never called, even when isSuccess is true.
		int atrLength = Integer.parseInt(data.get("atrLength"));
		String ksn = data.get("ksn");
		b_2.a(isSuccess, ksn, atr, atrLength);
	}

	@Override
	public final void onReturnPrintResult(BBDeviceController.PrintResult printResult) {
	}

	@Override
	public final void onReturnReadTerminalSettingResult(BBDeviceController.TerminalSettingStatus terminalSettingStatus, String tlv) {
	}

	@Override
	public final void onReturnReversalData(String tlv) {
		b_2.g(tlv);
	}

	@Override
	public final void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {
		l.q outcome = null;
		// b_2 always receives this empty table, never null, whatever the result.
		Hashtable<String, String> data = new Hashtable<String, String>();
		switch (transactionResult) {
			case APPROVED:
				outcome = l.q.APPROVED;
				break;
			case TERMINATED:
				outcome = l.q.TERMINATED;
				break;
			case DECLINED:
				outcome = l.q.DECLINED;
				break;
			case CANCEL:
				outcome = l.q.CANCEL;
				break;
			case CAPK_FAIL:
				outcome = l.q.CAPK_FAIL;
				break;
			case NOT_ICC:
				outcome = l.q.NOT_ICC;
				break;
			// SELECT_APP_FAIL and any result not listed return without notifying b_2; NOT_ACCEPTED
			// arrives as DECLINED.
			case SELECT_APP_FAIL:
				return;
			case DEVICE_ERROR:
				outcome = l.q.DEVICE_ERROR;
				break;
			case CARD_NOT_SUPPORTED:
				outcome = l.q.CARD_NOT_SUPPORTED;
				break;
			case MISSING_MANDATORY_DATA:
				outcome = l.q.MISSING_MANDATORY_DATA;
				break;
			case CARD_BLOCKED:
				outcome = l.q.CARD_BLOCKED;
				break;
			case NO_EMV_APPS:
				outcome = l.q.NO_EMV_APPS;
				break;
			case INVALID_ICC_DATA:
				outcome = l.q.INVALID_ICC_DATA;
				break;
			case CONDITION_NOT_SATISFIED:
				outcome = l.q.CONDITION_NOT_SATISFIED;
				break;
			case APPLICATION_BLOCKED:
				outcome = l.q.APPLICATION_BLOCKED;
				break;
			case ICC_CARD_REMOVED:
				outcome = l.q.ICC_CARD_REMOVED;
				break;
			case NOT_ACCEPTED:
				outcome = l.q.DECLINED;
				break;
			default:
				return;
		}
		b_2.a(outcome, data);
	}

	@Override
	public final void onReturnUpdateCAPKResult(boolean isSuccess) {
		b_2.b(isSuccess);
	}

	@Override
	public final void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus terminalSettingStatus) {
	}

	@Override
	public final void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data) {
		b_2.f(data);
	}

	@Override
	public final void onReturnViposExchangeApduResult(String apdu) {
		b_2.h(apdu);
	}

	@Override
	public final void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) {
		// Only non-default settings are passed to a.a. b_2 is told in both cases, with the flag.
		if (!isDefaultSettings) {
			a.a(autoConfigSettings);
		}
		b_2.c(isDefaultSettings, autoConfigSettings);
	}

	@Override
	public final void onAutoConfigError(BBDeviceController.AutoConfigError autoConfigError) {
		// Only INTERRUPTED and PHONE_NOT_SUPPORTED are forwarded. Other auto-config errors are
		// dropped.
		switch (autoConfigError) {
			case INTERRUPTED:
				b_2.a(l.a.INTERRUPTED);
				break;
			case PHONE_NOT_SUPPORTED:
				b_2.a(l.a.PHONE_NOT_SUPPORTED);
		}
	}

	@Override
	public final void onAutoConfigProgressUpdate(double percentage) {
		// When the reported progress falls behind, advance the stored value by one step, staying below 100.
		if (percentage < j.i) {
			// For example, with a stored value of 40 and a report of 30, the stored value becomes
			// 41 and 41 is passed on. At 99 it would reach 100 and drop back, so it holds at 99
			// until the device reports at least that much.
			j.i += 1.0;
			if (j.i >= 100.0) {
				j.i -= 1.0;
			}
			b_2.a(j.i);
		} else {
			// Reports that meet or exceed the stored value are passed through as is and do not
			// update it.
			b_2.a(percentage);
		}
	}

	@Override
	public final void onPrintDataCancelled() {
	}

	@Override
	public final void onPrintDataEnd() {
	}

	@Override
	public final void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus) {
		// Only LOW and CRITICALLY_LOW reach b_2. Any other status is ignored.
		switch (batteryStatus) {
			case LOW:
				b_2.a(l.b.LOW);
				break;
			case CRITICALLY_LOW:
				b_2.a(l.b.CRITICALLY_LOW);
		}
	}

	@Override
	public final void onNoDeviceDetected() {
		b_2.o();
	}

	@Override
	public final void onDeviceHere(boolean isHere) {
		b_2.e(isHere);
	}

	@Override
	public final void onDevicePlugged() {
		this.a_2 = true;
	}

	@Override
	public final void onDeviceUnplugged() {
		// This class only ever sets the flag to true. Nothing here clears it.
		this.a_2 = true;
	}

	@Override
	public final void onError(BBDeviceController.Error error, String errorMessage) {
		switch (error) {
			case CMD_NOT_AVAILABLE:
				b_2.a(l.l_2.CMD_NOT_AVAILABLE, errorMessage);
				break;
			// CMD_NOT_SUPPORT is reported to b_2 as CMD_NOT_AVAILABLE, so b_2 cannot tell the two
			// apart.
			case CMD_NOT_SUPPORT:
				b_2.a(l.l_2.CMD_NOT_AVAILABLE, errorMessage);
				break;
			case TIMEOUT:
				b_2.a(l.l_2.TIMEOUT, errorMessage);
				break;
			case DEVICE_BUSY:
				b_2.a(l.l_2.DEVICE_BUSY, errorMessage);
				break;
			// WAITING_FOR_DEVICE is reported as DEVICE_BUSY.
			case WAITING_FOR_DEVICE:
				b_2.a(l.l_2.DEVICE_BUSY, errorMessage);
				break;
			case INPUT_INVALID:
				b_2.a(l.l_2.INPUT_INVALID, errorMessage);
				break;
			case CRC_ERROR:
				b_2.a(l.l_2.CRC_ERROR, errorMessage);
				break;
			case COMM_ERROR:
				b_2.a(l.l_2.COMM_ERROR, errorMessage);
				break;
			case FAIL_TO_START_AUDIO:
				// The flag is cleared before b_2 is notified, so code run from b_2's error
				// handling already sees it as false.
				j.f_2 = false;
				b_2.a(l.l_2.FAIL_TO_START_AUDIO, errorMessage);
				break;
			case VOLUME_WARNING_NOT_ACCEPTED:
				b_2.a(l.l_2.VOLUME_WARNING_NOT_ACCEPTED, errorMessage);
				break;
			case UNKNOWN:
				b_2.a(l.l_2.UNKNOWN, errorMessage);
				break;
			default:
				break;
		}
	}

	@Override
	public final void onDebug(String s) {
	}

	@Override
	public final void onProductionTest(BBDeviceController.ProductionTestItem arg0, String arg1) {
	}

	@Override
	public final void onProductionTestResult(
			BBDeviceController.ProductionTestItem arg0,
			BBDeviceController.ProductionTestResult arg1,
			String arg2) {
	}

	@Override
	public final void onProductionTestCancel(BBDeviceController.ProductionTestItem arg0, boolean arg1) {
	}
}
