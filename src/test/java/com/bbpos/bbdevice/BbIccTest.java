/*
 * Powers the card on, exchanges one APDU and powers it off, checking each command's payload and
 * how the reply TLVs are decoded into result maps. Lengths are byte counts, which is half the hex
 * length. Inside frames they are written as one hex byte; in the maps they are decimal text.
 */
package com.bbpos.bbdevice;

import static com.bbpos.bbdevice.CommandCode.*;
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

/** ICC power on, APDU, power off. */
public class BbIccTest extends BbReaderBase {

    @Test
    @SuppressWarnings("unchecked")
    public void powerOnApduPowerOff() throws Exception {
        String atr = "3B6800000073C84013009000", ksn = "FFFF9876543210E00002";
        // The ATR is 12 bytes long, so DF42 carries 0C while the result map holds "12".
        reader.answer(ENABLE_FEATURE, POWER_ON_ICC, tlv("DE", "00") + tlv("DF13", atr) + tlv("DF42", String.format("%02X", atr.length() / 2)) + tlv("DF06", ksn));
        c.powerOnIcc();
        assertEquals(tlv("DF8218", "01"), sent(ENABLE_FEATURE));
        Object[] on = log.await("onReturnPowerOnIccResult");
        assertEquals(true, on[0]);
        Hashtable<String, String> icc = (Hashtable<String, String>) on[1];
        assertEquals(atr, icc.get("atr"));
        assertEquals(String.valueOf(atr.length() / 2), icc.get("atrLength"));
        assertEquals(ksn, icc.get("ksn"));

        String apdu = "00A4040007A0000000031010", response = "6F108407A0000000031010A5049F6501FF9000";
        Hashtable<String, Object> command = new Hashtable<String, Object>();
        command.put("apdu", apdu);
        command.put("apduLength", String.valueOf(apdu.length() / 2));
        reader.answer(SEND_APDU, APDU_RESULT, tlv("DE", "00") + tlv("DF15", response) + tlv("DF43", String.format("%02X", response.length() / 2)));
        c.sendApdu(command);
        // The command APDU goes under DF14, and its byte length, 12 here, goes as one hex byte
        // under DF43.
        assertEquals(tlv("DF14", apdu) + tlv("DF43", String.format("%02X", apdu.length() / 2)), sent(SEND_APDU));
        Object[] result = log.await("onReturnApduResult");
        assertEquals(true, result[0]);
        assertEquals(response, ((Hashtable<String, String>) result[1]).get("apdu"));
        assertEquals(String.valueOf(response.length() / 2), ((Hashtable<String, String>) result[1]).get("apduLength"));

        reader.answer(QUERY_STATUS, POWER_OFF_ICC, tlv("DE", "00"));
        c.powerOffIcc();
        // Power off is sent as a status query whose DF59 value is STATUS_B in hex.
        assertEquals(tlv("DF59", HexUtil.toHex(STATUS_B)), sent(QUERY_STATUS));
        assertEquals(true, log.await("onReturnPowerOffIccResult")[0]);
    }
}
