/*
 * Checks the link rules that every job relies on. The echo test compares the pattern it sent with
 * the one echoed back, and device info and status replies are decoded into callbacks. A nonzero
 * acknowledgement status suppresses the callback for that frame. Result codes in a reply become
 * errors or a battery warning. A frame with a bad checksum is re-requested twice before CRC_ERROR
 * is reported.
 */
package com.bbpos.bbdevice;

import static com.bbpos.bbdevice.CommandCode.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

import com.bbpos.bbdevice.BBDeviceController.BatteryStatus;
import com.bbpos.bbdevice.BBDeviceController.DisplayText;
import com.bbpos.bbdevice.BBDeviceController.Error;

/** The echo test, status queries, device info, reset, stop, and the protocol rules under every job. */
public class BbLinkTest extends BbReaderBase {

    @Test
    public void echoTest() throws Exception {
        c.startLinkTest();
        String sent = sent(BEGIN_TRANSACTION);
        assertTrue(sent.startsWith(tlv("DF39", "0200") + "DF45"));
        // The pattern is read back from the request so the echo can return exactly the bytes the
        // controller chose.
        String pattern = TlvParser.find(TlvParser.parse(sent), "DF45").value;
        // The echo uses the long length form, 82 followed by two length bytes, so the controller
        // must parse that form too. A matching pattern reports true.
        reader.push(frame(ECHO_TEST, "DF4582" + String.format("%04X", pattern.length() / 2) + pattern));
        assertEquals(true, log.await("onDeviceHere")[0]);

        log.clear();
        c.startLinkTest();
        sent(BEGIN_TRANSACTION);
        // A pattern that differs from the one sent reports false.
        reader.push(frame(ECHO_TEST, tlv("DF45", "000102FF")));
        assertEquals(false, log.await("onDeviceHere")[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void statusDeviceInfoResetStop() throws Exception {
        String firmware = "1.0.3", hardware = "HW2", uid = "04A1B2C3D4E5F6";
        // The test expects DF40 010100 to yield track 2 supported and track 3 not. With no CSN tag
        // in the reply, csn is returned as an empty string.
        String info = tlv("D7", hex(firmware)) + tlv("DF12", hex(hardware)) + tlv("D8", uid) + tlv("DF40", "010100");
        c.getDeviceInfo();
        answerAfter(CARD_TRANSACTION, frame(DEVICE_INFO, info));
        Hashtable<String, String> device = (Hashtable<String, String>) log.await("onReturnDeviceInfo")[0];
        assertEquals(firmware, device.get("firmwareVersion"));
        assertEquals(hardware, device.get("hardwareVersion"));
        assertEquals(uid, device.get("uid"));
        assertEquals("true", device.get("isSupportedTrack2"));
        assertEquals("false", device.get("isSupportedTrack3"));
        assertEquals("", device.get("csn"));

        log.clear();
        c.isDeviceHere();
        // isDeviceHere reads the same info frame but only reports presence; no device-info
        // callback follows.
        answerAfter(READ_CONFIG, frame(DEVICE_INFO, info));
        assertEquals(true, log.await("onDeviceHere")[0]);
        assertNull(log.find("onReturnDeviceInfo", 200));

        log.clear();
        // A DE 01 status makes the check report the device as absent.
        reader.answer(QUERY_STATUS, STATUS_CHECK, tlv("DE", "01"));
        c.queryCheckCardStatus();
        assertEquals(tlv("DF59", HexUtil.toHex(START_TRANSACTION)), sent(QUERY_STATUS));
        assertEquals(false, log.await("onDeviceHere")[0]);

        c.reset();
        assertEquals("", sent(RESET));
        c.stop();
        assertEquals("", sent(CANCEL));
    }

    @Test
    public void absentTagsDecodeToNull() {
        String tlv = tlv("9F02", "000000001234");
        // A tag missing from the TLV comes back as null, not as an empty string.
        assertNull(TlvParser.find(TlvParser.parse(tlv), "5F2A").value);
        assertEquals("000000001234", TlvParser.find(TlvParser.parse(tlv), "9F02").value);
        assertNull(BBDeviceController.decodeTlv(tlv).get("5F2A"));
        // A length that promises 6 bytes with no value bytes after it makes the whole parse return
        // null.
        assertNull(TlvParser.parse("9F0206"));
    }

    @Test
    public void ackAndNakStatuses() throws Exception {
        reader.push(frame(DISPLAY_TEXT, tlv("DF0D", "0E")));
        acked(DISPLAY_TEXT_ACK, 0);
        assertEquals(DisplayText.PLEASE_WAIT, log.await("onRequestDisplayText")[0]);
        // Display code 1C is refused with acknowledgement status 0C and is not shown, so only the
        // earlier 0E request reaches the listener.
        reader.push(frame(DISPLAY_TEXT, tlv("DF0D", "1C")));
        acked(DISPLAY_TEXT_ACK, 0x0C);
        // A result frame without DF2A and an application list without names are also refused with
        // 0C, and neither reaches the listener.
        reader.push(frame(TRANSACTION_RESULT, tlv("9F04", "000000000000")));
        acked(TRANSACTION_RESULT_ACK, 0x0C);
        reader.push(frame(SELECT_APPLICATION, tlv("DF27", "0000") + tlv("DF3E", "00")));
        acked(SELECT_APPLICATION_ACK, 0x0C);
        assertEquals(1, log.count("onRequestDisplayText"));
        assertEquals(0, log.count("onReturnTransactionResult") + log.count("onRequestSelectApplication"));
    }

    @Test
    public void resultCodesAndBattery() throws Exception {
        // Result codes 0B, 0C and 0D map in order to the three errors. Code 0 with battery status
        // 2 instead produces a critically low warning. In every case, no KSN is reported.
        int[] codes = { 0x0B, 0x0C, 0x0D, 0 };
        Error[] errors = { Error.DEVICE_BUSY, Error.INPUT_INVALID, Error.CMD_NOT_SUPPORT };
        for (int i = 0; i < codes.length; i++) {
            log.clear();
            reader.setResultCode(codes[i]);
            reader.setBatteryStatus(i < errors.length ? 0 : 2);
            reader.answer(READ_SETUP, KSN_INFO, tlv("DF05", "01") + tlv("DF06", "02") + tlv("DF07", "03") + tlv("D8", "04"));
            c.getKsn();
            if (i < errors.length) {
                assertEquals(errors[i], log.await("onError")[0]);
            } else {
                assertEquals(BatteryStatus.CRITICALLY_LOW, log.await("onBatteryLow")[0]);
            }
            assertNull(log.find("onReturnKsn", 100));
        }
    }

    @Test
    public void badChecksumResentTwiceThenCrcError() throws Exception {
        c.getKsn();
        String request = sent(READ_SETUP);
        byte[] bad = frame(KSN_INFO, tlv("DF05", "01"));
        // Flipping bits in the last byte breaks the checksum.
        bad[bad.length - 1] ^= 0x55;
        for (int resend = 0; resend < 2; resend++) {
            reader.push(bad);
            // Each bad frame makes the controller resend its request with 0F appended. The third
            // bad frame ends the exchange with CRC_ERROR and no further request.
            assertEquals(request + "0F", sent(READ_SETUP));
        }
        reader.push(bad);
        assertEquals(Error.CRC_ERROR, log.await("onError")[0]);
        assertNull(reader.awaitReceived(READ_SETUP, 300));
    }
}
