/*
 * Receives the master-side flow of a card payment: prompts the app must answer, card and
 * transaction results, and TLV strings. doReturnDeviceInfo and doError have the same signatures as
 * on the reader side, so one implementation can route them by the calling delegate.
 */
package com.vellevio.paycardapilibrary;

import com.bbpos.bbdevice.BBDeviceController;

import java.util.Hashtable;

/**
 * The app's master-side callbacks: card and transaction events, plus device info and errors
 * while {@link PayCardListener#callingDelegate} is callingDelegate_Master.
 */
public interface PayCardCallbacksToMaster {
    void doWaitingForCard(BBDeviceController.CheckCardMode checkCardMode);

    void doReturnTransactionResult(BBDeviceController.TransactionResult transactionResult);

    void doRequestSetAmount();

    void doReturnDeviceInfo(Hashtable<String, String> deviceInfoData);

    void doRequestDisplayText(BBDeviceController.DisplayText displayText);

    void doReturnBatchData(String tlv);

    void doRequestOnlineProcess(String tlv);

    /**
     * decodeData holds the decoded card fields as string pairs next to the result kind.
     */
    void doReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData);

    void doReturnCancelCheckCardResult(boolean isSuccess);

    void doError(BBDeviceController.Error errorState, String errorMessage);

    void doRequestFinalConfirm();
}
