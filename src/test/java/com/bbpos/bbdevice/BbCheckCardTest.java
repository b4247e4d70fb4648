/*
 * Runs check-card flows against the simulated reader from BbReaderBase. Each test queues the
 * reader's answer frames, calls the controller, then checks the bytes sent, the callbacks logged
 * and the acknowledgements returned. The swipe case builds a full card block, so each decoded
 * field can be checked against a known input.
 */
package com.bbpos.bbdevice;

import static com.bbpos.bbdevice.CommandCode.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;

import org.junit.Test;

import com.bbpos.bbdevice.BBDeviceController.CheckCardMode;
import com.bbpos.bbdevice.BBDeviceController.CheckCardResult;

/** Check card (swipe, insert, tap), waiting for card, the card data, cancel. */
public class BbCheckCardTest extends BbReaderBase {

    @Test
    @SuppressWarnings("unchecked")
    public void swipeInsertTapAndCancel() throws Exception {
        String masked = "476173FFFFFF0119";
        String name = hex("DOE/JOHN");
        String track2 = "A1B2C3D4E5F60718";
        int track2Chars = 37;
        // The block holds the format byte, a zero byte, masked PAN, name and expiry TLVs, another
        // zero byte, then a D1 TLV. The D1 value starts with the track 2 length in characters as
        // one hex byte, so 37 gives 25.
        String block = "60" + "00" + tlv("C4", masked) + tlv("5F20", name) + tlv("5F24", "2512") + "00" + tlv("D1", String.format("%02X", track2Chars) + track2);
        // A checksum byte over the whole block is appended, so finalMessage below includes it.
        block += HexUtil.toHex(new byte[] { Checksums.computeCrc(HexUtil.toBytes(block)) });
        // The reader first asks for a card mode, then returns DF50 02 with the block.
        reader.answerFrames(START_TRANSACTION, frame(CARD_MODE_REQUEST, tlv("DF0E", "03")),
                frame(CHECK_CARD_RESULT, tlv("DF50", "02") + tlv("DF41", block)));
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("checkCardMode", CheckCardMode.SWIPE_OR_INSERT);
        data.put("checkCardTimeout", "30");
        data.put("orderID", "0123456789");
        c.checkCard(data);

        // The request carries the mode as DF0E 03, the 30-second timeout as DF60 1E (30 in hex)
        // and the order ID in DF21.
        assertEquals(tlv("DF39", "0200") + tlv("DF0E", "03") + tlv("DF60", "1E") + tlv("DF21", "0123456789"), sent(START_TRANSACTION));
        assertEquals(CheckCardMode.SWIPE_OR_INSERT, log.await("onWaitingForCard")[0]);
        // Each reader message is answered with its own ack carrying 0.
        acked(CARD_MODE_REQUEST_ACK, 0);
        Object[] result = log.await("onReturnCheckCardResult");
        acked(CHECK_CARD_RESULT_ACK, 0);
        assertEquals(CheckCardResult.MCR, result[0]);
        Hashtable<String, String> card = (Hashtable<String, String>) result[1];
        assertEquals("60", card.get("formatID"));
        // F digits in the masked PAN are reported as X. track2Length is the decimal character
        // count, not the hex byte sent.
        assertEquals(masked.replace('F', 'X'), card.get("maskedPAN"));
        assertEquals(name, card.get("cardholderName"));
        assertEquals("2512", card.get("expiryDate"));
        assertEquals(String.valueOf(track2Chars), card.get("track2Length"));
        assertEquals(track2, card.get("encTrack2"));
        assertEquals(block, card.get("finalMessage"));

        log.clear();
        // DF50 01 maps to ICC and 03 to TAP_CARD_DETECTED; card detection sends DF28 with an empty
        // value.
        reader.answer(CARD_DETECTION, CHECK_CARD_RESULT, tlv("DF50", "01"));
        c.startCardDetection();
        assertEquals(tlv("DF28", ""), sent(CARD_DETECTION));
        assertEquals(CheckCardResult.ICC, log.await("onReturnCheckCardResult")[0]);
        acked(CHECK_CARD_RESULT_ACK, 0);

        log.clear();
        reader.answer(CARD_DETECTION, CHECK_CARD_RESULT, tlv("DF50", "03"));
        c.startCardDetection();
        assertEquals(CheckCardResult.TAP_CARD_DETECTED, log.await("onReturnCheckCardResult")[0]);
        acked(CHECK_CARD_RESULT_ACK, 0);

        // A DF35 00 answer to the cancel reports success, and the controller still acks that
        // result with DE0100.
        reader.answer(CANCEL, CHECK_CARD_RESULT, tlv("DF35", "00"));
        c.cancelCheckCard();
        assertEquals("", sent(CANCEL));
        assertEquals(true, log.await("onReturnCancelCheckCardResult")[0]);
        assertEquals("DE0100", HexUtil.toHex(reader.awaitReceived(CHECK_CARD_RESULT_ACK, 5000).getData()));
    }

    @Test
    public void magStripeCardNumberOnly() throws Exception {
        String pan = "4761739001010119";
        // The request sends DF02 00 and mode DF0E 01. The result's DF03 PAN is reported with MCR,
        // and no check-card result is logged within 200 ms.
        c.getMagStripeCardNumber();
        assertEquals(tlv("DF39", "0200") + tlv("DF02", "00") + tlv("DF0E", "01"),
                answerAfter(START_SWIPE, frame(CHECK_CARD_RESULT, tlv("DF50", "02") + tlv("C4", "476173FFFFFF0119") + tlv("DF03", pan))));
        Object[] number = log.await("onReturnMagStripeCardNumber");
        assertEquals(CheckCardResult.MCR, number[0]);
        assertEquals(pan, number[1]);
        assertNull(log.find("onReturnCheckCardResult", 200));
    }
}
