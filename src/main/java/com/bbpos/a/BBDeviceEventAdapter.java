/*
 * Receives every BBDeviceController callback and forwards the ones EmvSwipeEvents handles. Before
 * forwarding, it translates enums to EmvSwipeTypes, converts CAPKs and check-card modes with
 * EmvSwipeConverter, and parses numeric strings out of result tables. Several translations merge
 * or drop values, so an event can reach EmvSwipeEvents changed or not at all. Two pieces of state
 * are shared through EmvSwipeEvents' static fields: auto-config progress is kept from going
 * backwards, and the audio flag is cleared when audio fails to start. Non-default auto-config
 * settings are also saved to AudioSettings before they are forwarded.
 */
package com.bbpos.a;

import android.bluetooth.BluetoothDevice;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Adapts BBDeviceController callbacks to calls on EmvSwipeEvents, converting library enums and
 * objects to the EmvSwipeTypes and EmvSwipeConverter forms. Callbacks with empty bodies are
 * ignored on purpose by this listener.
 */
final class BBDeviceEventAdapter implements BBDeviceController.BBDeviceControllerListener {
	// Set whenever the device is plugged in or unplugged.
	protected boolean plugEventSeen = false;
	/**
	 * The single receiver of every forwarded event, set once in the constructor. It must not be
	 * null, because each forwarding callback dereferences it without a check.
	 */
	private EmvSwipeEvents events;

	/**
	 * Protected on a final class, so in practice only code in com.bbpos.a can create it, as
	 * EmvSwipeEvents.connect does.
	 */
	protected BBDeviceEventAdapter(EmvSwipeEvents events) {
		this.events = events;
	}

	/**
	 * The Bluetooth v2 and v4 callbacks below, like the serial ones, do nothing. Connection state
	 * therefore never reaches EmvSwipeEvents through this adapter.
	 */
	@Override
	public final void onBTv2Connected() {
	}

	@Override
	public final void onBTv2DeviceListRefresh(List<BluetoothDevice> foundDevices) {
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
	public final void onBTv4DeviceListRefresh(List<BluetoothDevice> foundDevices) {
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

	/**
	 * A mode with no EmvSwipeController mode of the same name is forwarded as null, not dropped.
	 */
	@Override
	public final void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
		// Passes the mode through EmvSwipeConverter.convert before EmvSwipeEvents sees it.
		events.onWaitingForCard(EmvSwipeConverter.convert(checkCardMode));
	}

	@Override
	public final void onWaitingReprintOrPrintNext() {
	}

	@Override
	public final void onBatchDataDetected() {
		events.onBatchDataDetected();
	}

	@Override
	public final void onOnlineProcessDataDetected() {
		events.onOnlineProcessDataDetected();
	}

	@Override
	public final void onReversalDataDetected() {
		events.onReversalDataDetected();
	}

	@Override
	public final void onRequestClearDisplay() {
		events.onRequestClearDisplay();
	}

	/**
	 * noOfAsterix is discarded and nothing is forwarded for this request.
	 */
	@Override
	public final void onRequestDisplayAsterix(int noOfAsterix) {
	}

	@Override
	public final void onRequestDisplayText(BBDeviceController.DisplayText displayText) {
		// There is no default branch, so display texts not listed here are silently ignored.
		switch (displayText) {
			// Each case forwards the EmvSwipeTypes constant of the same name. A new
			// BBDeviceController text needs both its own case here and a matching EmvSwipeTypes
			// constant.
			case AMOUNT:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.AMOUNT);
				break;
			case AMOUNT_OK_OR_NOT:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.AMOUNT_OK_OR_NOT);
				break;
			case AUTHORISING:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.AUTHORISING);
				break;
			case APPROVED_PLEASE_SIGN:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.APPROVED_PLEASE_SIGN);
				break;
			case APPROVED:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.APPROVED);
				break;
			case CALL_YOUR_BANK:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.CALL_YOUR_BANK);
				break;
			case CANCEL_OR_ENTER:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.CANCEL_OR_ENTER);
				break;
			case CAPK_LOADING_FAILED:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.CAPK_LOADING_FAILED);
				break;
			case CARD_ERROR:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.CARD_ERROR);
				break;
			case DECLINED:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.DECLINED);
				break;
			case ENTER_AMOUNT:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.ENTER_AMOUNT);
				break;
			case ENTER_PIN:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.ENTER_PIN);
				break;
			case INCORRECT_PIN:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.INCORRECT_PIN);
				break;
			case INSERT_CARD:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.INSERT_CARD);
				break;
			case INSERT_OR_TAP_CARD:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.INSERT_OR_TAP_CARD);
				break;
			case INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD);
				break;
			case INSERT_OR_SWIPE_CARD:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.INSERT_OR_SWIPE_CARD);
				break;
			case LAST_PIN_TRY:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.LAST_PIN_TRY);
				break;
			case MULTIPLE_CARDS_DETECTED:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.MULTIPLE_CARDS_DETECTED);
				break;
			case NOT_ACCEPTED:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.NOT_ACCEPTED);
				break;
			case ONLINE_REQUIRED:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.ONLINE_REQUIRED);
				break;
			case PIN_OK:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.PIN_OK);
				break;
			case PLEASE_WAIT:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.PLEASE_WAIT);
				break;
			case PRESENT_ONLY_ONE_CARD:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.PRESENT_ONLY_ONE_CARD);
				break;
			case PROCESSING:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.PROCESSING);
				break;
			case PROCESSING_ERROR:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.PROCESSING_ERROR);
				break;
			case REFER_TO_YOUR_PAYMENT_DEVICE:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE);
				break;
			case REMOVE_CARD:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.REMOVE_CARD);
				break;
			case SELECT_ACCOUNT:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.SELECT_ACCOUNT);
				break;
			case TAP_CARD_AGAIN:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.TAP_CARD_AGAIN);
				break;
			case TRANSACTION_TERMINATED:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.TRANSACTION_TERMINATED);
				break;
			case TRY_AGAIN:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.TRY_AGAIN);
				break;
			case TRY_ANOTHER_INTERFACE:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.TRY_ANOTHER_INTERFACE);
				break;
			case USE_CHIP_READER:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.USE_CHIP_READER);
				break;
			case USE_MAG_STRIPE:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.USE_MAG_STRIPE);
				break;
			// This last case needs no break only because the switch ends here. A case added after
			// it would need one.
			case WELCOME:
				events.onRequestDisplayText(EmvSwipeTypes.DisplayText.WELCOME);
		}
	}

	@Override
	public final void onRequestFinalConfirm() {
		events.onRequestFinalConfirm();
	}

	@Override
	public final void onRequestOnlineProcess(String tlv) {
		events.onRequestOnlineProcess(tlv);
	}

	/**
	 * The PIN entry source is discarded; EmvSwipeEvents receives the request with no arguments.
	 */
	@Override
	public final void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource) {
		events.onRequestPinEntry();
	}

	@Override
	public final void onRequestPrintData(int index, boolean isReprint) {
	}

	/**
	 * isRetry is discarded, so a repeated selection request looks the same as the first one.
	 */
	@Override
	public final void onRequestSelectApplication(List<String> appList, boolean isRetry) {
		// appList must be an ArrayList at run time, or this cast throws ClassCastException.
		events.onRequestSelectApplication((ArrayList<String>) appList);
	}

	@Override
	public final void onRequestSetAmount() {
		events.onRequestSetAmount();
	}

	@Override
	public final void onRequestTerminalTime() {
		events.onRequestTerminalTime();
	}

	@Override
	public final void onRequestVerifyID(String tlv) {
		events.onRequestVerifyID(tlv);
	}

	/**
	 * Amount results are received and discarded. So are the print, phone, PIN-entry-result and
	 * terminal-setting callbacks further down.
	 */
	@Override
	public final void onReturnAmount(Hashtable<String, String> decodeData) {
	}

	@Override
	public final void onReturnAmountConfirmResult(boolean isSuccess) {
	}

	/**
	 * An "apdu" key is read as well. If it is missing, Hashtable.get returns null and null is
	 * forwarded as the apdu.
	 */
	@Override
	public final void onReturnApduResult(boolean isSuccess, Hashtable<String, String> data) {
		// A missing or non-numeric apduLength throws NumberFormatException out of this callback
		// before EmvSwipeEvents is reached.
		events.onReturnApduResult(isSuccess, data.get("apdu"), Integer.parseInt(data.get("apduLength")));
	}

	@Override
	public final void onReturnBatchData(String tlv) {
		events.onReturnBatchData(tlv);
	}

	@Override
	public final void onReturnCancelCheckCardResult(boolean isSuccess) {
		events.onReturnCancelCheckCardResult(isSuccess);
	}

	/**
	 * The key is converted field by field. A null capk throws NullPointerException inside
	 * EmvSwipeConverter.convert when its fields are read.
	 */
	@Override
	public final void onReturnCAPKDetail(CAPK capk) {
		events.onReturnCAPKDetail(EmvSwipeConverter.convert(capk));
	}

	@Override
	public final void onReturnCAPKList(List<CAPK> capklist) {
		// Order is kept, one converted key per CAPK. An empty capklist forwards an empty list.
		List keys = new ArrayList<>();
		for (int i = 0; i < capklist.size(); i++) {
			keys.add(EmvSwipeConverter.convert(capklist.get(i)));
		}
		events.onReturnCAPKList(keys);
	}

	@Override
	public final void onReturnCAPKLocation(String location) {
		events.onReturnCAPKLocation(location);
	}

	/**
	 * decodeData is forwarded unchanged, as the same table the controller passed in.
	 */
	@Override
	public final void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
		// Starts as null only so the variable is definitely assigned. Every path that reaches the
		// call below has set it.
		EmvSwipeTypes.CheckCardResult outcome = null;
		// A null checkCardResult throws NullPointerException at this switch, as it would at any
		// enum switch in this class.
		switch (checkCardResult) {
			case NO_CARD:
				outcome = EmvSwipeTypes.CheckCardResult.NONE;
				break;
			case MCR:
				outcome = EmvSwipeTypes.CheckCardResult.MCR;
				break;
			case ICC:
				outcome = EmvSwipeTypes.CheckCardResult.ICC;
				break;
			case NOT_ICC:
				outcome = EmvSwipeTypes.CheckCardResult.NOT_ICC;
				break;
			case BAD_SWIPE:
				outcome = EmvSwipeTypes.CheckCardResult.BAD_SWIPE;
				break;
			case MAG_HEAD_FAIL:
				outcome = EmvSwipeTypes.CheckCardResult.MAG_HEAD_FAIL;
				break;
			case TAP_CARD_DETECTED:
				outcome = EmvSwipeTypes.CheckCardResult.TAP_CARD_DETECTED;
				break;
			// Results without a mapping return early, so EmvSwipeEvents never receives a null outcome.
			default:
				return;
		}
		events.onReturnCheckCardResult(outcome, decodeData);
	}

	@Override
	public final void onReturnDeviceInfo(Hashtable<String, String> data) {
		events.onReturnDeviceInfo(data);
	}

	@Override
	public final void onReturnDisableInputAmountResult(boolean isSuccess) {
	}

	@Override
	public final void onReturnEmvCardBalance(boolean isSuccess, String tlv) {
		events.onReturnEmvCardBalance(isSuccess, tlv);
	}

	@Override
	public final void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
		events.onReturnEmvCardDataResult(isSuccess, tlv);
	}

	@Override
	public final void onReturnEmvCardNumber(String cardNumber) {
		events.onReturnEmvCardNumber(cardNumber);
	}

	@Override
	public final void onReturnEmvLoadLog(String[] loadLogs) {
		events.onReturnEmvLoadLog(loadLogs);
	}

	@Override
	public final void onReturnEmvReport(String tlv) {
		events.onReturnEmvReport(tlv);
	}

	@Override
	public final void onReturnEmvReportList(Hashtable<String, String> data) {
		events.onReturnEmvReportList(data);
	}

	@Override
	public final void onReturnEmvTransactionLog(String[] transactionLogs) {
		events.onReturnEmvTransactionLog(transactionLogs);
	}

	/**
	 * Magnetic-stripe card numbers are not forwarded. Only EMV card numbers reach EmvSwipeEvents,
	 * through onReturnEmvCardNumber.
	 */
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
		events.onReturnEncryptDataResult(isSuccess, data);
	}

	@Override
	public final void onReturnEncryptPinResult(Hashtable<String, String> data) {
		events.onReturnEncryptPinResult(data);
	}

	@Override
	public final void onReturnKsn(Hashtable<String, String> data) {
		events.onReturnKsn(data);
	}

	@Override
	public final void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult result, String phoneNumber) {
	}

	@Override
	public final void onReturnPinEntryResult(BBDeviceController.PinEntryResult pinEntryResult, Hashtable<String, String> data) {
	}

	@Override
	public final void onReturnPowerOffIccResult(boolean isSuccess) {
		events.onReturnPowerOffIccResult(isSuccess);
	}

	/**
	 * data must not be null. If only "atr" is missing, null is forwarded for it, provided
	 * atrLength still parses.
	 */
	@Override
	public final void onReturnPowerOnIccResult(boolean isSuccess, Hashtable<String, String> data) {
		String atr = data.get("atr");
		// Both atr and atrLength must be present. A missing or non-numeric length throws here and
		// EmvSwipeEvents is never called, even when isSuccess is true.
		int atrLength = Integer.parseInt(data.get("atrLength"));
		// A missing "ksn" key forwards null. EmvSwipeEvents takes ksn before atr, so the argument
		// order differs from the order of the reads.
		String ksn = data.get("ksn");
		events.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLength);
	}

	@Override
	public final void onReturnPrintResult(BBDeviceController.PrintResult printResult) {
	}

	@Override
	public final void onReturnReadTerminalSettingResult(BBDeviceController.TerminalSettingStatus terminalSettingStatus, String tlv) {
	}

	@Override
	public final void onReturnReversalData(String tlv) {
		events.onReturnReversalData(tlv);
	}

	@Override
	public final void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {
		EmvSwipeTypes.TransactionResult outcome = null;
		// EmvSwipeEvents always receives this empty table, never null, whatever the result.
		Hashtable<String, String> data = new Hashtable<String, String>();
		// Most cases map to the EmvSwipeTypes constant of the same name. The exceptions are
		// SELECT_APP_FAIL and NOT_ACCEPTED, noted below.
		switch (transactionResult) {
			case APPROVED:
				outcome = EmvSwipeTypes.TransactionResult.APPROVED;
				break;
			case TERMINATED:
				outcome = EmvSwipeTypes.TransactionResult.TERMINATED;
				break;
			case DECLINED:
				outcome = EmvSwipeTypes.TransactionResult.DECLINED;
				break;
			case CANCEL:
				outcome = EmvSwipeTypes.TransactionResult.CANCEL;
				break;
			case CAPK_FAIL:
				outcome = EmvSwipeTypes.TransactionResult.CAPK_FAIL;
				break;
			case NOT_ICC:
				outcome = EmvSwipeTypes.TransactionResult.NOT_ICC;
				break;
			// SELECT_APP_FAIL and any result not listed return without notifying EmvSwipeEvents; NOT_ACCEPTED
			// arrives as DECLINED.
			case SELECT_APP_FAIL:
				return;
			case DEVICE_ERROR:
				outcome = EmvSwipeTypes.TransactionResult.DEVICE_ERROR;
				break;
			case CARD_NOT_SUPPORTED:
				outcome = EmvSwipeTypes.TransactionResult.CARD_NOT_SUPPORTED;
				break;
			case MISSING_MANDATORY_DATA:
				outcome = EmvSwipeTypes.TransactionResult.MISSING_MANDATORY_DATA;
				break;
			case CARD_BLOCKED:
				outcome = EmvSwipeTypes.TransactionResult.CARD_BLOCKED;
				break;
			case NO_EMV_APPS:
				outcome = EmvSwipeTypes.TransactionResult.NO_EMV_APPS;
				break;
			case INVALID_ICC_DATA:
				outcome = EmvSwipeTypes.TransactionResult.INVALID_ICC_DATA;
				break;
			case CONDITION_NOT_SATISFIED:
				outcome = EmvSwipeTypes.TransactionResult.CONDITION_NOT_SATISFIED;
				break;
			case APPLICATION_BLOCKED:
				outcome = EmvSwipeTypes.TransactionResult.APPLICATION_BLOCKED;
				break;
			case ICC_CARD_REMOVED:
				outcome = EmvSwipeTypes.TransactionResult.ICC_CARD_REMOVED;
				break;
			case NOT_ACCEPTED:
				outcome = EmvSwipeTypes.TransactionResult.DECLINED;
				break;
			// Any TransactionResult without a case ends here and is not reported.
			default:
				return;
		}
		events.onReturnTransactionResult(outcome, data);
	}

	@Override
	public final void onReturnUpdateCAPKResult(boolean isSuccess) {
		events.onReturnUpdateCAPKResult(isSuccess);
	}

	@Override
	public final void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus terminalSettingStatus) {
	}

	@Override
	public final void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data) {
		events.onReturnViposBatchExchangeApduResult(data);
	}

	@Override
	public final void onReturnViposExchangeApduResult(String apdu) {
		events.onReturnViposExchangeApduResult(apdu);
	}

	/**
	 * autoConfigSettings is forwarded in both cases. With default settings, AudioSettings keeps
	 * whatever it already held.
	 */
	@Override
	public final void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) {
		// Only non-default settings are passed to AudioSettings.save. EmvSwipeEvents is told in both
		// cases, with the flag.
		if (!isDefaultSettings) {
			AudioSettings.save(autoConfigSettings);
		}
		events.onAutoConfigCompleted(isDefaultSettings, autoConfigSettings);
	}

	@Override
	public final void onAutoConfigError(BBDeviceController.AutoConfigError autoConfigError) {
		// Only INTERRUPTED and PHONE_NOT_SUPPORTED are forwarded. Other auto-config errors are
		// dropped.
		switch (autoConfigError) {
			case INTERRUPTED:
				events.onAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
				break;
			case PHONE_NOT_SUPPORTED:
				events.onAutoConfigError(EmvSwipeTypes.AutoConfigError.PHONE_NOT_SUPPORTED);
		}
	}

	/**
	 * lastProgress is static, so it is shared by every adapter. Both branches go through
	 * EmvSwipeEvents.onAutoConfigProgressUpdate, which stores the value it is given in
	 * lastProgress. As a result, the forwarded value always becomes the new stored value. For
	 * example, a report of 55 after a stored 41 is passed on and leaves 55 stored.
	 */
	@Override
	public final void onAutoConfigProgressUpdate(double percentage) {
		// When the reported progress falls behind, advance the stored value by one step, staying below 100.
		if (percentage < EmvSwipeEvents.lastProgress) {
			// For example, with a stored value of 40 and a report of 30, the stored value becomes
			// 41 and 41 is passed on. At 99 it would reach 100 and drop back, so it holds at 99
			// until the device reports at least that much.
			EmvSwipeEvents.lastProgress += 1.0;
			if (EmvSwipeEvents.lastProgress >= 100.0) {
				EmvSwipeEvents.lastProgress -= 1.0;
			}
			// In the example above, this call stores 41 again, since EmvSwipeEvents assigns the
			// value it receives.
			events.onAutoConfigProgressUpdate(EmvSwipeEvents.lastProgress);
		} else {
			// Reports that meet or exceed the stored value are passed through as is and do not
			// update it.
			events.onAutoConfigProgressUpdate(percentage);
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
		// Only LOW and CRITICALLY_LOW reach EmvSwipeEvents. Any other status is ignored.
		switch (batteryStatus) {
			case LOW:
				events.onBatteryLow(EmvSwipeTypes.BatteryStatus.LOW);
				break;
			case CRITICALLY_LOW:
				events.onBatteryLow(EmvSwipeTypes.BatteryStatus.CRITICALLY_LOW);
		}
	}

	@Override
	public final void onNoDeviceDetected() {
		events.onNoDeviceDetected();
	}

	@Override
	public final void onDeviceHere(boolean isHere) {
		events.onDeviceHere(isHere);
	}

	/**
	 * Plugging in only sets plugEventSeen; nothing is forwarded to EmvSwipeEvents.
	 */
	@Override
	public final void onDevicePlugged() {
		this.plugEventSeen = true;
	}

	@Override
	public final void onDeviceUnplugged() {
		// This class only ever sets the flag to true. Nothing here clears it.
		this.plugEventSeen = true;
	}

	/**
	 * Errors are mapped onto the smaller EmvSwipeTypes.Error set. An error without a case falls to
	 * default and is dropped, so EmvSwipeEvents is never told about it.
	 */
	@Override
	public final void onError(BBDeviceController.Error error, String errorMessage) {
		switch (error) {
			case CMD_NOT_AVAILABLE:
				events.onError(EmvSwipeTypes.Error.CMD_NOT_AVAILABLE, errorMessage);
				break;
			// CMD_NOT_SUPPORT is reported to EmvSwipeEvents as CMD_NOT_AVAILABLE, so it cannot tell the two
			// apart.
			case CMD_NOT_SUPPORT:
				events.onError(EmvSwipeTypes.Error.CMD_NOT_AVAILABLE, errorMessage);
				break;
			case TIMEOUT:
				events.onError(EmvSwipeTypes.Error.TIMEOUT, errorMessage);
				break;
			case DEVICE_BUSY:
				events.onError(EmvSwipeTypes.Error.DEVICE_BUSY, errorMessage);
				break;
			// WAITING_FOR_DEVICE is reported as DEVICE_BUSY.
			case WAITING_FOR_DEVICE:
				events.onError(EmvSwipeTypes.Error.DEVICE_BUSY, errorMessage);
				break;
			case INPUT_INVALID:
				events.onError(EmvSwipeTypes.Error.INPUT_INVALID, errorMessage);
				break;
			case CRC_ERROR:
				events.onError(EmvSwipeTypes.Error.CRC_ERROR, errorMessage);
				break;
			case COMM_ERROR:
				events.onError(EmvSwipeTypes.Error.COMM_ERROR, errorMessage);
				break;
			case FAIL_TO_START_AUDIO:
				// The flag is cleared before EmvSwipeEvents is notified, so code run from its error
				// handling already sees it as false.
				EmvSwipeEvents.audioStarted = false;
				events.onError(EmvSwipeTypes.Error.FAIL_TO_START_AUDIO, errorMessage);
				break;
			case VOLUME_WARNING_NOT_ACCEPTED:
				events.onError(EmvSwipeTypes.Error.VOLUME_WARNING_NOT_ACCEPTED, errorMessage);
				break;
			case UNKNOWN:
				events.onError(EmvSwipeTypes.Error.UNKNOWN, errorMessage);
				break;
			default:
				break;
		}
	}

	/**
	 * Debug messages are discarded, and so are the production-test callbacks below.
	 */
	@Override
	public final void onDebug(String s) {
	}

	@Override
	public final void onProductionTest(BBDeviceController.ProductionTestItem item, String message) {
	}

	@Override
	public final void onProductionTestResult(
			BBDeviceController.ProductionTestItem item,
			BBDeviceController.ProductionTestResult result,
			String message) {
	}

	@Override
	public final void onProductionTestCancel(BBDeviceController.ProductionTestItem item, boolean isSuccess) {
	}
}
