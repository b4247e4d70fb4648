/*
 * Drives one EMV transaction through BBDeviceController, checking each payload the controller
 * sends to the reader and each listener callback it fires in return. Every step first scripts the
 * reader's reply, then makes the controller call, then reads what the reader received with sent
 * and waits on the event log. The reply must be set up before the call so it is ready when the
 * request arrives. The other tests check how startEmv encodes terminal time and amounts, and that
 * setAmount refuses to send anything without an open link.
 */
package com.bbpos.bbdevice;

import static com.bbpos.bbdevice.CommandCode.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

import com.bbpos.bbdevice.BBDeviceController.CheckCardMode;
import com.bbpos.bbdevice.BBDeviceController.DisplayText;
import com.bbpos.bbdevice.BBDeviceController.EmvOption;
import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.BBDeviceController.TransactionResult;
import com.bbpos.bbdevice.BBDeviceController.TransactionType;

/**
 * An EMV transaction from startEmv to its result, each reader request answered through its public
 * call.
 */
public class BbEmvTest extends BbReaderBase {

    /**
     * Builds the map that setAmount and startEmv read. Currency "840" is sent zero-padded to four
     * digits as 5F2A 0840, and GOODS is sent as 9C 00, as the transaction test asserts.
     */
    private static Hashtable<String, Object> amount(String amount) {
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("amount", amount);
        data.put("currencyCode", "840");
        data.put("transactionType", TransactionType.GOODS);
        return data;
    }

    @Test
    public void emvTransaction() throws Exception {
        reader.answer(START_EMV, EVENT_CONTINUE, "");
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("emvOption", EmvOption.START);
        data.put("orderID", "0A0B");
        data.put("checkCardMode", CheckCardMode.INSERT);
        c.startEmv(data);
        // The order ID goes out unchanged under DF21 and INSERT mode under DF0E. The whole payload
        // is compared as one string, so the tags must appear in exactly this order.
        assertEquals(tlv("DF39", "0200") + tlv("DF20", "00") + tlv("DF21", "0A0B") + tlv("DF0E", "02"), sent(START_EMV));

        // The reader asks for the amount later: setAmount answers it.
        log.await("onRequestSetAmount");
        // The controller must acknowledge the amount request with status 0 before setAmount is
        // answered.
        acked(EVENT_CONTINUE_ACK, 0);
        String app1 = "VISA CREDIT", app2 = "VISA DEBIT";
        // Two frames are queued for SET_AMOUNT: a confirm request, which fires
        // onReturnAmountConfirmResult, then the application list. In that list, each name under
        // DF27 is ASCII hex ended by a 00 byte.
        reader.answerFrames(SET_AMOUNT, frame(CONFIRM_REQUEST, tlv("DE", "00")),
                frame(SELECT_APPLICATION, tlv("DF27", hex(app1) + "00" + hex(app2) + "00") + tlv("DF3E", "00")));
        assertTrue(c.setAmount(amount("12.34")));
        // The amount 12.34 becomes 1234 hundredths, zero-padded to twelve digits.
        assertEquals(tlv("9F02", "000000001234") + tlv("5F2A", "0840") + tlv("9C", "00"), sent(SET_AMOUNT));
        assertEquals(true, log.await("onReturnAmountConfirmResult")[0]);
        Object[] select = log.await("onRequestSelectApplication");
        // The names are split at each 00 terminator and kept in the order the reader sent them.
        assertEquals(Arrays.asList(app1, app2), select[0]);

        reader.answer(SEND_INT, EVENT_NOTICE, "");
        // The index is sent as one hex byte, so index 1 goes out as DF24 01.
        c.selectApplication(1);
        assertEquals(tlv("DF24", "01"), sent(SEND_INT));

        log.await("onRequestTerminalTime");
        String time = "240131235959";
        String timeBytes = "";
        // Turns each two-digit decimal pair of the time string into one byte, so "24" becomes 18
        // and "59" becomes 3B. This is the encoding sendTerminalTime is expected to produce.
        for (int i = 0; i < time.length(); i += 2) timeBytes += String.format("%02X", Integer.parseInt(time.substring(i, i + 2)));
        reader.answer(TAGGED_HEX, EVENT_REQUEST, "");
        c.sendTerminalTime(time);
        assertEquals(tlv("DF04", timeBytes), sent(TAGGED_HEX));

        log.await("onRequestFinalConfirm");
        String online = tlv("5A", "4761739001010119") + tlv("9F26", "0102030405060708");
        // Confirming queues a display request, then the online request, whose DF3B value is passed
        // whole to onRequestOnlineProcess.
        reader.answerFrames(BOOL_OPTION, frame(DISPLAY_TEXT, tlv("DF0D", "18")), frame(DATA_NOTICE, tlv("DF3B", online)));
        c.sendFinalConfirmResult(true);
        // A true confirmation is sent as DE 00.
        assertEquals(tlv("DE", "00"), sent(BOOL_OPTION));
        assertEquals(DisplayText.PROCESSING, log.await("onRequestDisplayText")[0]);
        assertEquals(online, log.await("onRequestOnlineProcess")[0]);

        // The host reply is sent back to the reader whole, inside DF3B.
        String hostReply = tlv("8A", hex("00"));
        String batch = tlv("9F27", "40"), reversal = tlv("9F27", "00");
        // Batch data under DF3C and reversal data under DF3D each reach their own callback. DF2A
        // 00 then ends the transaction as APPROVED, and the controller acknowledges it with status
        // 0.
        reader.answerFrames(SEND_PIN, frame(DATA_NOTICE, tlv("DF3C", batch)), frame(DATA_NOTICE, tlv("DF3D", reversal)),
                frame(TRANSACTION_RESULT, tlv("DF2A", "00")));
        c.sendOnlineProcessResult(hostReply);
        assertEquals(tlv("DF3B", hostReply), sent(SEND_PIN));
        assertEquals(batch, log.await("onReturnBatchData")[0]);
        assertEquals(reversal, log.await("onReturnReversalData")[0]);
        assertEquals(TransactionResult.APPROVED, log.await("onReturnTransactionResult")[0]);
        acked(TRANSACTION_RESULT_ACK, 0);
    }

    @Test
    public void startEmvSendsTerminalTimeAsSendTerminalTimeDoes() throws Exception {
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("emvOption", EmvOption.START);
        data.put("terminalTime", "250317094512");
        c.startEmv(data);
        // The time "250317094512" is encoded pair by pair: 25→19, 03→03, 17→11, 09→09, 45→2D,
        // 12→0C. The DF04 tag closes the START_EMV payload.
        assertTrue(sent(START_EMV).endsWith(tlv("DF04", "190311092D0C")));

        // Ten digits instead of twelve are rejected with INPUT_INVALID.
        data.put("terminalTime", "2503170945");
        c.startEmv(data);
        assertEquals(Error.INPUT_INVALID, log.await("onError")[0]);
    }

    @Test
    public void amountsAreInHundredths() throws Exception {
        Hashtable<String, Object> data = amount("7.5");
        data.put("emvOption", EmvOption.START);
        data.put("cashbackAmount", "10");
        c.startEmv(data);
        // 7.5 is padded to 750 hundredths and a whole 10 to 1000. The cashback tag 9F03 follows
        // directly after 9F02.
        assertTrue(sent(START_EMV).contains(tlv("9F02", "000000000750") + tlv("9F03", "000000001000")));

        // A third decimal place cannot be expressed in hundredths, so startEmv reports
        // INPUT_INVALID.
        data.put("amount", "7.505");
        c.startEmv(data);
        assertEquals(Error.INPUT_INVALID, log.await("onError")[0]);
    }

    /** Without a link setAmount reports it, returns false and sends nothing. */
    @Test
    public void setAmountWithoutLinkSendsNothing() throws Exception {
        c.stopSerial();
        assertFalse(c.setAmount(amount("1.00")));
        assertEquals(Error.COMM_LINK_UNINITIALIZED, log.await("onError")[0]);
        // Waiting 300 ms and receiving nothing shows that no SET_AMOUNT frame was written.
        assertNull(reader.awaitReceived(SET_AMOUNT, 300));
    }
}
