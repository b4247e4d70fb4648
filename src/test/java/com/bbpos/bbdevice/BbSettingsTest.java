/*
 * Checks terminal settings, CAPK operations, key-table loading, the single APDU exchange and EMV
 * reports. The CAPK operations are listing, detail, location and update. Each test scripts the
 * reader's reply, calls the controller, compares the request payload and checks the decoded
 * callback argument. Status tags in replies map to enum values, and list replies are parsed into
 * CAPK objects or into maps.
 */
package com.bbpos.bbdevice;

import static com.bbpos.bbdevice.CommandCode.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.BBDeviceController.TerminalSettingStatus;

/** Terminal settings, CAPKs, the key table, raw and TLV data. */
public class BbSettingsTest extends BbReaderBase {
    private static final String RID = "A000000003";

    /**
     * One CAPK entry as index, RID and location, the group the list reply repeats for each key.
     */
    private static String capkTlv(String index, String location) {
        return tlv("9F22", index) + tlv("DF824B", RID) + tlv("DF824A", location);
    }

    @Test
    public void terminalSettings() throws Exception {
        String setting = tlv("9F1A", "0840");
        reader.answer(SEND_INPUT, READ_TERMINAL_SETTING, tlv("DF54", "00") + setting);
        c.readTerminalSetting("9F1A");
        // The setting tag is requested under DF0A. The reply's DF54 00 gives SUCCESS, and the
        // setting TLV after it is passed back unchanged.
        assertEquals(tlv("DF0A", "9F1A"), sent(SEND_INPUT));
        Object[] read = log.await("onReturnReadTerminalSettingResult");
        assertEquals(TerminalSettingStatus.SUCCESS, read[0]);
        assertEquals(setting, read[1]);

        // DF55 02 in the update reply is reported as LENGTH_INCORRECT.
        reader.answer(SEND_TLV_DATA, UPDATE_TERMINAL_SETTING, tlv("DF55", "02"));
        c.updateTerminalSetting(setting);
        assertEquals(setting, sent(SEND_TLV_DATA));
        assertEquals(TerminalSettingStatus.LENGTH_INCORRECT, log.await("onReturnUpdateTerminalSettingResult")[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void capkListDetailLocationUpdate() throws Exception {
        // Two entries in one reply become two CAPKs in reply order, so index 94 is the second.
        reader.answer(QUERY_INFO, CAPK_LIST, tlv("DE", "00") + capkTlv("92", "01") + capkTlv("94", "02"));
        c.getCapkList();
        assertEquals("", sent(QUERY_INFO));
        List<CAPK> list = (List<CAPK>) log.await("onReturnCAPKList")[0];
        assertEquals(2, list.size());
        assertEquals("94", list.get(1).index);
        assertEquals(RID, list.get(1).rid);
        assertEquals("02", list.get(1).location);

        reader.answer(RAW_DATA, CAPK_DETAIL, tlv("DE", "00") + capkTlv("92", "01") + tlv("DF824D", "03"));
        c.getCapkDetail("01");
        // The location is the only request field, sent under DF824A.
        assertEquals(tlv("DF824A", "01"), sent(RAW_DATA));
        CAPK detail = (CAPK) log.await("onReturnCAPKDetail")[0];
        assertEquals("92", detail.index);
        assertEquals("03", detail.exponent);

        Hashtable<String, String> key = new Hashtable<String, String>();
        key.put("rid", RID);
        key.put("index", "92");
        reader.answer(KEY_INDEX, DATA_DF824A, tlv("DE", "00") + tlv("DF824A", "01"));
        c.getCapkLocation(key);
        // The RID comes before the index in this request, the reverse of the order in a list
        // entry.
        assertEquals(tlv("DF824B", RID) + tlv("9F22", "92"), sent(KEY_INDEX));
        assertEquals("01", log.await("onReturnCAPKLocation")[0]);

        CAPK capk = new CAPK();
        capk.index = "95";
        capk.rid = RID;
        capk.exponent = "03";
        capk.modulus = "BE9E1FA5E9A803852999C4AB432DB28600DCD9DAB76DFAAA47355A0FE37B1508";
        capk.checksum = "EE1511CEC71020A9B90443B37B1D5F6E703030F6";
        reader.answer(LOAD_CAPK, UPDATE_RESULT, tlv("DE", "00"));
        c.updateCapk(capk);
        // The update payload orders its tags as checksum, exponent, index, modulus, RID, and it is
        // compared whole. The 32-byte modulus still fits a single length byte.
        assertEquals(tlv("DF824F", capk.checksum) + tlv("DF824D", "03") + tlv("9F22", "95") + tlv("DF824E", capk.modulus) + tlv("DF824B", RID), sent(LOAD_CAPK));
        assertEquals(true, log.await("onReturnUpdateCAPKResult")[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void keyTableAndSingleApdu() throws Exception {
        String single = "00A4040000", singleAnswer = "6A82";
        c.viposExchangeApdu(single);
        // The APDU goes out under DF2B, and the DF2C value of the reply is returned unchanged.
        assertEquals(tlv("DF2B", single), answerAfter(LOAD_RAW_DATA, frame(APDU_RESPONSE, tlv("DF2C", singleAnswer))));
        assertEquals(singleAnswer, log.await("onReturnViposExchangeApduResult")[0]);

        Hashtable<Integer, String[]> table = new Hashtable<Integer, String[]>();
        // Each entry holds a key index, key data and one APDU. An entry whose first field is "15"
        // has a fourth field, which is sent as a LOAD_KEY frame of its own.
        table.put(7, new String[] { "01", "0123456789ABCD", "AABBCC" });
        table.put(9, new String[] { "15", "11111111111111", "DDEEFF", "00B0000000" });
        // Three replies are queued because this table produces three LOAD_KEY frames.
        reader.answer(LOAD_KEY, APDU_RESPONSE, tlv("DF2C", "019000"));
        reader.answer(LOAD_KEY, APDU_RESPONSE, tlv("DF2C", "029000"));
        reader.answer(LOAD_KEY, APDU_RESPONSE, tlv("DF2C", "039000"));
        c.loadKeyTable(table);
        assertEquals(tlv("DF2E", "01") + tlv("DF4F", "0123456789ABCD") + tlv("DF2B", "AABBCC"), sent(LOAD_KEY));
        assertEquals(tlv("DF2E", "15") + tlv("DF4F", "11111111111111") + tlv("DF2B", "DDEEFF"), sent(LOAD_KEY));
        assertEquals(tlv("DF2B", "00B0000000"), sent(LOAD_KEY));
        Hashtable<Integer, String> answers = (Hashtable<Integer, String>) log.await("onReturnViposBatchExchangeApduResult")[0];
        // The entry without extra commands gets the first answer.
        assertEquals("019000", answers.get(7));
        // the "15" entry is answered by the last of its commands
        assertEquals("039000", answers.get(9));

        // a second table without a "15" entry sends none of the first one's extra commands
        log.clear();
        table = new Hashtable<Integer, String[]>();
        table.put(1, new String[] { "07", "89ABCDEF012345", "99" });
        reader.answer(LOAD_KEY, APDU_RESPONSE, tlv("DF2C", "049000"));
        c.loadKeyTable(table);
        sent(LOAD_KEY);
        answers = (Hashtable<Integer, String>) log.await("onReturnViposBatchExchangeApduResult")[0];
        assertEquals("049000", answers.get(1));
        // Only one frame is sent for the new table, so no extra command carries over from the
        // previous call.
        assertNull(reader.awaitReceived(LOAD_KEY, 200));
        // A null key index makes the table invalid, which is reported as INPUT_INVALID.
        table.put(1, new String[] { null, "89ABCDEF012345", "99" });
        c.loadKeyTable(table);
        assertEquals(Error.INPUT_INVALID, log.await("onError")[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void rawAndTlvData() throws Exception {
        String report = tlv("9F26", "0102030405060708") + tlv("9F27", "80");
        reader.answer(READ_STATUS, TLV_STRING, tlv("DE", "00") + report);
        c.getEmvReport();
        // getEmvReport sends no payload and returns the TLV after the DE status unchanged.
        assertEquals("", sent(READ_STATUS));
        assertEquals(report, log.await("onReturnEmvReport")[0]);

        reader.answer(QUERY, TLV_TABLE, tlv("DE", "00") + report);
        c.getEmvReportList();
        assertEquals("", sent(QUERY));
        // The list form parses the same TLV into a map from tag to value.
        Hashtable<String, String> list = (Hashtable<String, String>) log.await("onReturnEmvReportList")[0];
        assertEquals("0102030405060708", list.get("9F26"));
        assertEquals("80", list.get("9F27"));

        log.clear();
        String raw = tlv("DF824A", "0011223344");
        // A RAW_DATA frame pushed without a request is acknowledged and also reported through
        // onReturnEmvReport.
        reader.push(frame(RAW_DATA, raw));
        acked(RAW_DATA_ACK, 0);
        assertEquals(raw, log.await("onReturnEmvReport")[0]);
    }
}
