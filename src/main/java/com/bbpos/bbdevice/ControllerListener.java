/*
 * Receives every reader event from the reader's listener interface and forwards it to the
 * BBDeviceController given at construction, translating reader enums and data types into the
 * controller's own types along the way. Each enum-valued event is mapped by a switch, and a null
 * input or a constant the switch does not list reaches the controller as null rather than being
 * dropped. A few events touch shared static state instead of a controller method: onConfirmed and
 * onApproved write to the static session, and onProgress reads and adjusts the static
 * lastProgress. onFinished only raises the done flag, and APDU and ICC power-on results are
 * repacked into string-keyed Hashtables before forwarding.
 */
package com.bbpos.bbdevice;

import com.bbpos.controller.ReaderEvents;
import com.bbpos.controller.TlvData;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Forwards the reader events of {@link ReaderEvents.Listener} to the {@link BBDeviceController},
 * converting the reader's types to the controller's public types.
 * <p>
 * NOTE: This class is for internal use only
 */
final class ControllerListener implements ReaderEvents.Listener{
    /**
     * Target of every forwarded event; assigned once in the constructor, so a null controller
     * would make each callback that calls it throw NullPointerException.
     */
    private BBDeviceController controller;
    /**
     * Starts false and is set to true only by onFinished; nothing in this class clears it again,
     * so one instance reports completion only once.
     */
    protected boolean done;
    
    /**
     * Package-visible construction ties this listener to exactly one controller; the flag is
     * cleared first so a fresh listener never appears finished.
     */
    protected ControllerListener(BBDeviceController controller){
        this.done = false;
        this.controller = controller;
    }
    
    
    /**
     * Like many callbacks below, this is a straight pass-through: the arguments go to the matching
     * controller handler unchanged.
     */
    @Override
    public final void onPinResult(boolean didEncrypt, String packedPIN) {
        controller.handlePinResult(didEncrypt, packedPIN);          
    }

    @Override
    public final void onAutoConfigError(ReaderEvents.AutoConfigFailure reason) {
        // Only PHONE_NOT_SUPPORTED and INTERRUPTED have controller equivalents; a null reason or
        // any other failure constant leaves error as null.
        BBDeviceController.AutoConfigError error = null;
        if (reason != null) {
            switch (reason) {
                case PHONE_NOT_SUPPORTED:
                    error = BBDeviceController.AutoConfigError.PHONE_NOT_SUPPORTED;
                    break;
                case INTERRUPTED:
                    error = BBDeviceController.AutoConfigError.INTERRUPTED;
                    break;
                default:
                    break;
            }
        }
        // The handler is called even when error is null, so it receives null for every unmapped or
        // missing reason.
        controller.handleAutoConfigError(error);
    }

    @Override
    public final void onProgress(double percentage) {
        // Never report a lower value than before; step the last value up instead, staying below 100
        if (percentage < BBDeviceController.lastProgress) {
            // Example: with lastProgress at 40 and a new reading of 35, lastProgress becomes 41
            // and 41 is reported, so the caller sees a small rise instead of a drop.
            BBDeviceController.lastProgress++;
            if (BBDeviceController.lastProgress >= 100) {
                // At 99 the increment reaches 100 and is undone here, so repeated low readings
                // keep reporting 99 and never a finished 100 from this branch.
                BBDeviceController.lastProgress--;
            }
            controller.handleProgress(BBDeviceController.lastProgress);
        } else {
            // A reading at or above lastProgress is reported as is; this branch does not store it
            // into lastProgress, so the stored value only moves in the branch above.
            controller.handleProgress(percentage);   
        }
    }

    @Override
    public final void onBatteryLevel(ReaderEvents.BatteryLevel batteryLevel) {
        // Only LOW and CRITICALLY_LOW are translated; any other battery level, or a null one, is
        // forwarded as a null status.
        BBDeviceController.BatteryStatus status = null;
        if (batteryLevel != null) {
            switch (batteryLevel) {
                case LOW:
                    status = BBDeviceController.BatteryStatus.LOW;
                    break;
                case CRITICALLY_LOW:
                    status = BBDeviceController.BatteryStatus.CRITICALLY_LOW;
                    break;
                default:
                    break;
            }
        }
        controller.handleBatteryStatus(status);
    }

    @Override
    public final void onBatteryLow(boolean isBatteryLow) {
        controller.handleBatteryLow(isBatteryLow);
    }

    @Override
    public final void onFinished() {
        // The controller is not notified here; completion is visible only through the done field.
        done = true;
    }

    @Override
    public final void onError(ReaderEvents.ReaderError code, String message) {
        // Most reader errors map by name, but the five INPUT_* variants all collapse into the
        // single INPUT_INVALID; a null or unlisted code yields null.
        BBDeviceController.Error error = null;
        if (code != null) {
            switch (code) {
                case UNKNOWN:
                    error = BBDeviceController.Error.UNKNOWN;
                    break;
                case CMD_NOT_AVAILABLE:
                    error = BBDeviceController.Error.CMD_NOT_AVAILABLE;
                    break;
                case TIMEOUT:
                    error = BBDeviceController.Error.TIMEOUT;
                    break;
                case DEVICE_BUSY:
                    error = BBDeviceController.Error.DEVICE_BUSY;
                    break;
                case INPUT_INVALID:
                case INPUT_OUT_OF_RANGE:
                case INPUT_INVALID_FORMAT:
                case INPUT_ZERO_VALUES:
                case INPUT_TOO_LONG:
                    error = BBDeviceController.Error.INPUT_INVALID;
                    break;
                case CRC_ERROR:
                    error = BBDeviceController.Error.CRC_ERROR;
                    break;
                case COMM_ERROR:
                    error = BBDeviceController.Error.COMM_ERROR;
                    break;
                case VOLUME_WARNING_NOT_ACCEPTED:
                    error = BBDeviceController.Error.VOLUME_WARNING_NOT_ACCEPTED;
                    break;
                case FAIL_TO_START_AUDIO:
                    error = BBDeviceController.Error.FAIL_TO_START_AUDIO;
                    break;
                default:
                    break;
            }
        }
        // The message text is forwarded unchanged even when no error constant could be mapped.
        controller.handleError(error, message);
    }

    @Override
    public final void onDisconnected() {
        controller.handleDisconnected();
    }

    @Override
    public final void onConfirmed() {
        // Confirmation is recorded on the static session shared through BBDeviceController rather
        // than passed to a controller handler.
        BBDeviceController.session.setConfirmed(true);
    }

    @Override
    public final void onConnected() {
        controller.handleConnected();        
    }

    @Override
    public final void onDisplayText(ReaderEvents.DisplayMessage message) {
        // Each display message listed below maps to the controller constant of the same name; a
        // null message or a constant missing from the switch is forwarded as null.
        BBDeviceController.DisplayText text = null;
        if (message != null) {
            switch (message) {
                case AMOUNT:
                    text = BBDeviceController.DisplayText.AMOUNT;
                    break;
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
                case ENTER_AMOUNT:
                    text = BBDeviceController.DisplayText.ENTER_AMOUNT;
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
                case INSERT_OR_TAP_CARD:
                    text = BBDeviceController.DisplayText.INSERT_OR_TAP_CARD;
                    break;
                case SELECT_ACCOUNT:
                    text = BBDeviceController.DisplayText.SELECT_ACCOUNT;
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
                default:
                    break;
            }
        }
        // Called for every display event, including ones whose text could not be mapped.
        controller.handleDisplayText(text);
        
    }

    @Override
    public final void onDisplayCleared() {
        controller.handleDisplayCleared();
    }

    @Override
    public final void onTrack1Data(String track1Data) {
        controller.handleTrack1Data(track1Data);
    }

    @Override
    public final void onPhonePinEntry() {
        // Phone PIN entry always reports the PHONE source, whereas onPinEntryRequested derives its
        // source from the reader's value through EnumMapper.
        controller.handlePinEntry(BBDeviceController.PinEntrySource.PHONE);
    }

    @Override
    public final void onApproved() {
        // Like onConfirmed, approval is stored on the static session and no controller handler is
        // invoked.
        BBDeviceController.session.setApprovalStatus(ReaderEvents.ApprovalStatus.APPROVED);
    }

    @Override
    public final void onDebugData(ArrayList<String> debugData) {
        controller.handleDebugData(debugData, false);
    }

    @Override
    public final void onWaitingForCard() {
        controller.handleWaitingForCard();
    }

    @Override
    public final void onCardDetected() {
        controller.handleCardDetected();
    }

    @Override
    public final void onTextReceived(String text) {
        controller.handleText(text);        
    }

    @Override
    public final void onApduResponse(boolean isSuccess, String apduRespons, int apduResponselength) {
        // A new table is built per call under the keys apdu and apduLength, with the length
        // written as a decimal string, so 4 becomes "4"; Hashtable rejects null values, so a null
        // response string throws here before the controller is reached.
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("apdu", apduRespons);
        data.put("apduLength", String.valueOf(apduResponselength));
        controller.handleApduResponse(isSuccess, data);                    
    }

    @Override
    public final void onApduReceived(String apduResponse) {
        controller.handleApduReceived(apduResponse);
    }

    @Override
    public final void onTlvData(TlvData tlvData) {
        // The reader's TLV object is converted through EnumMapper.mapTlvData before being handed
        // over.
        controller.handleTlvData(EnumMapper.mapTlvData(tlvData));
        
    }

    @Override
    public final void onTlvList(List<TlvData> tlvList) {
        // The fully qualified name selects the controller-side TlvData, since the imported TlvData
        // is the reader's type; converted items keep the input order, an empty input yields an
        // empty list, and a null list throws at size().
        List<com.bbpos.bbdevice.TlvData> tlvs = new ArrayList<com.bbpos.bbdevice.TlvData>();
        for (int i = 0; i < tlvList.size(); i++) {
            tlvs.add(EnumMapper.mapTlvData(tlvList.get(i)));
        }
        controller.handleTlvList(tlvs);
    }

    @Override
    public final void onErrorMessage(String errorMessage) {
        controller.handleErrorMessage(errorMessage);
    }

    @Override
    public final void onCommandResult(boolean isSuccess) {
        controller.handleCommandResult(isSuccess);
    }

    @Override
    public final void onCheckCardResult(ReaderEvents.CheckCardOutcome outcome, Hashtable<String, String> cardData) {
        // Most outcomes map by name; MCR and MSR both become MCR, and a null or unlisted outcome
        // yields null.
        BBDeviceController.CheckCardResult result = null;
        if (outcome != null) {
            switch (outcome) {
                case NO_CARD:
                    result = BBDeviceController.CheckCardResult.NO_CARD;
                    break;
                case ICC:
                    result = BBDeviceController.CheckCardResult.ICC;
                    break;
                case NOT_ICC:
                    result = BBDeviceController.CheckCardResult.NOT_ICC;
                    break;
                case BAD_SWIPE:
                    result = BBDeviceController.CheckCardResult.BAD_SWIPE;
                    break;
                case MCR:
                case MSR:
                    result = BBDeviceController.CheckCardResult.MCR;
                    break;
                case MAG_HEAD_FAIL:
                    result = BBDeviceController.CheckCardResult.MAG_HEAD_FAIL;
                    break;
                case USE_ICC_CARD:
                    result = BBDeviceController.CheckCardResult.USE_ICC_CARD;
                    break;
                case TAP_CARD_DETECTED:
                    result = BBDeviceController.CheckCardResult.TAP_CARD_DETECTED;
                    break;
                default:
                    break;
            }
        }
        // cardData is passed through as the same Hashtable, untouched by this method, whether or
        // not the outcome was mapped.
        controller.handleCheckCardResult(result, cardData);
    }

    @Override
    public final void onResult(Hashtable<String, String> result) {
        // The result table is forwarded by reference without being copied in this method.
        controller.handleResult(result);
    }

    @Override
    public final void onOperationResult(boolean isSuccess, String result) {
        controller.handleOperationResult(isSuccess, result);
    }

    @Override
    public final void onApduResult(boolean isSuccess, String apduResponse) {
        controller.handleApduResult(isSuccess, apduResponse);
    }

    @Override
    public final void onResultText(String result) {
        controller.handleResultText(result);
    }

    @Override
    public final void onErrorText(String error) {
        controller.handleErrorText(error);
    }

    @Override
    public final void onTags(Hashtable<String, String> tags) {
        controller.handleTags(tags);
    }

    @Override
    public final void onOperationData(boolean isSuccess, Hashtable<String, String> result) {
        controller.handleOperationData(isSuccess, result);
    }

    @Override
    public final void onTagsRead(Hashtable<String, String> tags) {
        controller.handleTagsRead(tags);
    }

    @Override
    public final void onTagsUpdated(Hashtable<String, String> tags) {
        controller.handleTagsUpdated(tags);
        
    }

    @Override
    public final void onUpdateResult(boolean isSuccess) {
        controller.handleUpdateResult(isSuccess);
    }

    @Override
    public final void onIccPowerOn(boolean isSuccess, String ksn, String randomNumber, int randomNumberLength) {
        // The values are stored under the keys ksn, atr and atrLength, the last as a decimal
        // string; a null ksn or randomNumber makes Hashtable.put throw before the controller is
        // called.
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("ksn", ksn);
        data.put("atr", randomNumber);
        data.put("atrLength", String.valueOf(randomNumberLength));
        controller.handleIccPowerOn(isSuccess, data);
    }

    @Override
    public final void onPinEntryMode(ReaderEvents.PinSource pinSource, String posEntryMode) {
        // The pin source goes through EnumMapper.mapPinSource, while the entry-mode string is
        // forwarded unchanged.
        controller.handlePinEntryMode(EnumMapper.mapPinSource(pinSource), posEntryMode);
    }

    @Override
    public final void onCommandResponse(String result) {
        controller.handleCommandResponse(result);
    }

    @Override
    public final void onTransactionResult(ReaderEvents.TransactionOutcome outcome) {
        // DECLINED and ONLINE_DECLINED both become DECLINED, so the controller cannot tell them
        // apart; other listed outcomes map by name, and a null or unlisted outcome yields null.
        BBDeviceController.TransactionResult result = null;
        if (outcome != null) {
            switch (outcome) {
                case APPROVED:
                    result = BBDeviceController.TransactionResult.APPROVED;
                    break;
                case TERMINATED:
                    result = BBDeviceController.TransactionResult.TERMINATED;
                    break;
                case DECLINED:
                case ONLINE_DECLINED:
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
                case CARD_BLOCKED:
                    result = BBDeviceController.TransactionResult.CARD_BLOCKED;
                    break;
                case CARD_NOT_SUPPORTED:
                    result = BBDeviceController.TransactionResult.CARD_NOT_SUPPORTED;
                    break;
                case MISSING_MANDATORY_DATA:
                    result = BBDeviceController.TransactionResult.MISSING_MANDATORY_DATA;
                    break;
                case NO_EMV_APPS:
                    result = BBDeviceController.TransactionResult.NO_EMV_APPS;
                    break;
                case INVALID_ICC_DATA:
                    result = BBDeviceController.TransactionResult.INVALID_ICC_DATA;
                    break;
                case CONDITION_NOT_SATISFIED:
                    result = BBDeviceController.TransactionResult.CONDITION_NOT_SATISFIED;
                    break;
                case APPLICATION_BLOCKED:
                    result = BBDeviceController.TransactionResult.APPLICATION_BLOCKED;
                    break;
                case ICC_CARD_REMOVED:
                    result = BBDeviceController.TransactionResult.ICC_CARD_REMOVED;
                    break;
                default:
                    break;
            }
        }
        // The handler is called even when result is null.
        controller.handleTransactionResult(result);
    }

    @Override
    public final void onResetResult(boolean isSuccess) {
        controller.handleResetResult(isSuccess);
    }

    @Override
    public final void onPinEntryRequested(ReaderEvents.PinSource pinSource) {
        // Shares handlePinEntry with onPhonePinEntry; here the source comes from the reader's
        // value rather than being fixed.
        controller.handlePinEntry(EnumMapper.mapPinSource(pinSource));
    }

    @Override
    public final void onIndexedData(Hashtable<Integer, String> data) {
        // The integer-keyed table is forwarded as is, with no key or value conversion.
        controller.handleIndexedData(data);
    }

    @Override
    public final void onFailure(String error) {
        controller.handleFailure(error);
    }

    @Override
    public final void onCheckCardMode(ReaderEvents.CheckMode checkMode) {
        // Four check modes map by name; a null mode or any other constant reaches the controller
        // as null.
        BBDeviceController.CheckCardMode mode = null;
        if (checkMode != null) {
            switch (checkMode) {
                case SWIPE:
                    mode = BBDeviceController.CheckCardMode.SWIPE;
                    break;
                case INSERT:
                    mode = BBDeviceController.CheckCardMode.INSERT;
                    break;
                case TAP:
                    mode = BBDeviceController.CheckCardMode.TAP;
                    break;
                case SWIPE_OR_INSERT:
                    mode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
                    break;
                default:
                    break;
            }
        }
        controller.handleCheckCardMode(mode);
    }
}
