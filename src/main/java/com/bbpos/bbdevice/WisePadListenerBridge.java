/*
 * Receives each WisePadControllerListener callback and turns it into at most one call on the
 * BBDeviceController given at construction, which is the only state the bridge holds. A callback
 * takes one of three paths: it returns at once, it passes its arguments straight to a controller
 * method, or it first converts a WisePad enum and then forwards it. Conversion is done either by a
 * local switch, which yields null for a null or unmatched value, or by an EnumConverter method.
 * Every call is a plain synchronous call, so the controller sees events on the thread and in the
 * order in which WisePadController delivers them.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;

import com.bbpos.wisepad.WisePadController;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Adapts WisePadController callbacks to BBDeviceController notify calls, translating each WisePad
 * enum into the BBDeviceController enum of the same name. Callbacks with empty bodies are dropped
 * and never reach the controller.
 */
final class WisePadListenerBridge implements WisePadController.WisePadControllerListener {

	/**
	 * Set once in the constructor and never reassigned in this class; every forwarding callback
	 * reads it, so all events go to this one controller.
	 */
	private BBDeviceController controller;

	/**
	 * Every forwarding method dereferences this controller, so a null here throws on the first
	 * callback that forwards.
	 */
	protected WisePadListenerBridge(BBDeviceController controller) {
		// The reference is stored as given, with no null check, so a bad controller only shows up
		// later, when a callback forwards.
		this.controller = controller;
	}

	@Override
	public void onWaitingForCard(WisePadController.CheckCardMode checkCardMode) {
		// A null mode, or any constant not listed below, stays null and is still forwarded, so the
		// controller must accept a null mode.
		BBDeviceController.CheckCardMode mode = null;
		// This guard is required because a Java switch on a null enum reference throws
		// NullPointerException; with it, a null mode is simply forwarded as null.
		if (checkCardMode != null) {
			switch (checkCardMode) {
				case SWIPE_OR_INSERT:
					mode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
					break;
				case INSERT:
					mode = BBDeviceController.CheckCardMode.INSERT;
					break;
				case TAP:
					mode = BBDeviceController.CheckCardMode.TAP;
					break;
				case SWIPE:
					mode = BBDeviceController.CheckCardMode.SWIPE;
					break;
			}
		}
		// Exactly one notify call happens per callback, whether or not a case matched.
		controller.notifyWaitingForCard(mode);
	}

	/**
	 * Dropped, so a reprint-or-next prompt from the device never reaches the controller through
	 * this bridge.
	 */
	@Override
	public void onWaitingReprintOrPrintNext() {
	}

	@Override
	@Deprecated
	public void onBTv2Detected() {
	}

	/**
	 * The Bluetooth v2 scan list is dropped here, so discovered devices are not passed on by this
	 * bridge.
	 */
	@Override
	public void onBTv2DeviceListRefresh(List<BluetoothDevice> foundDevices) {
	}

	@Override
	public void onBTv2Connected(BluetoothDevice bluetoothDevice) {
		// The device argument is discarded; the controller only learns that a connection happened.
		controller.notifyBtv2Connected();
	}

	@Override
	@Deprecated
	public void onBTv2DeviceNotFound() {
	}

	/**
	 * The v2 disconnect is not forwarded, so through this bridge the controller hears about v2
	 * connects but not disconnects.
	 */
	@Override
	public void onBTv2Disconnected() {
	}

	/**
	 * Scan stop and scan timeout for v2 are both dropped, so a scan that ends is not reported
	 * here.
	 */
	@Override
	public void onBTv2ScanStopped() {
	}

	@Override
	public void onBTv2ScanTimeout() {
	}

	/**
	 * As with v2, the v4 device list is dropped.
	 */
	@Override
	public void onBTv4DeviceListRefresh(List<BluetoothDevice> foundDevices) {
	}

	/**
	 * Unlike the v2 callback, this one carries no device argument, and it maps straight to
	 * notifyBtv4Connected.
	 */
	@Override
	public void onBTv4Connected() {
		controller.notifyBtv4Connected();
	}

	/**
	 * The v4 disconnect, scan stop and scan timeout are all dropped, matching the v2 callbacks.
	 */
	@Override
	public void onBTv4Disconnected() {
	}

	@Override
	public void onBTv4ScanStopped() {
	}

	@Override
	public void onBTv4ScanTimeout() {
	}

	@Override
	public void onReturnCheckCardResult(WisePadController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
		// Conversion goes through EnumConverter, the same mapping used for the masked PAN
		// callback, so both report card results identically.
		controller.notifyCheckCardResult(EnumConverter.convertCheckCardResult(checkCardResult), decodeData);
	}

	/**
	 * The success flag passes through unchanged.
	 */
	@Override
	public void onReturnCancelCheckCardResult(boolean isSuccess) {
		controller.notifyCancelCheckCardResult(isSuccess);
	}

	/**
	 * Both the start result and the ksn string are dropped, so the controller gets no start-EMV
	 * result from this bridge.
	 */
	@Override
	public void onReturnStartEmvResult(WisePadController.StartEmvResult result, String ksn) {
	}

	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoTable) {
		// The same Hashtable reference is handed on; no copy is made here, so changes the
		// controller makes are visible to whoever still holds the table.
		controller.notifyDeviceInfo(deviceInfoTable);
	}

	/**
	 * Transaction and load logs are both dropped.
	 */
	@Override
	public void onReturnEmvTransactionLog(String[] transactionLogs) {
	}

	@Override
	public void onReturnEmvLoadLog(String[] loadLogs) {
	}

	/**
	 * Only the two-argument overload below forwards; this deprecated one-argument form does
	 * nothing.
	 */
	@Override
	@Deprecated
	public void onReturnTransactionResult(WisePadController.TransactionResult transResult) {
	}

	@Override
	public void onReturnTransactionResult(WisePadController.TransactionResult transResult, Hashtable<String, String> data) {
		// Same pattern as the other switches: a null or unlisted result is forwarded as null.
		BBDeviceController.TransactionResult result = null;
		// Null guard for the same reason as in onWaitingForCard: switching on null would throw.
		if (transResult != null) {
			// Each of the sixteen cases maps to the controller constant of the same name; for
			// example DECLINED gives TransactionResult.DECLINED.
			switch (transResult) {
				case APPROVED:
					result = BBDeviceController.TransactionResult.APPROVED;
					break;
				case TERMINATED:
					result = BBDeviceController.TransactionResult.TERMINATED;
					break;
				case DECLINED:
					result = BBDeviceController.TransactionResult.DECLINED;
					break;
				case CANCEL:
					result = BBDeviceController.TransactionResult.CANCEL;
					break;
				case CAPK_FAIL:
					result = BBDeviceController.TransactionResult.CAPK_FAIL;
					break;
				case NOT_ICC:
					result = BBDeviceController.TransactionResult.NOT_ICC;
					break;
				case SELECT_APP_FAIL:
					result = BBDeviceController.TransactionResult.SELECT_APP_FAIL;
					break;
				case DEVICE_ERROR:
					result = BBDeviceController.TransactionResult.DEVICE_ERROR;
					break;
				case CARD_NOT_SUPPORTED:
					result = BBDeviceController.TransactionResult.CARD_NOT_SUPPORTED;
					break;
				case MISSING_MANDATORY_DATA:
					result = BBDeviceController.TransactionResult.MISSING_MANDATORY_DATA;
					break;
				case CARD_BLOCKED:
					result = BBDeviceController.TransactionResult.CARD_BLOCKED;
					break;
				case INVALID_ICC_DATA:
					result = BBDeviceController.TransactionResult.INVALID_ICC_DATA;
					break;
				case APPLICATION_BLOCKED:
					result = BBDeviceController.TransactionResult.APPLICATION_BLOCKED;
					break;
				case CONDITION_NOT_SATISFIED:
					result = BBDeviceController.TransactionResult.CONDITION_NOT_SATISFIED;
					break;
				case ICC_CARD_REMOVED:
					result = BBDeviceController.TransactionResult.ICC_CARD_REMOVED;
					break;
				case NO_EMV_APPS:
					result = BBDeviceController.TransactionResult.NO_EMV_APPS;
					break;
			}
		}
		// The data table passed with the result is not forwarded; only the mapped result reaches
		// the controller.
		controller.notifyTransactionResult(result);
	}

	@Override
	public void onReturnBatchData(String tlv) {
		// The TLV string passes through as received.
		controller.notifyBatchData(tlv);
	}

	/**
	 * The deprecated transaction log callback is dropped; batch and reversal data are forwarded by
	 * their own methods.
	 */
	@Override
	@Deprecated
	public void onReturnTransactionLog(String tlv) {
	}

	@Override
	public void onReturnReversalData(String tlv) {
		// Reversal TLV is forwarded unchanged, in the same way as the batch data.
		controller.notifyReversalData(tlv);
	}

	@Override
	public void onReturnAmountConfirmResult(boolean isConfirmed) {
		// The confirmation flag passes through unchanged.
		controller.notifyAmountConfirmResult(isConfirmed);
	}

	@Override
	public void onReturnPinEntryResult(WisePadController.PinEntryResult pinEntryResult, Hashtable<String, String> data) {
		// A null or unlisted PIN result is forwarded as null, with the data table still passed
		// along.
		BBDeviceController.PinEntryResult result = null;
		if (pinEntryResult != null) {
			// Eight cases yield seven distinct controller values, because two of them produce
			// BYPASS.
			switch (pinEntryResult) {
				case ENTERED:
					result = BBDeviceController.PinEntryResult.ENTERED;
					break;
				case BYPASS:
					result = BBDeviceController.PinEntryResult.BYPASS;
					break;
				case CANCEL:
					result = BBDeviceController.PinEntryResult.CANCEL;
					break;
				case TIMEOUT:
					result = BBDeviceController.PinEntryResult.TIMEOUT;
					break;
				case KEY_ERROR:
					result = BBDeviceController.PinEntryResult.KEY_ERROR;
					break;
				// BYPASS_ATP is reported as plain BYPASS, so the controller cannot tell the two
				// apart.
				case BYPASS_ATP:
					result = BBDeviceController.PinEntryResult.BYPASS;
					break;
				case WRONG_PIN_LENGTH:
					result = BBDeviceController.PinEntryResult.WRONG_PIN_LENGTH;
					break;
				case INCORRECT_PIN:
					result = BBDeviceController.PinEntryResult.INCORRECT_PIN;
					break;
			}
		}
		// The data table is forwarded even when the mapped result is null.
		controller.notifyPinEntryResult(result, data);
	}

	@Override
	public void onReturnPrintResult(WisePadController.PrintResult printerResult) {
		// A null or unlisted print result is forwarded as null.
		BBDeviceController.PrintResult result = null;
		if (printerResult != null) {
			// Five cases, each mapped by name; for example OVERHEAT gives PrintResult.OVERHEAT.
			switch (printerResult) {
				case SUCCESS:
					result = BBDeviceController.PrintResult.SUCCESS;
					break;
				case NO_PAPER:
					result = BBDeviceController.PrintResult.NO_PAPER;
					break;
				case WRONG_CMD:
					result = BBDeviceController.PrintResult.WRONG_CMD;
					break;
				case OVERHEAT:
					result = BBDeviceController.PrintResult.OVERHEAT;
					break;
				case PRINTER_ERROR:
					result = BBDeviceController.PrintResult.PRINTER_ERROR;
					break;
			}
		}
		controller.notifyPrintResult(result);
	}

	@Override
	public void onReturnAmount(Hashtable<String, String> data) {
		controller.notifyAmount(data);
	}

	@Override
	public void onReturnUpdateTerminalSettingResult(WisePadController.TerminalSettingStatus terminalSettingStatus) {
		// Update and read results use the same EnumConverter method, so a status converts
		// identically in both callbacks.
		controller.notifyUpdateTerminalSettingResult(EnumConverter.convertTerminalSettingStatus(terminalSettingStatus));
	}

	@Override
	public void onReturnReadTerminalSettingResult(WisePadController.TerminalSettingStatus terminalSettingStatus, String value) {
		// The value string is forwarded whatever the status is, so the controller must check the
		// status before trusting the value.
		controller.notifyReadTerminalSettingResult(EnumConverter.convertTerminalSettingStatus(terminalSettingStatus), value);
	}

	@Override
	public void onReturnEnableInputAmountResult(boolean isSuccess) {
		// The enable and disable results each forward a plain success flag.
		controller.notifyEnableInputAmountResult(isSuccess);
	}

	@Override
	public void onReturnDisableInputAmountResult(boolean isSuccess) {
		controller.notifyDisableInputAmountResult(isSuccess);
	}

	@Override
	public void onReturnPhoneNumber(WisePadController.PhoneEntryResult phoneEntryResult, String phoneNumber) {
		// A null or unlisted phone entry result is forwarded as null, with the phone number still
		// passed along.
		BBDeviceController.PhoneEntryResult result = null;
		if (phoneEntryResult != null) {
			switch (phoneEntryResult) {
				case ENTERED:
					result = BBDeviceController.PhoneEntryResult.ENTERED;
					break;
				case CANCEL:
					result = BBDeviceController.PhoneEntryResult.CANCEL;
					break;
				case TIMEOUT:
					result = BBDeviceController.PhoneEntryResult.TIMEOUT;
					break;
				case WRONG_LENGTH:
					result = BBDeviceController.PhoneEntryResult.WRONG_LENGTH;
					break;
				case BYPASS:
					result = BBDeviceController.PhoneEntryResult.BYPASS;
					break;
			}
		}
		// The phone number is forwarded even when the result maps to null.
		controller.notifyPhoneNumber(result, phoneNumber);
	}

	@Override
	public void onReturnEmvCardBalance(boolean isSuccess, String encTags) {
		// The success flag and encTags string are forwarded unchanged; the card data result below
		// follows the same shape.
		controller.notifyEmvCardBalance(isSuccess, encTags);
	}

	@Override
	public void onReturnEmvCardDataResult(boolean isSuccess, String encTags) {
		controller.notifyEmvCardDataResult(isSuccess, encTags);
	}

	@Override
	public void onReturnEmvCardNumber(String cardNumber) {
		// The card number string passes through as received.
		controller.notifyEmvCardNumber(cardNumber);
	}

	@Override
	public void onReturnMagStripeCardNumber(WisePadController.CheckCardResult checkCardResult, String maskedPAN) {
		// Only the result enum is converted; the masked PAN string is forwarded as received.
		controller.notifyMagStripeCardNumber(EnumConverter.convertCheckCardResult(checkCardResult), maskedPAN);
	}

	@Override
	public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> encryptedData) {
		// The encrypted data table is forwarded by reference together with the flag.
		controller.notifyEncryptDataResult(isSuccess, encryptedData);
	}

	/**
	 * The session key injection result is dropped.
	 */
	@Override
	public void onReturnInjectSessionKeyResult(boolean isSuccess) {
	}

	/**
	 * Both the batch and the single APDU exchange results are dropped.
	 */
	@Override
	public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> maskedEncAPDUResp) {
	}

	@Override
	public void onReturnViposExchangeApduResult(String maskedEncAPDUResp) {
	}

	/**
	 * The ICC power-on and power-off results and both APDU result callbacks below are dropped, so
	 * none of their data reaches the controller.
	 */
	@Override
	public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
	}

	@Override
	public void onReturnPowerOffIccResult(boolean isSuccess) {
	}

	@Override
	public void onReturnApduResult(boolean isSuccess, String apduResponse, int apduResponseLength) {
	}

	@Override
	public void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apduResponse) {
	}

	@Override
	public void onRequestSelectApplication(ArrayList<String> appList) {
		// The second argument is always false on this path.
		controller.notifySelectApplication(appList, false);
	}

	@Override
	public void onRequestSetAmount() {
		// No arguments; the controller is only asked to supply an amount.
		controller.notifySetAmount();
	}

	@Override
	public void onRequestPinEntry(WisePadController.PinEntrySource pinEntrySource) {
		// A null or unlisted source is forwarded as null.
		BBDeviceController.PinEntrySource source = null;
		if (pinEntrySource != null) {
			// Two cases, PHONE and KEYPAD, each mapped by name.
			switch (pinEntrySource) {
				case PHONE:
					source = BBDeviceController.PinEntrySource.PHONE;
					break;
				case KEYPAD:
					source = BBDeviceController.PinEntrySource.KEYPAD;
					break;
			}
		}
		controller.notifyRequestPinEntry(source);
	}

	@Override
	public void onRequestCheckServerConnectivity() {
		// Answers the connectivity check at once with true through the static serverConnectivity,
		// without consulting the controller or any listener.
		BBDeviceController.serverConnectivity.sendServerConnectivity(true);
	}

	@Override
	public void onRequestOnlineProcess(String tlv) {
		// The TLV for online processing is forwarded unchanged.
		controller.notifyOnlineProcess(tlv);
	}

	@Override
	public void onRequestTerminalTime() {
		// The terminal time request is forwarded with no arguments.
		controller.notifyTerminalTime();
	}

	/**
	 * The deprecated refer request is dropped along with its referData.
	 */
	@Override
	@Deprecated
	public void onRequestReferProcess(String referData) {
	}

	@Override
	public void onRequestDisplayText(WisePadController.DisplayText displayText) {
		// A null or unlisted display text is forwarded as null, so any new WisePad text constant
		// needs a case here to be shown.
		BBDeviceController.DisplayText text = null;
		if (displayText != null) {
			// Thirty-five cases, each mapped to the controller constant of the same name; for
			// example WELCOME gives DisplayText.WELCOME.
			switch (displayText) {
				case AMOUNT_OK_OR_NOT:
					text = BBDeviceController.DisplayText.AMOUNT_OK_OR_NOT;
					break;
				case APPROVED:
					text = BBDeviceController.DisplayText.APPROVED;
					break;
				case CALL_YOUR_BANK:
					text = BBDeviceController.DisplayText.CALL_YOUR_BANK;
					break;
				case CANCEL_OR_ENTER:
					text = BBDeviceController.DisplayText.CANCEL_OR_ENTER;
					break;
				case CARD_ERROR:
					text = BBDeviceController.DisplayText.CARD_ERROR;
					break;
				case DECLINED:
					text = BBDeviceController.DisplayText.DECLINED;
					break;
				case ENTER_PIN:
					text = BBDeviceController.DisplayText.ENTER_PIN;
					break;
				case INCORRECT_PIN:
					text = BBDeviceController.DisplayText.INCORRECT_PIN;
					break;
				case INSERT_CARD:
					text = BBDeviceController.DisplayText.INSERT_CARD;
					break;
				case NOT_ACCEPTED:
					text = BBDeviceController.DisplayText.NOT_ACCEPTED;
					break;
				case PIN_OK:
					text = BBDeviceController.DisplayText.PIN_OK;
					break;
				case PLEASE_WAIT:
					text = BBDeviceController.DisplayText.PLEASE_WAIT;
					break;
				case PROCESSING_ERROR:
					text = BBDeviceController.DisplayText.PROCESSING_ERROR;
					break;
				case REMOVE_CARD:
					text = BBDeviceController.DisplayText.REMOVE_CARD;
					break;
				case USE_CHIP_READER:
					text = BBDeviceController.DisplayText.USE_CHIP_READER;
					break;
				case USE_MAG_STRIPE:
					text = BBDeviceController.DisplayText.USE_MAG_STRIPE;
					break;
				case TRY_AGAIN:
					text = BBDeviceController.DisplayText.TRY_AGAIN;
					break;
				case REFER_TO_YOUR_PAYMENT_DEVICE:
					text = BBDeviceController.DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE;
					break;
				case TRANSACTION_TERMINATED:
					text = BBDeviceController.DisplayText.TRANSACTION_TERMINATED;
					break;
				case TRY_ANOTHER_INTERFACE:
					text = BBDeviceController.DisplayText.TRY_ANOTHER_INTERFACE;
					break;
				case ONLINE_REQUIRED:
					text = BBDeviceController.DisplayText.ONLINE_REQUIRED;
					break;
				case PROCESSING:
					text = BBDeviceController.DisplayText.PROCESSING;
					break;
				case WELCOME:
					text = BBDeviceController.DisplayText.WELCOME;
					break;
				case PRESENT_ONLY_ONE_CARD:
					text = BBDeviceController.DisplayText.PRESENT_ONLY_ONE_CARD;
					break;
				case CAPK_LOADING_FAILED:
					text = BBDeviceController.DisplayText.CAPK_LOADING_FAILED;
					break;
				case LAST_PIN_TRY:
					text = BBDeviceController.DisplayText.LAST_PIN_TRY;
					break;
				case SELECT_ACCOUNT:
					text = BBDeviceController.DisplayText.SELECT_ACCOUNT;
					break;
				case ENTER_AMOUNT:
					text = BBDeviceController.DisplayText.ENTER_AMOUNT;
					break;
				case INSERT_OR_TAP_CARD:
					text = BBDeviceController.DisplayText.INSERT_OR_TAP_CARD;
					break;
				case APPROVED_PLEASE_SIGN:
					text = BBDeviceController.DisplayText.APPROVED_PLEASE_SIGN;
					break;
				case TAP_CARD_AGAIN:
					text = BBDeviceController.DisplayText.TAP_CARD_AGAIN;
					break;
				case AUTHORISING:
					text = BBDeviceController.DisplayText.AUTHORISING;
					break;
				case INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD:
					text = BBDeviceController.DisplayText.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD;
					break;
				case INSERT_OR_SWIPE_CARD:
					text = BBDeviceController.DisplayText.INSERT_OR_SWIPE_CARD;
					break;
				case MULTIPLE_CARDS_DETECTED:
					text = BBDeviceController.DisplayText.MULTIPLE_CARDS_DETECTED;
					break;
			}
		}
		controller.notifyDisplayText(text);
	}

	@Override
	public void onRequestClearDisplay() {
		// The clear request is forwarded with no arguments.
		controller.notifyClearDisplay();
	}

	/**
	 * The deprecated advice request is dropped along with its tags.
	 */
	@Override
	@Deprecated
	public void onRequestAdviceProcess(String emvTags) {
	}

	@Override
	public void onRequestVerifyID(String reason) {
		// The reason string is forwarded unchanged.
		controller.notifyVerifyId(reason);
	}

	@Override
	public void onRequestFinalConfirm() {
		// The final confirmation request is forwarded with no arguments.
		controller.notifyFinalConfirm();
	}

	@Override
	@Deprecated
	public void onRequestInsertCard() {
		// The deprecated insert request is reported as waiting for a card in INSERT mode, the same
		// as onWaitingForCard(INSERT).
		controller.notifyWaitingForCard(BBDeviceController.CheckCardMode.INSERT);
	}

	@Override
	public void onRequestPrintData(int index, boolean isReprint) {
		// Unlike the other forwards, this calls controller.onRequestPrintData rather than a notify
		// method.
		controller.onRequestPrintData(index, isReprint);
	}

	@Override
	public void onPrintDataCancelled() {
		// The cancel and end signals for print data each map to their own notify call, with no
		// arguments.
		controller.notifyPrintDataCancelled();
	}

	@Override
	public void onPrintDataEnd() {
		controller.notifyPrintDataEnd();
	}

	@Override
	public void onBatteryLow(WisePadController.BatteryStatus batteryStatus) {
		// A null or unlisted battery status is forwarded as null.
		BBDeviceController.BatteryStatus status = null;
		if (batteryStatus != null) {
			// Only LOW and CRITICALLY_LOW are mapped.
			switch (batteryStatus) {
				case LOW:
					status = BBDeviceController.BatteryStatus.LOW;
					break;
				case CRITICALLY_LOW:
					status = BBDeviceController.BatteryStatus.CRITICALLY_LOW;
					break;
			}
		}
		controller.notifyBatteryLow(status);
	}

	@Override
	public void onAudioDeviceNotFound() {
		// The audio device not-found event is forwarded with no arguments.
		controller.notifyAudioDeviceNotFound();
	}

	/**
	 * Plug and unplug events are not forwarded to the controller.
	 */
	@Override
	public void onDevicePlugged() {
	}

	/**
	 * Unplug events are dropped, the same as plug events.
	 */
	@Override
	public void onDeviceUnplugged() {
	}

	@Override
	public void onError(WisePadController.Error errorState, String errorMessage) {
		// Several WisePad errors collapse into one code. Out of range, invalid format, zero
		// values, invalid input and cashback not supported all become INPUT_INVALID.
		// TRANSACTION_FAIL and ILLEGAL_FUNCTION both become ILLEGAL_STATE. A null or unlisted
		// error is forwarded as null, with its message still passed along.
		BBDeviceController.Error mappedError = null;
		if (errorState != null) {
			// Twenty cases collapse into fifteen distinct controller errors, so a handler
			// switching on the mapped error cannot tell apart the sources that share one.
			switch (errorState) {
				case UNKNOWN:
					mappedError = BBDeviceController.Error.UNKNOWN;
					break;
				case CMD_NOT_AVAILABLE:
					mappedError = BBDeviceController.Error.CMD_NOT_AVAILABLE;
					break;
				case TIMEOUT:
					mappedError = BBDeviceController.Error.TIMEOUT;
					break;
				case DEVICE_BUSY:
					mappedError = BBDeviceController.Error.DEVICE_BUSY;
					break;
				case INPUT_OUT_OF_RANGE:
					mappedError = BBDeviceController.Error.INPUT_INVALID;
					break;
				case INPUT_INVALID_FORMAT:
					mappedError = BBDeviceController.Error.INPUT_INVALID;
					break;
				case INPUT_ZERO_VALUES:
					mappedError = BBDeviceController.Error.INPUT_INVALID;
					break;
				case INPUT_INVALID:
					mappedError = BBDeviceController.Error.INPUT_INVALID;
					break;
				case CASHBACK_NOT_SUPPORTED:
					mappedError = BBDeviceController.Error.INPUT_INVALID;
					break;
				case CRC_ERROR:
					mappedError = BBDeviceController.Error.CRC_ERROR;
					break;
				case COMM_ERROR:
					mappedError = BBDeviceController.Error.COMM_ERROR;
					break;
				case FAIL_TO_START_BTV2:
					mappedError = BBDeviceController.Error.FAIL_TO_START_BTV2;
					break;
				case FAIL_TO_START_BTV4:
					mappedError = BBDeviceController.Error.FAIL_TO_START_BTV4;
					break;
				case FAIL_TO_START_AUDIO:
					mappedError = BBDeviceController.Error.FAIL_TO_START_AUDIO;
					break;
				case INVALID_FUNCTION_IN_CURRENT_MODE:
					mappedError = BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_MODE;
					break;
				case UNINITIALIZED:
					// UNINITIALIZED is renamed here to COMM_LINK_UNINITIALIZED.
					mappedError = BBDeviceController.Error.COMM_LINK_UNINITIALIZED;
					break;
				case TRANSACTION_FAIL:
					mappedError = BBDeviceController.Error.ILLEGAL_STATE;
					break;
				case ILLEGAL_FUNCTION:
					mappedError = BBDeviceController.Error.ILLEGAL_STATE;
					break;
				case BTV4_NOT_SUPPORTED:
					mappedError = BBDeviceController.Error.BTV4_NOT_SUPPORTED;
					break;
				// A serial start failure keeps its own code, unlike the input errors above.
				case FAIL_TO_START_SERIAL:
					mappedError = BBDeviceController.Error.FAIL_TO_START_SERIAL;
					break;
			}
		}
		// One notifyError call happens per callback, with the original message string forwarded
		// unchanged.
		controller.notifyError(mappedError, errorMessage);
	}
}
