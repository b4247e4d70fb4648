/*
 * Holds only constants naming the protocol's two-byte codes; nothing here builds, sends or parses
 * packets. Each code is an array, so matching a received code needs a content comparison such as
 * Arrays.equals rather than ==. Both bytes count: BEGIN_TRANSACTION, EVENT_NOTICE and
 * RESEND_REQUEST share the second byte 0x02 and differ only in the first.
 */
package com.bbpos.bbdevice;

/**
 * The two-byte command codes of the reader protocol.
 * <ul>
 * <li>0x01: commands the host sends. RAW_DATA also comes from the device.</li>
 * <li>0x02: device messages the host acknowledges; X_ACK is X with the second byte + 1.</li>
 * <li>0x03: device answers and notices that get no acknowledgement.</li>
 * </ul>
 * Every command and message code has an even second byte, so only those are resent on a
 * RESEND_REQUEST; only the acknowledgements are odd. Public, so that whoever drives the reader
 * stand-in (the example, tests in other packages) names the codes from here.
 */
public final class CommandCode {
    /**
     * Private and empty, so no instance is ever made and every member is static.
     */
    private CommandCode() {
    }

    // Session and status
    public static final byte[] BEGIN_TRANSACTION = { 0x01, 0x02 };
    public static final byte[] RESET = { 0x01, 0x04 };
    /**
     * QUERY through STATUS_T are six consecutive codes, 0x06 to 0x12, followed by READ_STATUS,
     * READ_CONFIG and READ_SETUP at 0x14 to 0x18.
     */
    public static final byte[] QUERY = { 0x01, 0x06 };
    public static final byte[] QUERY_INFO = { 0x01, 0x08 };
    public static final byte[] QUERY_STATUS = { 0x01, 0x0A };
    public static final byte[] STATUS_B = { 0x01, 0x0C };
    public static final byte[] STATUS_R = { 0x01, 0x0E };
    public static final byte[] STATUS_Z = { 0x01, 0x10 };
    public static final byte[] STATUS_T = { 0x01, 0x12 };
    public static final byte[] READ_STATUS = { 0x01, 0x14 };
    public static final byte[] READ_CONFIG = { 0x01, 0x16 };
    public static final byte[] READ_SETUP = { 0x01, 0x18 };
    public static final byte[] CARD_TRANSACTION = { 0x01, 0x1A };
    public static final byte[] ENABLE_FEATURE = { 0x01, 0x1C };
    // Card reading and cancelling
    public static final byte[] CARD_DETECTION = { 0x01, 0x1E };
    public static final byte[] CHECK_CARD = { 0x01, 0x20 };
    public static final byte[] CHECK_CARD_SETTINGS = { 0x01, 0x22 };
    public static final byte[] START_CARD_SESSION = { 0x01, 0x24 };
    public static final byte[] START_SWIPE = { 0x01, 0x26 };
    public static final byte[] START_TRANSACTION = { 0x01, 0x28 };
    public static final byte[] START_EMV = { 0x01, 0x2A };
    public static final byte[] KEY_ENTRY = { 0x01, 0x2C };
    public static final byte[] CANCEL = { 0x01, 0x2E };
    public static final byte[] CANCEL_CHECK_CARD = { 0x01, 0x30 };
    public static final byte[] CANCEL_PIN_REQUEST = { 0x01, 0x32 };
    public static final byte[] CANCEL_PIN_ENTRY = { 0x01, 0x34 };
    public static final byte[] CANCEL_AMOUNT = { 0x01, 0x36 };
    // Amount and input
    public static final byte[] SET_AMOUNT = { 0x01, 0x38 };
    public static final byte[] QUEUED_DATA = { 0x01, 0x3A };
    public static final byte[] INPUT_COMMAND = { 0x01, 0x3C };
    public static final byte[] APPLICATION_COMMAND = { 0x01, 0x3E };
    public static final byte[] DATA_REQUEST = { 0x01, 0x40 };
    public static final byte[] SEND_INPUT = { 0x01, 0x42 };
    public static final byte[] SEND_INT = { 0x01, 0x44 };
    public static final byte[] SEND_DATA = { 0x01, 0x46 };
    public static final byte[] SEND_PIN = { 0x01, 0x48 };
    public static final byte[] NUMERIC_DATA = { 0x01, 0x4A };
    public static final byte[] TAGGED_HEX = { 0x01, 0x4C };
    public static final byte[] BOOL_OPTION = { 0x01, 0x4E };
    public static final byte[] HEX_PAYLOAD = { 0x01, 0x50 };
    // PIN and encryption
    public static final byte[] PIN_ENTRY = { 0x01, 0x52 };
    public static final byte[] SET_PIN_PARAMS = { 0x01, 0x54 };
    public static final byte[] KEY_INDEX = { 0x01, 0x56 };
    public static final byte[] ENCRYPT_DATA = { 0x01, 0x58 };
    public static final byte[] SET_SECURE_MODE = { 0x01, 0x5A };
    public static final byte[] SECURE_STEP_START_REPLY = { 0x01, 0x5C };
    public static final byte[] SECURE_STEP_CONTINUE_REPLY = { 0x01, 0x5E };
    public static final byte[] SECURE_STEP_CONFIRM_REPLY = { 0x01, 0x60 };
    // Data, keys and firmware
    public static final byte[] SEND_APDU = { 0x01, 0x62 };
    public static final byte[] SEND_TLV_DATA = { 0x01, 0x64 };
    /**
     * RAW_DATA is the one host command that the device also sends, so it alone in this class has
     * an acknowledgement.
     */
    public static final byte[] RAW_DATA = { 0x01, 0x66 };
    /**
     * 0x67 is RAW_DATA's 0x66 plus 1, the same rule the 0x02 class uses, and it is the only odd
     * code outside that class.
     */
    public static final byte[] RAW_DATA_ACK = { 0x01, 0x67 };
    public static final byte[] LOAD_RAW_DATA = { 0x01, 0x68 };
    public static final byte[] LOAD_KEY = { 0x01, 0x6A };
    public static final byte[] LOAD_CAPK = { 0x01, 0x6C };
    public static final byte[] FIRMWARE_BLOCK = { 0x01, 0x6E };
    public static final byte[] SET_PRINT_PARAMS = { 0x01, 0x70 };
    public static final byte[] PRODUCTION_TEST = { 0x01, 0x72 };

    // Acknowledged device messages
    public static final byte[] EVENT_NOTICE = { 0x02, 0x02 };
    public static final byte[] EVENT_NOTICE_ACK = { 0x02, 0x03 };
    public static final byte[] EVENT_REQUEST = { 0x02, 0x04 };
    public static final byte[] EVENT_REQUEST_ACK = { 0x02, 0x05 };
    public static final byte[] EVENT_CONTINUE = { 0x02, 0x06 };
    public static final byte[] EVENT_CONTINUE_ACK = { 0x02, 0x07 };
    public static final byte[] EVENT_PROMPT = { 0x02, 0x08 };
    public static final byte[] EVENT_PROMPT_ACK = { 0x02, 0x09 };
    public static final byte[] DISPLAY_TEXT = { 0x02, 0x0A };
    public static final byte[] DISPLAY_TEXT_ACK = { 0x02, 0x0B };
    public static final byte[] NUMBER_NOTICE = { 0x02, 0x0C };
    public static final byte[] NUMBER_NOTICE_ACK = { 0x02, 0x0D };
    public static final byte[] DATA_NOTICE = { 0x02, 0x0E };
    public static final byte[] DATA_NOTICE_ACK = { 0x02, 0x0F };
    public static final byte[] CARD_MODE_REQUEST = { 0x02, 0x10 };
    public static final byte[] CARD_MODE_REQUEST_ACK = { 0x02, 0x11 };
    /**
     * CardDataParser's format 61 leaves the PAN and service code to this packet, answered with
     * 0x02 0x13. A separate, unacknowledged CHECK_CARD_RESPONSE 0x03 0x14 also exists, so handlers
     * must match the full code.
     */
    public static final byte[] CHECK_CARD_RESULT = { 0x02, 0x12 };
    public static final byte[] CHECK_CARD_RESULT_ACK = { 0x02, 0x13 };
    public static final byte[] PIN_REQUEST = { 0x02, 0x14 };
    public static final byte[] PIN_REQUEST_ACK = { 0x02, 0x15 };
    public static final byte[] PIN_ENTRY_RESULT = { 0x02, 0x16 };
    public static final byte[] PIN_ENTRY_RESULT_ACK = { 0x02, 0x17 };
    /**
     * PIN_ENTRY_RESULT_EXT has its own pair instead of sharing PIN_ENTRY_RESULT's acknowledgement.
     */
    public static final byte[] PIN_ENTRY_RESULT_EXT = { 0x02, 0x18 };
    public static final byte[] PIN_ENTRY_RESULT_EXT_ACK = { 0x02, 0x19 };
    /**
     * One name, three codes: the host's ENCRYPT_DATA 0x01 0x58, this acknowledged result 0x02 0x1A
     * and the unacknowledged ENCRYPT_DATA_RESPONSE 0x03 0x18.
     */
    public static final byte[] ENCRYPT_DATA_RESULT = { 0x02, 0x1A };
    public static final byte[] ENCRYPT_DATA_RESULT_ACK = { 0x02, 0x1B };
    public static final byte[] SELECT_APPLICATION = { 0x02, 0x1C };
    public static final byte[] SELECT_APPLICATION_ACK = { 0x02, 0x1D };
    public static final byte[] CONFIRM_REQUEST = { 0x02, 0x1E };
    public static final byte[] CONFIRM_REQUEST_ACK = { 0x02, 0x1F };
    public static final byte[] AMOUNT_RESULT = { 0x02, 0x20 };
    public static final byte[] AMOUNT_RESULT_ACK = { 0x02, 0x21 };
    public static final byte[] PHONE_ENTRY_RESULT = { 0x02, 0x22 };
    public static final byte[] PHONE_ENTRY_RESULT_ACK = { 0x02, 0x23 };
    public static final byte[] TRANSACTION_RESULT = { 0x02, 0x24 };
    public static final byte[] TRANSACTION_RESULT_ACK = { 0x02, 0x25 };
    public static final byte[] TLV_DATA = { 0x02, 0x26 };
    public static final byte[] TLV_DATA_ACK = { 0x02, 0x27 };
    public static final byte[] RECORD_LIST = { 0x02, 0x28 };
    public static final byte[] RECORD_LIST_ACK = { 0x02, 0x29 };
    public static final byte[] ENTRY_LIST = { 0x02, 0x2A };
    public static final byte[] ENTRY_LIST_ACK = { 0x02, 0x2B };
    public static final byte[] SETTING_RESULT = { 0x02, 0x2C };
    public static final byte[] SETTING_RESULT_ACK = { 0x02, 0x2D };
    public static final byte[] PRINT_DATA_REQUEST = { 0x02, 0x2E };
    public static final byte[] PRINT_DATA_REQUEST_ACK = { 0x02, 0x2F };
    public static final byte[] PRINT_RESULT = { 0x02, 0x30 };
    public static final byte[] PRINT_RESULT_ACK = { 0x02, 0x31 };
    public static final byte[] PRINTER_STATE = { 0x02, 0x32 };
    public static final byte[] PRINTER_STATE_ACK = { 0x02, 0x33 };
    /**
     * Pairs by name with the host's PRODUCTION_TEST 0x01 0x72.
     */
    public static final byte[] PRODUCTION_TEST_RESULT = { 0x02, 0x34 };
    public static final byte[] PRODUCTION_TEST_RESULT_ACK = { 0x02, 0x35 };

    // Device answers and notices without acknowledgement
    public static final byte[] RESEND_REQUEST = { 0x03, 0x02 };
    public static final byte[] UNSOLICITED_COMMAND = { 0x03, 0x04 };
    public static final byte[] ECHO_TEST = { 0x03, 0x06 };
    public static final byte[] DEVICE_INFO = { 0x03, 0x08 };
    public static final byte[] KSN_INFO = { 0x03, 0x0A };
    public static final byte[] STATUS_CHECK = { 0x03, 0x0C };
    public static final byte[] COMMAND_STATUS = { 0x03, 0x0E };
    public static final byte[] COMMAND_RESULT = { 0x03, 0x10 };
    public static final byte[] VALIDATION_RESPONSE = { 0x03, 0x12 };
    public static final byte[] CHECK_CARD_RESPONSE = { 0x03, 0x14 };
    public static final byte[] PIN_ENTRY_RESPONSE = { 0x03, 0x16 };
    public static final byte[] ENCRYPT_DATA_RESPONSE = { 0x03, 0x18 };
    public static final byte[] ENCRYPT_PIN_RESULT = { 0x03, 0x1A };
    public static final byte[] AMOUNT_RESPONSE = { 0x03, 0x1C };
    public static final byte[] PHONE_ENTRY_RESPONSE = { 0x03, 0x1E };
    public static final byte[] POWER_ON_ICC = { 0x03, 0x20 };
    public static final byte[] POWER_OFF_ICC = { 0x03, 0x22 };
    public static final byte[] APDU_RESPONSE = { 0x03, 0x24 };
    public static final byte[] APDU_RESULT = { 0x03, 0x26 };
    public static final byte[] READ_TERMINAL_SETTING = { 0x03, 0x28 };
    public static final byte[] UPDATE_TERMINAL_SETTING = { 0x03, 0x2A };
    public static final byte[] TLV_DATA_RESPONSE = { 0x03, 0x2C };
    public static final byte[] TLV_STRING = { 0x03, 0x2E };
    public static final byte[] TLV_TABLE = { 0x03, 0x30 };
    public static final byte[] DATA_DF824A = { 0x03, 0x32 };
    public static final byte[] CAPK_LIST = { 0x03, 0x34 };
    public static final byte[] CAPK_DETAIL = { 0x03, 0x36 };
    public static final byte[] UPDATE_RESULT = { 0x03, 0x38 };
    public static final byte[] RECORD_LIST_RESPONSE = { 0x03, 0x3A };
    public static final byte[] ENTRY_LIST_RESPONSE = { 0x03, 0x3C };
    public static final byte[] SETTING_RESPONSE = { 0x03, 0x3E };
    public static final byte[] PRINT_STATUS = { 0x03, 0x40 };
    public static final byte[] OTA_DATA = { 0x03, 0x42 };
    public static final byte[] PRODUCTION_TEST_DATA = { 0x03, 0x44 };
    /**
     * SECURE_STEP_START to FINISH, 0x46 to 0x4C, are the device's side of the exchange that the
     * host answers with the SECURE_STEP_*_REPLY codes. FINISH has no reply code.
     */
    public static final byte[] SECURE_STEP_START = { 0x03, 0x46 };
    public static final byte[] SECURE_STEP_CONTINUE = { 0x03, 0x48 };
    public static final byte[] SECURE_STEP_CONFIRM = { 0x03, 0x4A };
    public static final byte[] SECURE_STEP_FINISH = { 0x03, 0x4C };
    /**
     * The seven IGNORED_* notices close the class, at 0x4E to 0x5A.
     */
    public static final byte[] IGNORED_NOTICE = { 0x03, 0x4E };
    public static final byte[] IGNORED_EVENT_NOTICE = { 0x03, 0x50 };
    public static final byte[] IGNORED_TEXT_NOTICE = { 0x03, 0x52 };
    public static final byte[] IGNORED_APP_NOTICE = { 0x03, 0x54 };
    public static final byte[] IGNORED_PIN_NOTICE = { 0x03, 0x56 };
    public static final byte[] IGNORED_DATA_NOTICE = { 0x03, 0x58 };
    public static final byte[] IGNORED_PRINT_NOTICE = { 0x03, 0x5A };
}
