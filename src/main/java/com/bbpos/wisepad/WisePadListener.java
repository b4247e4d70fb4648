/*
 * Adapts BBDeviceController callbacks onto the WisePadController that owns this listener. Each SDK
 * event does one of three things: it calls one controller handle method, it maps an SDK enum
 * constant onto the controller's same-named or nearest constant and forwards it with the payload,
 * or it does nothing. Control runs from the SDK into the controller, and the listener keeps no
 * state beyond the controller reference. Constants that a switch does not list, or lists with only
 * a break, are dropped without any controller call. The one static call, in onDebug, goes to
 * WisePadController rather than to the instance.
 */
package com.bbpos.wisepad;

import android.bluetooth.BluetoothDevice;

import com.bbpos.bbdevice.BBDeviceController.AutoConfigError;
import com.bbpos.bbdevice.BBDeviceController.BBDeviceControllerListener;
import com.bbpos.bbdevice.BBDeviceController.BatteryStatus;
import com.bbpos.bbdevice.BBDeviceController.CheckCardMode;
import com.bbpos.bbdevice.BBDeviceController.CheckCardResult;
import com.bbpos.bbdevice.BBDeviceController.DisplayText;
import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.BBDeviceController.PhoneEntryResult;
import com.bbpos.bbdevice.BBDeviceController.PinEntryResult;
import com.bbpos.bbdevice.BBDeviceController.PinEntrySource;
import com.bbpos.bbdevice.BBDeviceController.PrintResult;
import com.bbpos.bbdevice.BBDeviceController.ProductionTestItem;
import com.bbpos.bbdevice.BBDeviceController.ProductionTestResult;
import com.bbpos.bbdevice.BBDeviceController.TerminalSettingStatus;
import com.bbpos.bbdevice.BBDeviceController.TransactionResult;
import com.bbpos.bbdevice.CAPK;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Internal BBDeviceControllerListener used by WisePadController.
 * Translates BBDeviceController callbacks and their enums into the corresponding WisePadController calls.
 */
final class WisePadListener implements BBDeviceControllerListener {
	
	/**
	 * Set once by the constructor and never reassigned in this class. Every forwarding call
	 * dereferences it, so a null controller fails on the first forwarded event rather than at
	 * construction.
	 */
	private WisePadController controller;
	
	/**
	 * Only code in com.bbpos.wisepad can construct this, since the class is package-private. The
	 * given controller receives every event this listener forwards.
	 */
	protected WisePadListener(WisePadController controller) {
		this.controller = controller;
	}
	
	/**
	 * Classic Bluetooth discovery results produce no controller call; device lists are not
	 * reported through this listener.
	 */
	public final void onBTv2DeviceListRefresh(List<BluetoothDevice> foundDevices) {
	}
	
	/**
	 * A classic connection goes through the generic handleBluetoothConnected with mode CLASSIC.
	 * The version-4 path at onBTv4Connected uses its own handler, which takes no mode argument.
	 */
	public final void onBTv2Connected() {
		controller.handleBluetoothConnected(ConnectedBluetoothMode.CLASSIC);
	}
	
	/**
	 * Classic disconnection goes to a dedicated handler, but the version-4 disconnect callback
	 * below is empty. The controller therefore hears only of classic disconnects from this
	 * listener.
	 */
	public final void onBTv2Disconnected() {
		controller.handleBTv2Disconnected();
	}
	
	/**
	 * Scan stop and scan timeout for classic Bluetooth, here and in the next method, produce no
	 * controller call.
	 */
	public final void onBTv2ScanStopped() {
	}
	
	public final void onBTv2ScanTimeout() {
	}
	
	/**
	 * Version-4 discovery, disconnect, scan stop and scan timeout are all empty here and below;
	 * only onBTv4Connected reaches the controller.
	 */
	public final void onBTv4DeviceListRefresh(List<BluetoothDevice> foundDevices) {
	}
	
	public final void onBTv4Connected() {
		controller.handleBTv4Connected();
	}
	
	public final void onBTv4Disconnected() {
	}
	
	public final void onBTv4ScanStopped() {
	}
	
	public final void onBTv4ScanTimeout() {
	}
	
	/**
	 * Serial connect and disconnect each map one-to-one onto a controller handler with no
	 * argument.
	 */
	public final void onSerialConnected() {
		controller.handleSerialConnected();
	}
	
	public final void onSerialDisconnected() {
		controller.handleSerialDisconnected();
	}
	
	/**
	 * Maps the SDK CheckCardMode onto the controller's nested enum of the same name. The two types
	 * share constant names but are distinct classes, which is why the target is written fully
	 * qualified. A mode not listed falls to default, and the controller is not told the reader is
	 * waiting. As with every switch in this class, a null argument throws NullPointerException
	 * before any case runs.
	 */
	public final void onWaitingForCard(CheckCardMode checkCardMode) {
		switch (checkCardMode) {
		case INSERT:
			controller.handleWaitingForCard(com.bbpos.wisepad.WisePadController.CheckCardMode.INSERT);
			break;
		case SWIPE:
			controller.handleWaitingForCard(com.bbpos.wisepad.WisePadController.CheckCardMode.SWIPE);
			break;
		case SWIPE_OR_INSERT:
			controller.handleWaitingForCard(com.bbpos.wisepad.WisePadController.CheckCardMode.SWIPE_OR_INSERT);
			break;
		case TAP:
			controller.handleWaitingForCard(com.bbpos.wisepad.WisePadController.CheckCardMode.TAP);
			break;
		default:
			break;
		}
	}
	
	public final void onWaitingReprintOrPrintNext() {
		controller.handleWaitingReprintOrPrintNext();
	}
	
	/**
	 * Batch, online-process and reversal detection notices, here and in the next two methods, are
	 * ignored. The data callbacks onReturnBatchData, onRequestOnlineProcess and
	 * onReturnReversalData are the ones that are forwarded.
	 */
	public final void onBatchDataDetected()
	{
		
	}
	
	public final void onOnlineProcessDataDetected()
	{
		
	}
	
	public final void onReversalDataDetected()
	{
		
	}

	public final void onRequestClearDisplay() {
		controller.handleRequestClearDisplay();
	}
	
	/**
	 * The asterisk count passes through with no range check, so zero or negative values reach the
	 * controller as given.
	 */
	public final void onRequestDisplayAsterix(int numAsterix) {
		controller.handleRequestDisplayAsterix(numAsterix);
	}
	
	/**
	 * Translates a display prompt into the controller's DisplayText constant of the same name.
	 * Three cases differ: AMOUNT and ENTER_AMOUNT are dropped, and ENTER_PIN is turned into a
	 * keypad PIN-entry request instead of display text.
	 */
	public final void onRequestDisplayText(DisplayText displayText) {
		switch (displayText) {
		// Amount prompts produce no controller call at all, unlike every other listed text.
		case AMOUNT:
			break;
		case AMOUNT_OK_OR_NOT:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.AMOUNT_OK_OR_NOT);
			break;
		case APPROVED:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.APPROVED);
			break;
		case CALL_YOUR_BANK:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.CALL_YOUR_BANK);
			break;
		case CANCEL_OR_ENTER:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.CANCEL_OR_ENTER);
			break;
		case CARD_ERROR:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.CARD_ERROR);
			break;
		case DECLINED:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.DECLINED);
			break;
		case ENTER_AMOUNT:
			break;
		// ENTER_PIN becomes handleRequestPinEntry(KEYPAD), the same call onRequestPinEntry makes
		// for KEYPAD. As a result, no ENTER_PIN display text reaches the controller from this
		// listener.
		case ENTER_PIN:
			controller.handleRequestPinEntry(com.bbpos.wisepad.WisePadController.PinEntrySource.KEYPAD);
			break;
		case INCORRECT_PIN:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.INCORRECT_PIN);
			break;
		case INSERT_CARD:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.INSERT_CARD);
			break;
		case NOT_ACCEPTED:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.NOT_ACCEPTED);
			break;
		case PIN_OK:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.PIN_OK);
			break;
		case PLEASE_WAIT:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.PLEASE_WAIT);
			break;
		case PROCESSING_ERROR:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.PROCESSING_ERROR);
			break;
		case REMOVE_CARD:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.REMOVE_CARD);
			break;
		case USE_CHIP_READER:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.USE_CHIP_READER);
			break;
		case USE_MAG_STRIPE:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.USE_MAG_STRIPE);
			break;
		case TRY_AGAIN:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.TRY_AGAIN);
			break;
		case REFER_TO_YOUR_PAYMENT_DEVICE:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE);
			break;
		case TRANSACTION_TERMINATED:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.TRANSACTION_TERMINATED);
			break;
		case TRY_ANOTHER_INTERFACE:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.TRY_ANOTHER_INTERFACE);
			break;
		case ONLINE_REQUIRED:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.ONLINE_REQUIRED);
			break;
		case PROCESSING:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.PROCESSING);
			break;
		case WELCOME:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.WELCOME);
			break;
		case PRESENT_ONLY_ONE_CARD:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.PRESENT_ONLY_ONE_CARD);
			break;
		case CAPK_LOADING_FAILED:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.CAPK_LOADING_FAILED);
			break;
		case LAST_PIN_TRY:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.LAST_PIN_TRY);
			break;
		case INSERT_OR_TAP_CARD:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.INSERT_OR_TAP_CARD);
			break;
		case SELECT_ACCOUNT:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.SELECT_ACCOUNT);
			break;
		case APPROVED_PLEASE_SIGN:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.APPROVED_PLEASE_SIGN);
			break;
		case TAP_CARD_AGAIN:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.TAP_CARD_AGAIN);
			break;
		case AUTHORISING:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.AUTHORISING);
			break;
		case INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD);
			break;
		case INSERT_OR_SWIPE_CARD:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.INSERT_OR_SWIPE_CARD);
			break;
		case MULTIPLE_CARDS_DETECTED:
			controller.handleRequestDisplayText(com.bbpos.wisepad.WisePadController.DisplayText.MULTIPLE_CARDS_DETECTED);
			break;
		default:
			break;
		}
	}
	
	public final void onRequestFinalConfirm() {
		controller.handleRequestFinalConfirm();
	}
	
	/**
	 * The TLV string is passed on as received; nothing here parses or validates it.
	 */
	public final void onRequestOnlineProcess(String tlv) {
		controller.handleRequestOnlineProcess(tlv);
	}
	
	/**
	 * Phone and keypad sources map to the controller's constants of the same name; any other
	 * source is dropped.
	 */
	public final void onRequestPinEntry(PinEntrySource pinEntrySource) {
		switch (pinEntrySource) {
		case PHONE:
			controller.handleRequestPinEntry(com.bbpos.wisepad.WisePadController.PinEntrySource.PHONE);
			break;
		case KEYPAD:
			controller.handleRequestPinEntry(com.bbpos.wisepad.WisePadController.PinEntrySource.KEYPAD);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The print index and reprint flag go through untouched, and the controller alone interprets
	 * them.
	 */
	public final void onRequestPrintData(int index, boolean isReprint)
	{
		controller.handleRequestPrintData(index, isReprint);
	}

	/**
	 * The SDK supplies a List, but the controller takes an ArrayList, so this cast is checked at
	 * run time. A list of any other class throws ClassCastException here, before the controller is
	 * reached.
	 */
	public final void onRequestSelectApplication(List<String> appList, boolean isRetry) {
		controller.handleRequestSelectApplication((ArrayList<String>)appList);
	}
	
	public final void onRequestSetAmount() {
		controller.handleRequestSetAmount();
	}
	
	public final void onRequestTerminalTime() {
		controller.handleRequestTerminalTime();
	}
	
	/**
	 * The reserved string is forwarded without inspection.
	 */
	public final void onRequestVerifyID(String reserved) {
		controller.handleRequestVerifyID(reserved);
	}
	
	/**
	 * The SDK's Hashtable reference is passed directly, so the controller and the SDK hold the
	 * same map object.
	 */
	public final void onReturnAmount(Hashtable<String, String> decodeData) {
		controller.handleReturnAmount(decodeData);
	}
	
	public final void onReturnAmountConfirmResult(boolean isSuccess) {
		controller.handleReturnAmountConfirmResult(isSuccess);
	}
	
	/**
	 * APDU results from this callback are not forwarded; only the VIPOS exchange results near the
	 * end of the class are.
	 */
	public final void onReturnApduResult(boolean isSuccess, Hashtable<String, String> decodeData) {
	}
	
	public final void onReturnBatchData(String tlv) {
		controller.handleReturnBatchData(tlv);
	}
	
	public final void onReturnCancelCheckCardResult(boolean isSuccess) {
		controller.handleReturnCancelCheckCardResult(isSuccess);
	}
	
	/**
	 * CAPK detail, list and location results, here and in the next two methods, produce no
	 * controller call.
	 */
	public final void onReturnCAPKDetail(CAPK key) {
	}
	
	public final void onReturnCAPKList(List<CAPK> keyList) {
	}
	
	public final void onReturnCAPKLocation(String info) {
	}
	
	/**
	 * Relays the card-check outcome together with its decoded data. NO_CARD is renamed to the
	 * controller's NONE. KEY_ERROR and USE_ICC_CARD are dropped, so for those outcomes the
	 * controller receives no result at all.
	 */
	public final void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
		switch (checkCardResult) {
		case BAD_SWIPE:
			controller.handleReturnCheckCardResult(com.bbpos.wisepad.WisePadController.CheckCardResult.BAD_SWIPE, decodeData);
			break;
		case ICC:
			controller.handleReturnCheckCardResult(com.bbpos.wisepad.WisePadController.CheckCardResult.ICC, decodeData);
			break;
		case KEY_ERROR:
			break;
		case MAG_HEAD_FAIL:
			controller.handleReturnCheckCardResult(com.bbpos.wisepad.WisePadController.CheckCardResult.MAG_HEAD_FAIL, decodeData);
			break;
		case MCR:
			controller.handleReturnCheckCardResult(com.bbpos.wisepad.WisePadController.CheckCardResult.MCR, decodeData);
			break;
		case NOT_ICC:
			controller.handleReturnCheckCardResult(com.bbpos.wisepad.WisePadController.CheckCardResult.NOT_ICC, decodeData);
			break;
		case TAP_CARD_DETECTED:
			controller.handleReturnCheckCardResult(com.bbpos.wisepad.WisePadController.CheckCardResult.TAP_CARD_DETECTED, decodeData);
			break;
		// Example: the SDK reports NO_CARD with some map D, and the controller receives
		// handleReturnCheckCardResult(NONE, D).
		case NO_CARD:
			controller.handleReturnCheckCardResult(com.bbpos.wisepad.WisePadController.CheckCardResult.NONE, decodeData);
			break;
		case USE_ICC_CARD:
			break;
		default:
			break;
		}
	}
	
	public final void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
		controller.handleReturnDeviceInfo(deviceInfoData);
	}
	
	/**
	 * The disable and enable input-amount results each go to their own handler, with the boolean
	 * passed as is.
	 */
	public final void onReturnDisableInputAmountResult(boolean isSuccess) {
		controller.handleReturnDisableInputAmountResult(isSuccess);
	}
	
	/**
	 * Balance, card-data and card-number results, here and in the next two methods, are forwarded
	 * with their arguments unchanged.
	 */
	public final void onReturnEmvCardBalance(boolean isSuccess, String tlv) {
		controller.handleReturnEmvCardBalance(isSuccess, tlv);
	}
	
	public final void onReturnEmvCardDataResult(boolean isSuccess, String cardData) {
		controller.handleReturnEmvCardDataResult(isSuccess, cardData);
	}
	
	public final void onReturnEmvCardNumber(String cardNumber) {
		controller.handleReturnEmvCardNumber(cardNumber);
	}
	
	/**
	 * The log tag arrays here and in onReturnEmvTransactionLog pass through by reference, so a
	 * null array reaches the controller as null.
	 */
	public final void onReturnEmvLoadLog(String[] tags) {
		controller.handleReturnEmvLoadLog(tags);
	}
	
	/**
	 * EMV reports and report lists are not forwarded.
	 */
	public final void onReturnEmvReport(String report) {
	}
	
	public final void onReturnEmvReportList(Hashtable<String, String> emvReportList) {
	}
	
	public final void onReturnEmvTransactionLog(String[] tags) {
		controller.handleReturnEmvTransactionLog(tags);
	}
	
	/**
	 * The Bluetooth-enable result produces no controller call.
	 */
	public final void onReturnEnableBluetoothResult(boolean isSuccess) {
	}
	
	public final void onReturnEnableInputAmountResult(boolean isSuccess) {
		controller.handleReturnEnableInputAmountResult(isSuccess);
	}
	
	/**
	 * Encrypt-data results are forwarded, whereas the encrypt-PIN and KSN results below produce no
	 * call.
	 */
	public final void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> decodeData) {
		controller.handleReturnEncryptDataResult(isSuccess, decodeData);
	}
	
	public final void onReturnEncryptPinResult(Hashtable<String, String> result) {
	}
	
	public final void onReturnKsn(Hashtable<String, String> ksn) {
	}
	
	/**
	 * Uses the same mapping as onReturnCheckCardResult, except that TAP_CARD_DETECTED is also
	 * dropped. A tapped card therefore yields no mag-stripe card number call from this method.
	 */
	public final void onReturnMagStripeCardNumber(CheckCardResult checkCardResult, String cardNumber) {
		switch (checkCardResult) {
		case BAD_SWIPE:
			controller.handleReturnMagStripeCardNumber(com.bbpos.wisepad.WisePadController.CheckCardResult.BAD_SWIPE, cardNumber);
			break;
		case ICC:
			controller.handleReturnMagStripeCardNumber(com.bbpos.wisepad.WisePadController.CheckCardResult.ICC, cardNumber);
			break;
		case KEY_ERROR:
			break;
		case MAG_HEAD_FAIL:
			controller.handleReturnMagStripeCardNumber(com.bbpos.wisepad.WisePadController.CheckCardResult.MAG_HEAD_FAIL, cardNumber);
			break;
		case MCR:
			controller.handleReturnMagStripeCardNumber(com.bbpos.wisepad.WisePadController.CheckCardResult.MCR, cardNumber);
			break;
		case NOT_ICC:
			controller.handleReturnMagStripeCardNumber(com.bbpos.wisepad.WisePadController.CheckCardResult.NOT_ICC, cardNumber);
			break;
		case NO_CARD:
			controller.handleReturnMagStripeCardNumber(com.bbpos.wisepad.WisePadController.CheckCardResult.NONE, cardNumber);
			break;
		case TAP_CARD_DETECTED:
			break;
		case USE_ICC_CARD:
			break;
		default:
			break;
		}
	}
	
	/**
	 * All five listed phone-entry outcomes map to same-named controller constants along with the
	 * number string. Only an unlisted constant is dropped.
	 */
	public final void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNumber) {
		switch (phoneEntryResult) {
		case BYPASS:
			controller.handleReturnPhoneNumber(com.bbpos.wisepad.WisePadController.PhoneEntryResult.BYPASS, phoneNumber);
			break;
		case CANCEL:
			controller.handleReturnPhoneNumber(com.bbpos.wisepad.WisePadController.PhoneEntryResult.CANCEL, phoneNumber);
			break;
		case ENTERED:
			controller.handleReturnPhoneNumber(com.bbpos.wisepad.WisePadController.PhoneEntryResult.ENTERED, phoneNumber);
			break;
		case TIMEOUT:
			controller.handleReturnPhoneNumber(com.bbpos.wisepad.WisePadController.PhoneEntryResult.TIMEOUT, phoneNumber);
			break;
		case WRONG_LENGTH:
			controller.handleReturnPhoneNumber(com.bbpos.wisepad.WisePadController.PhoneEntryResult.WRONG_LENGTH, phoneNumber);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The seven listed PIN outcomes map by name. This includes KEY_ERROR, which, unlike in the
	 * card-check switches, is forwarded here.
	 */
	public final void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> decodeData) {
		switch (pinEntryResult) {
		case BYPASS:
			controller.handleReturnPinEntryResult(com.bbpos.wisepad.WisePadController.PinEntryResult.BYPASS, decodeData);
			break;
		case CANCEL:
			controller.handleReturnPinEntryResult(com.bbpos.wisepad.WisePadController.PinEntryResult.CANCEL, decodeData);
			break;
		case ENTERED:
			controller.handleReturnPinEntryResult(com.bbpos.wisepad.WisePadController.PinEntryResult.ENTERED, decodeData);
			break;
		case INCORRECT_PIN:
			controller.handleReturnPinEntryResult(com.bbpos.wisepad.WisePadController.PinEntryResult.INCORRECT_PIN, decodeData);
			break;
		case KEY_ERROR:
			controller.handleReturnPinEntryResult(com.bbpos.wisepad.WisePadController.PinEntryResult.KEY_ERROR, decodeData);
			break;
		case TIMEOUT:
			controller.handleReturnPinEntryResult(com.bbpos.wisepad.WisePadController.PinEntryResult.TIMEOUT, decodeData);
			break;
		case WRONG_PIN_LENGTH:
			controller.handleReturnPinEntryResult(com.bbpos.wisepad.WisePadController.PinEntryResult.WRONG_PIN_LENGTH, decodeData);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The ICC power-off and power-on results produce no controller call.
	 */
	public final void onReturnPowerOffIccResult(boolean isSuccess) {
	}
	
	public final void onReturnPowerOnIccResult(boolean isSuccess, Hashtable<String, String> decodeData) {
	}
	
	/**
	 * The five listed printer outcomes map by name to the controller's PrintResult; any other
	 * constant is dropped.
	 */
	public final void onReturnPrintResult(PrintResult printResult) {
		switch (printResult) {
		case NO_PAPER:
			controller.handleReturnPrintResult(com.bbpos.wisepad.WisePadController.PrintResult.NO_PAPER);
			break;
		case OVERHEAT:
			controller.handleReturnPrintResult(com.bbpos.wisepad.WisePadController.PrintResult.OVERHEAT);
			break;
		case PRINTER_ERROR:
			controller.handleReturnPrintResult(com.bbpos.wisepad.WisePadController.PrintResult.PRINTER_ERROR);
			break;
		case SUCCESS:
			controller.handleReturnPrintResult(com.bbpos.wisepad.WisePadController.PrintResult.SUCCESS);
			break;
		case WRONG_CMD:
			controller.handleReturnPrintResult(com.bbpos.wisepad.WisePadController.PrintResult.WRONG_CMD);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Terminal-setting reads are ignored, as are updates at onReturnUpdateTerminalSettingResult.
	 */
	public final void onReturnReadTerminalSettingResult(TerminalSettingStatus terminalSettingStatus, String terminalSettingValue)
	{
		
	}
	
	public final void onReturnReversalData(String tlv)
	{
		controller.handleReturnReversalData(tlv);
	}
	
	/**
	 * The SDK callback carries no data, but the controller handler takes a map, so each forwarded
	 * case builds a new empty Hashtable. The controller gets a distinct map with no keys on every
	 * call. NOT_ACCEPTED and SELECT_APP_FAIL are dropped, so those endings produce no transaction
	 * result for the controller.
	 */
	public final void onReturnTransactionResult(TransactionResult transactionResult) {
		switch (transactionResult) {
		case APPLICATION_BLOCKED:
			controller.handleReturnTransactionResult(com.bbpos.wisepad.WisePadController.TransactionResult.APPLICATION_BLOCKED, new Hashtable<String, String>());
			break;
		case APPROVED:
			controller.handleReturnTransactionResult(com.bbpos.wisepad.WisePadController.TransactionResult.APPROVED, new Hashtable<String, String>());
			break;
		case CANCEL:
			controller.handleReturnTransactionResult(com.bbpos.wisepad.WisePadController.TransactionResult.CANCEL, new Hashtable<String, String>());
			break;
		case CAPK_FAIL:
			controller.handleReturnTransactionResult(com.bbpos.wisepad.WisePadController.TransactionResult.CAPK_FAIL, new Hashtable<String, String>());
			break;
		case CARD_BLOCKED:
			controller.handleReturnTransactionResult(com.bbpos.wisepad.WisePadController.TransactionResult.CARD_BLOCKED, new Hashtable<String, String>());
			break;
		case CARD_NOT_SUPPORTED:
			controller.handleReturnTransactionResult(com.bbpos.wisepad.WisePadController.TransactionResult.CARD_NOT_SUPPORTED, new Hashtable<String, String>());
			break;
		case CONDITION_NOT_SATISFIED:
			controller.handleReturnTransactionResult(com.bbpos.wisepad.WisePadController.TransactionResult.CONDITION_NOT_SATISFIED, new Hashtable<String, String>());
			break;
		case DECLINED:
			controller.handleReturnTransactionResult(com.bbpos.wisepad.WisePadController.TransactionResult.DECLINED, new Hashtable<String, String>());
			break;
		case DEVICE_ERROR:
			controller.handleReturnTransactionResult(com.bbpos.wisepad.WisePadController.TransactionResult.DEVICE_ERROR, new Hashtable<String, String>());
			break;
		case ICC_CARD_REMOVED:
			controller.handleReturnTransactionResult(com.bbpos.wisepad.WisePadController.TransactionResult.ICC_CARD_REMOVED, new Hashtable<String, String>());
			break;
		case INVALID_ICC_DATA:
			controller.handleReturnTransactionResult(com.bbpos.wisepad.WisePadController.TransactionResult.INVALID_ICC_DATA, new Hashtable<String, String>());
			break;
		case MISSING_MANDATORY_DATA:
			controller.handleReturnTransactionResult(com.bbpos.wisepad.WisePadController.TransactionResult.MISSING_MANDATORY_DATA, new Hashtable<String, String>());
			break;
		case NOT_ACCEPTED:
			break;
		case NOT_ICC:
			controller.handleReturnTransactionResult(com.bbpos.wisepad.WisePadController.TransactionResult.NOT_ICC, new Hashtable<String, String>());
			break;
		case NO_EMV_APPS:
			controller.handleReturnTransactionResult(com.bbpos.wisepad.WisePadController.TransactionResult.NO_EMV_APPS, new Hashtable<String, String>());
			break;
		case SELECT_APP_FAIL:
			break;
		case TERMINATED:
			controller.handleReturnTransactionResult(com.bbpos.wisepad.WisePadController.TransactionResult.TERMINATED, new Hashtable<String, String>());
			break;
		default:
			break;
		}
	}
	
	/**
	 * The CAPK update result produces no controller call.
	 */
	public final void onReturnUpdateCAPKResult(boolean isSuccess) {
	}
	
	public final void onReturnUpdateTerminalSettingResult(TerminalSettingStatus terminalSettingStatus) {
	}
	
	/**
	 * Batch APDU results keyed by Integer are forwarded as the same map. The single exchange
	 * result in the next method follows as a String.
	 */
	public final void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> batchData) {
		controller.handleReturnViposBatchExchangeApduResult(batchData);
	}
	
	public final void onReturnViposExchangeApduResult(String apdu) {
		controller.handleReturnViposExchangeApduResult(apdu);
	}
	
	/**
	 * Auto-configuration completion, error and progress, here and in the next two methods, are
	 * ignored. The controller is not told when configuration finishes or fails.
	 */
	public final void onAutoConfigCompleted(boolean firmwareUpdated, String message)
	{
		
	}
	
	public final void onAutoConfigError(AutoConfigError autoConfigError)
	{
		
	}
	
	public final void onAutoConfigProgressUpdate(double progress)
	{
		
	}
	
	/**
	 * Print cancellation and print end are each relayed with no arguments.
	 */
	public final void onPrintDataCancelled()
	{
		controller.handlePrintDataCancelled();
	}
	
	public final void onPrintDataEnd()
	{
		controller.handlePrintDataEnd();
	}
	
	/**
	 * Only LOW and CRITICALLY_LOW are mapped. Any other battery state drops through default, so
	 * the controller hears only of these two levels.
	 */
	public final void onBatteryLow(BatteryStatus batteryStatus) {
		switch (batteryStatus) {
		case LOW:
			controller.handleBatteryLow(WisePadController.BatteryStatus.LOW);
			break;
		case CRITICALLY_LOW:
			controller.handleBatteryLow(WisePadController.BatteryStatus.CRITICALLY_LOW);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Device detection, presence, plug and unplug events are not forwarded.
	 */
	public final void onNoDeviceDetected() {
	}
	
	public final void onDeviceHere(boolean isHere) {
	}

	
	public final void onDevicePlugged() {
	}
	
	public final void onDeviceUnplugged() {
	}
	
	/**
	 * Translates SDK errors into the controller's Error values, passing the message string along
	 * unchanged. Some SDK errors collapse onto one controller value. CMD_NOT_SUPPORT and
	 * CMD_NOT_AVAILABLE both become CMD_NOT_AVAILABLE, and DEVICE_BUSY and WAITING_FOR_DEVICE both
	 * become DEVICE_BUSY. Only errorMessage can tell such pairs apart on the controller side.
	 */
	public final void onError(Error errorState, String errorMessage) {
		switch (errorState) {
		// Errors for version-4 Bluetooth support, audio start, version-4 start, firmware support
		// and the volume warning are dropped in this switch. No handleError call follows them.
		case BTV4_NOT_SUPPORTED:
			break;
		case CMD_NOT_AVAILABLE:
			controller.handleError(WisePadController.Error.CMD_NOT_AVAILABLE, errorMessage);
			break;
		case CMD_NOT_SUPPORT:
			controller.handleError(WisePadController.Error.CMD_NOT_AVAILABLE, errorMessage);
			break;
		case COMM_ERROR:
			controller.handleError(WisePadController.Error.COMM_ERROR, errorMessage);
			break;
		// Renamed on the way: COMM_LINK_UNINITIALIZED becomes UNINITIALIZED, and further down
		// ILLEGAL_STATE becomes ILLEGAL_FUNCTION.
		case COMM_LINK_UNINITIALIZED:
			controller.handleError(WisePadController.Error.UNINITIALIZED, errorMessage);
			break;
		case CRC_ERROR:
			controller.handleError(WisePadController.Error.CRC_ERROR, errorMessage);
			break;
		case DEVICE_BUSY:
			controller.handleError(WisePadController.Error.DEVICE_BUSY, errorMessage);
			break;
		case FAIL_TO_START_AUDIO:
			break;
		case FAIL_TO_START_BTV2:
			controller.handleError(WisePadController.Error.FAIL_TO_START_BTV2, errorMessage);
			break;
		case FAIL_TO_START_BTV4:
			break;
		case FIRMWARE_NOT_SUPPORTED:
			break;
		case ILLEGAL_STATE:
			controller.handleError(WisePadController.Error.ILLEGAL_FUNCTION, errorMessage);
			break;
		case INPUT_INVALID:
			controller.handleError(WisePadController.Error.INPUT_INVALID, errorMessage);
			break;
		case INVALID_FUNCTION_IN_CURRENT_MODE:
			controller.handleError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE, errorMessage);
			break;
		case TIMEOUT:
			controller.handleError(WisePadController.Error.TIMEOUT, errorMessage);
			break;
		case UNKNOWN:
			controller.handleError(WisePadController.Error.UNKNOWN, errorMessage);
			break;
		case VOLUME_WARNING_NOT_ACCEPTED:
			break;
		// Example: WAITING_FOR_DEVICE with message m reaches the controller as
		// handleError(DEVICE_BUSY, m), identical to a DEVICE_BUSY error carrying m.
		case WAITING_FOR_DEVICE:
			controller.handleError(WisePadController.Error.DEVICE_BUSY, errorMessage);
			break;
		case FAIL_TO_START_SERIAL:
			controller.handleError(WisePadController.Error.FAIL_TO_START_SERIAL, errorMessage);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The text goes only to DebugLogger.log. WisePadController.handleDebug is static and takes no
	 * argument, so it is called after logging and is never given the text.
	 */
	public final void onDebug(String debugInfo) {
		DebugLogger.log(debugInfo);
		WisePadController.handleDebug();
	}
	
	/**
	 * Production-test events, here and in the next two methods, are all ignored.
	 */
	public final void onProductionTest(ProductionTestItem productionTestItem, String testInfo)
	{
		
	}
	
	public final void onProductionTestResult(ProductionTestItem productionTestItem, ProductionTestResult productionTestResult, String testResultInfo)
	{
		
	}
	
	public final void onProductionTestCancel(ProductionTestItem productionTestItem, boolean isSuccess)
	{
		
	}
}
