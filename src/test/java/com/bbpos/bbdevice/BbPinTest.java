/*
 * Covers the entry and encryption commands: PIN entry requested on the phone, phone-number entry,
 * PIN and data encryption, card number and card data, and KSN reading. Each test scripts the
 * reader's reply, calls the controller, then compares the bytes the reader got and the decoded
 * result maps. It acknowledges result frames where the reader expects that. Cancelling goes
 * through a status query carrying a STATUS_ constant in DF59 rather than through a command of its
 * own.
 */
package com.bbpos.bbdevice;

import static com.bbpos.bbdevice.CommandCode.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.BBDeviceController.PhoneEntryResult;
import com.bbpos.bbdevice.BBDeviceController.PinEntryResult;
import com.bbpos.bbdevice.BBDeviceController.PinEntrySource;

/** PIN and phone entry, encrypt PIN, encrypt data, key entry, KSN. */
public class BbPinTest extends BbReaderBase {
    /**
     * Used as the PIN KSN in several replies, so each decoded map can be checked against one
     * value.
     */
    private static final String KSN = "FFFF9876543210E00001";

    @Test
    @SuppressWarnings("unchecked")
    public void pinEntryOnPhoneAndCancel() throws Exception {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("pinEntryTimeout", "30");
        params.put("randomNumber", "0102");
        reader.answer(SET_PIN_PARAMS, PIN_ENTRY_RESPONSE, tlv("DE", "00") + tlv("DF8205", "00"));
        c.startPinEntry(params);
        // The 30-second timeout is sent as 1E, and the random number as raw hex under CA.
        assertEquals(tlv("DF61", "1E") + tlv("CA", "0102"), sent(SET_PIN_PARAMS));
        // DF8205 00 in the reply makes the reader ask for the PIN on the phone.
        assertEquals(PinEntrySource.PHONE, log.await("onRequestPinEntry")[0]);

        String epb = "0123456789ABCDEF";
        reader.answer(NUMERIC_DATA, PIN_ENTRY_RESULT, tlv("DF51", "00") + tlv("CE", epb) + tlv("DF05", KSN));
        c.sendPinEntryResult("1234");
        // Each PIN digit becomes its own byte, so "1234" is sent as 01020304.
        assertEquals(tlv("DF28", "01020304"), sent(NUMERIC_DATA));
        Object[] result = log.await("onReturnPinEntryResult");
        acked(PIN_ENTRY_RESULT_ACK, 0);
        assertEquals(PinEntryResult.ENTERED, result[0]);
        Hashtable<String, String> pin = (Hashtable<String, String>) result[1];
        assertEquals(epb, pin.get("epb"));
        assertEquals(KSN, pin.get("ksn"));
        // randomNumber is absent from the reply and comes back empty rather than null.
        assertEquals("", pin.get("randomNumber"));

        // A PIN of the wrong length is refused and the entry cancelled.
        log.clear();
        reader.answer(QUERY_STATUS, PIN_ENTRY_RESPONSE, tlv("DF35", "00"));
        // Two digits are refused by the controller itself: it reports INPUT_INVALID, then cancels
        // the entry with a STATUS_R query, which is reported as CANCEL.
        c.sendPinEntryResult("12");
        assertEquals(Error.INPUT_INVALID, log.await("onError")[0]);
        assertEquals(tlv("DF59", HexUtil.toHex(STATUS_R)), sent(QUERY_STATUS));
        assertEquals(PinEntryResult.CANCEL, log.await("onReturnPinEntryResult")[0]);
    }

    @Test
    public void phoneNumberEntryAndCancel() throws Exception {
        String phone = "0912345678";
        String digits = "";
        // The reply carries each phone digit as its own byte, "0" followed by the digit, so "09"
        // becomes 0009. The digits decode back to the original text.
        for (char d : phone.toCharArray()) digits += "0" + d;
        reader.answer(QUERY_STATUS, PHONE_ENTRY_RESULT, tlv("DF56", "00") + tlv("DF2D", digits));
        c.inputPhoneNumber();
        assertEquals(tlv("DF59", HexUtil.toHex(STATUS_T)), sent(QUERY_STATUS));
        Object[] entered = log.await("onReturnPhoneNumber");
        assertEquals(PhoneEntryResult.ENTERED, entered[0]);
        assertEquals(phone, entered[1]);
        acked(PHONE_ENTRY_RESULT_ACK, 0);

        log.clear();
        reader.answer(QUERY_STATUS, PHONE_ENTRY_RESPONSE, tlv("DF35", "00"));
        // Cancelling uses STATUS_Z, whereas starting entry used STATUS_T.
        c.cancelInputPhoneNumber();
        assertEquals(tlv("DF59", HexUtil.toHex(STATUS_Z)), sent(QUERY_STATUS));
        assertEquals(PhoneEntryResult.CANCEL, log.await("onReturnPhoneNumber")[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void encryptPinAndData() throws Exception {
        String pan = "4761739001010119", epb = "1122334455667788";
        Hashtable<String, Object> pinData = new Hashtable<String, Object>();
        pinData.put("pin", "1234");
        pinData.put("pan", pan);
        reader.answer(PIN_ENTRY, ENCRYPT_PIN_RESULT, tlv("DE", "00") + tlv("CE", epb) + tlv("DF05", KSN));
        c.encryptPin(pinData);
        // Unlike phone PIN entry, encryptPin sends the digits packed as hex under DF28, followed
        // by the PAN under DF03.
        assertEquals(tlv("DF28", "1234") + tlv("DF03", pan), sent(PIN_ENTRY));
        Object[] pin = log.await("onReturnEncryptPinResult");
        assertEquals(epb, ((Hashtable<String, String>) pin[0]).get("epb"));
        assertEquals(KSN, ((Hashtable<String, String>) pin[0]).get("ksn"));

        String plain = "00112233445566778899AABBCCDDEEFF", cipher = "FFEEDDCCBBAA99887766554433221100";
        Hashtable<String, Object> encrypt = new Hashtable<String, Object>();
        encrypt.put("data", plain);
        // Data encryption answers with two frames: a response frame, then the result with the
        // cipher under DF1F and the KSN under DF06. The result frame is acknowledged.
        reader.answerFrames(ENCRYPT_DATA, frame(ENCRYPT_DATA_RESPONSE, tlv("DE", "00")),
                frame(ENCRYPT_DATA_RESULT, tlv("DE", "00") + tlv("DF1F", cipher) + tlv("DF06", KSN)));
        c.encryptData(encrypt);
        assertEquals(tlv("DF39", "0200") + tlv("DF1E", plain), sent(ENCRYPT_DATA));
        Object[] result = log.await("onReturnEncryptDataResult");
        assertEquals(true, result[0]);
        assertEquals(cipher, ((Hashtable<String, String>) result[1]).get("encData"));
        assertEquals(KSN, ((Hashtable<String, String>) result[1]).get("ksn"));
        acked(ENCRYPT_DATA_RESULT_ACK, 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void keyEntryAndKsn() throws Exception {
        String pan = "47617390010101191";
        // The 17-digit PAN is padded with F to a whole number of bytes in tag 5A, and the padding
        // is stripped before onReturnEmvCardNumber.
        reader.answer(KEY_ENTRY, TLV_DATA, tlv("DF46", tlv("5A", pan + "F")));
        c.getEmvCardNumber();
        // The key-entry request carries no payload.
        assertEquals("", sent(KEY_ENTRY));
        assertEquals(pan, log.await("onReturnEmvCardNumber")[0]);

        String cardTlv = tlv("5A", "4761739001010119") + tlv("5F24", "251231");
        reader.answer(KEY_ENTRY, TLV_DATA, tlv("DF46", cardTlv));
        c.getEmvCardData();
        Object[] data = log.await("onReturnEmvCardDataResult");
        assertEquals(true, data[0]);
        // Card data is passed on as the inner TLV of DF46, without parsing.
        assertEquals(cardTlv, data[1]);

        String uid = "04A1B2C3D4E5F6", emvKsn = "FFFF9876543210E00002", trackKsn = "FFFF9876543210E00003";
        reader.answer(READ_SETUP, KSN_INFO, tlv("DF05", KSN) + tlv("DF06", emvKsn) + tlv("DF07", trackKsn) + tlv("D8", uid));
        c.getKsn();
        // The request lists the wanted tags under DF0A, 9 bytes in all: DF05, DF06, DF07, D8 and
        // DF31.
        assertEquals("DF0A09" + "DF05DF06DF07D8DF31", sent(READ_SETUP));
        Hashtable<String, String> ksn = (Hashtable<String, String>) log.await("onReturnKsn")[0];
        assertEquals(KSN, ksn.get("pinKsn"));
        assertEquals(emvKsn, ksn.get("emvKsn"));
        assertEquals(trackKsn, ksn.get("trackKsn"));
        assertEquals(uid, ksn.get("uid"));
        // The reply has no csn tag, so csn comes back empty.
        assertTrue(ksn.get("csn").isEmpty());
    }
}
