/*
 * Six nested enums give the EMV swipe forms of BBDeviceController values, and none of them carries
 * data or behaviour. The adapter picks each constant in an explicit switch case. Error is the
 * exception: EmvSwipeEvents maps it to EmvSwipeController.Error by name.
 */
package com.bbpos.a;

/**
 * The enums of the EMV swipe answers that EmvSwipeEvents hands on, each the EMV swipe side of a
 * BBDeviceController enum (BBDeviceEventAdapter converts).
 */
public final class EmvSwipeTypes {

    /** Outcome of a card check (BBDeviceController.CheckCardResult). */
    public enum CheckCardResult {
        /**
         * NONE is what the adapter sends for the controller's NO_CARD. The other constants share
         * names with their source.
         */
        NONE, MCR, ICC, NOT_ICC, BAD_SWIPE, MAG_HEAD_FAIL, TAP_CARD_DETECTED
    }

    /** Text the app shows for the reader (BBDeviceController.DisplayText). */
    public enum DisplayText {
        /**
         * The adapter picks these constants case by case in a switch, so the listed order plays no
         * part in the shown conversion.
         */
        AMOUNT, AMOUNT_OK_OR_NOT, APPROVED, APPROVED_PLEASE_SIGN, AUTHORISING, CALL_YOUR_BANK, CANCEL_OR_ENTER, CAPK_LOADING_FAILED, CARD_ERROR, DECLINED, ENTER_AMOUNT, ENTER_PIN, INCORRECT_PIN, INSERT_CARD, INSERT_OR_SWIPE_CARD, INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD, INSERT_OR_TAP_CARD, LAST_PIN_TRY, MULTIPLE_CARDS_DETECTED, NOT_ACCEPTED, ONLINE_REQUIRED, PIN_OK, PLEASE_WAIT, PRESENT_ONLY_ONE_CARD, PROCESSING, PROCESSING_ERROR, REFER_TO_YOUR_PAYMENT_DEVICE, REMOVE_CARD, SELECT_ACCOUNT, TAP_CARD_AGAIN, TRANSACTION_TERMINATED, TRY_AGAIN, TRY_ANOTHER_INTERFACE, USE_CHIP_READER, USE_MAG_STRIPE, WELCOME
    }

    /** Outcome of an EMV transaction (BBDeviceController.TransactionResult). */
    public enum TransactionResult {
        /**
         * There is no NOT_ACCEPTED or SELECT_APP_FAIL here. The adapter reports the first as
         * DECLINED and drops the second.
         */
        APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, DEVICE_ERROR, CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA, CARD_BLOCKED, NO_EMV_APPS, INVALID_ICC_DATA, CONDITION_NOT_SATISFIED, APPLICATION_BLOCKED, ICC_CARD_REMOVED
    }

    /** Why the audio auto-configuration stopped. */
    public enum AutoConfigError {
        /**
         * Other controller auto-config errors have no constant here and are dropped by the
         * adapter.
         */
        INTERRUPTED, PHONE_NOT_SUPPORTED
    }

    /**
     * Only the two levels that the adapter forwards from onBatteryLow; any other status is ignored
     * there.
     */
    public enum BatteryStatus {
        LOW, CRITICALLY_LOW
    }

    /** Errors, by the names of EmvSwipeController.Error. */
    public enum Error {
        /**
         * Each name must also exist in EmvSwipeController.Error, because EmvSwipeEvents.onError
         * converts with valueOf. CMD_NOT_SUPPORT and WAITING_FOR_DEVICE have no entry; they arrive
         * as CMD_NOT_AVAILABLE and DEVICE_BUSY.
         */
        CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_BUSY, INPUT_INVALID, CRC_ERROR, COMM_ERROR, FAIL_TO_START_AUDIO, VOLUME_WARNING_NOT_ACCEPTED, UNKNOWN
    }

    /**
     * The private constructor keeps this holder of enums from being instantiated.
     */
    private EmvSwipeTypes() {
    }
}
