package com.bbpos.wisepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbpos.bbdevice.CommandCode;
import com.bbpos.bbdevice.Frames;
import com.bbpos.wisepad.WisePadController.CheckCardMode;
import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.bbpos.wisepad.WisePadController.CurrencyCharacter;
import com.bbpos.wisepad.WisePadController.TransactionResult;
import com.bbpos.wisepad.WisePadController.TransactionType;

import java.util.Hashtable;

import org.junit.Test;

/** WisePad requests mapped onto the reader's commands, answers through WisePadListener. */
public class WisePadCommandsTest extends WiseBase {

    /**
     * Returns the tag, then a one-byte hex length counting bytes, then the value. For example,
     * tlv("DF0E", "01") gives "DF0E0101". The length field stays two digits only for values of up
     * to 255 bytes.
     */
    private static String tlv(String tag, String value) {
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    /**
     * Waits up to five seconds for the reader to receive this command and returns its payload.
     * Failing here when nothing arrives lets later assertions use the string without a null check.
     */
    private String sent(byte[] command) throws InterruptedException {
        String payload = Frames.await(reader, command, 5000);
        assertTrue("reader got no " + command, payload != null);
        return payload;
    }

    /**
     * Runs one session through card check, device info, EMV start and result, amount and print.
     * The steps run in order, and each step's frames must be consumed before the next one starts.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void requestsAndAnswers() throws Exception {
        pos.startSerial();
        await("onSerialConnected");

        // The reader reports the card as ICC through DF50 = 01 even though the request asks for a
        // swipe, so the result comes from the answer and not from the mode.
        reader.answerFrames(CommandCode.START_TRANSACTION, Frames.frame(CommandCode.CHECK_CARD_RESULT, tlv("DF50", "01")));
        pos.checkCard(CheckCardMode.SWIPE);
        // The swipe mode travels as DF0E with value 01 at the end of the START_TRANSACTION
        // payload.
        assertTrue(sent(CommandCode.START_TRANSACTION).endsWith(tlv("DF0E", "01")));
        assertEquals(CheckCardResult.ICC, await("onReturnCheckCardResult")[0]);

        pos.getDeviceInfo();
        // A device-info request goes out as a CARD_TRANSACTION command. The answer is pushed only
        // after the reader has seen that command.
        sent(CommandCode.CARD_TRANSACTION);
        Thread.sleep(100);
        // The test expects D7 = 312E30 to reach the listener's table as firmwareVersion "1.0".
        reader.push(Frames.frame(CommandCode.DEVICE_INFO, tlv("D7", "312E30")));
        assertEquals("1.0", ((Hashtable<String, String>) await("onReturnDeviceInfo")[0]).get("firmwareVersion"));

        pos.startEmv("1", "840", TransactionType.REFUND);
        // A REFUND transaction type is sent as tag 9C with value 20.
        assertTrue(sent(CommandCode.START_EMV).contains(tlv("9C", "20")));
        // The batch data's TLV becomes fields of the transaction result's table.
        String batch = tlv("C3", "0102") + tlv("C5", "A1B2");
        reader.push(Frames.frame(CommandCode.DATA_NOTICE, tlv("DF3C", batch)));
        // DF2A = 00 in the TRANSACTION_RESULT frame is expected to come back as APPROVED, together
        // with the fields from the DATA_NOTICE frame pushed just before it.
        reader.push(Frames.frame(CommandCode.TRANSACTION_RESULT, tlv("DF2A", "00")));
        Object[] result = await("onReturnTransactionResult");
        assertEquals(TransactionResult.APPROVED, result[0]);
        // C3 is named batchKsn here because C5 appears in the same data, which is the rule
        // WisePadTlvUtilsTest checks.
        assertEquals("0102", ((Hashtable<String, String>) result[1]).get("batchKsn"));
        assertEquals("A1B2", ((Hashtable<String, String>) result[1]).get("encBatchMessage"));

        // "12.34" should become 9F02 000000001234 (twelve digits, no point). Currency "840"
        // becomes 5F2A 0840, GOODS becomes 9C 00, and the characters U, S and dollar become DF32
        // 555324.
        pos.setAmount("12.34", null, "840", TransactionType.GOODS, new CurrencyCharacter[] { CurrencyCharacter.U, CurrencyCharacter.S, CurrencyCharacter.DOLLAR });
        // SET_AMOUNT is sent only after the app answers the connectivity check, so
        // sendServerConnectivity must come before sent.
        await("onRequestCheckServerConnectivity");
        pos.sendServerConnectivity(true);
        // The assertion compares the whole payload, so the tag order counts as well as the values.
        assertEquals(tlv("9F02", "000000001234") + tlv("5F2A", "0840") + tlv("9C", "00") + tlv("DF32", "555324"), sent(CommandCode.SET_AMOUNT));

        reader.answerFrames(CommandCode.SET_PRINT_PARAMS, Frames.frame(CommandCode.PRINT_DATA_REQUEST, tlv("DF1A", "00") + tlv("DF1B", "01")));
        pos.startPrint(1, 30);
        // The first argument, 0, matches the DF1A value in the queued PRINT_DATA_REQUEST.
        assertEquals(0, await("onRequestPrintData")[0]);
        byte[] barcode = WisePadController.getBarcodePrintData("1100", 2);
        pos.sendPrintData(barcode);
        // The 54-byte barcode packet goes out in a FIRMWARE_BLOCK command. It ends with DF1C, the
        // length 36 (hex of 54) and the bytes in hex.
        assertTrue(sent(CommandCode.FIRMWARE_BLOCK).endsWith("DF1C" + String.format("%02X", barcode.length) + HexCodec.encode(barcode)));
    }

    /** The answers to the reader's EMV requests go to the reader. */
    @Test
    public void answersToEmvRequests() throws Exception {
        pos.startSerial();
        await("onSerialConnected");
        pos.selectApplication(1);
        // selectApplication(1) is sent as DF24 = 01 in a SEND_INT command.
        assertEquals(tlv("DF24", "01"), sent(CommandCode.SEND_INT));
        pos.sendTerminalTime("240131235959");
        // Each two-digit decimal pair of the time becomes one byte: 24→18, 01→01, 31→1F, 23→17,
        // 59→3B, 59→3B.
        assertEquals(tlv("DF04", "18011F173B3B"), sent(CommandCode.TAGGED_HEX));
        pos.sendFinalConfirmResult(true);
        // A true confirmation is sent as DE = 00.
        assertEquals(tlv("DE", "00"), sent(CommandCode.BOOL_OPTION));
        pos.sendOnlineProcessResult(tlv("8A", "3030"));
        // The online result TLV is wrapped whole inside DF3B, and it goes out in a SEND_PIN
        // command.
        assertEquals(tlv("DF3B", tlv("8A", "3030")), sent(CommandCode.SEND_PIN));
        pos.sendPinEntryResult("1234");
        // Each PIN digit becomes one byte, so "1234" is sent as 01020304.
        assertEquals(tlv("DF28", "01020304"), sent(CommandCode.NUMERIC_DATA));
        pos.cancelPinEntry();
        // Cancelling PIN entry sends a QUERY_STATUS command whose DF59 holds the bytes of the
        // STATUS_R command code.
        assertEquals(tlv("DF59", HexCodec.encode(CommandCode.STATUS_R)), sent(CommandCode.QUERY_STATUS));
    }
}
