/*
 * Checks WisePadTlvUtils.parseTlvToTable and the barcode packet builders on fixed hex input, with
 * no device involved. The table stores each value under the tag in upper case (value upper-cased),
 * under the tag in lower case (value as given), and under a field name when the tag has one. C3
 * takes its name from whether C5 or C6 appears. The packet tests fix the six-byte header, the
 * little-endian bit count and how marks are stretched into bits.
 */
package com.bbpos.wisepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/** The rules of WisePadTlvUtils: the TLV table, its field names, the choice for C3, the barcode packet. */
public class WisePadTlvUtilsTest {

    @Test
    public void tlvTableAndFieldNames() {
        // Multi-byte tag DF8203, a constructed E1 holding C6, and a long-form length.
        String tlv = "C002ab12" + "DF820301" + "77" + "C408476173FFFFFF0119" + "E103C60101" + "C8" + "8103" + "0A0B0C";
        // The input parses as follows. C0 has 2 bytes, ab12. DF8203 has 1 byte, 77. C4 has 8
        // bytes. E1 holds 3 bytes that contain C6. C8 uses the long form 81 03, meaning the next
        // byte gives the length, so its value is 3 bytes: 0A0B0C.
        Hashtable<String, String> t = WisePadTlvUtils.parseTlvToTable(tlv);
        assertEquals("AB12", t.get("C0"));
        assertEquals("ab12", t.get("c0"));
        assertEquals("AB12", t.get("onlineMessageKsn"));
        assertEquals("77", t.get("encWorkingKey"));
        assertEquals("476173FFFFFF0119", t.get("C4"));
        assertEquals("476173FFFFFF0119", t.get("maskedPAN"));
        assertEquals("0A0B0C", t.get("encTrack2Eq"));
        // Input that is not hex, and null input, both give an empty table rather than an
        // exception.
        assertTrue(WisePadTlvUtils.parseTlvToTable("XYZ").isEmpty());
        assertTrue(WisePadTlvUtils.parseTlvToTable(null).isEmpty());
        // DF03 carries 6 bytes, 4761739001FF. The trailing F padding is dropped before the value
        // is stored as maskedPAN.
        assertEquals("4761739001", WisePadTlvUtils.parseTlvToTable("DF0306" + "4761739001FF").get("maskedPAN"));
    }

    @Test
    public void c3NamedByC5ThenC6() {
        // C6 and C5 are both present here, yet C3 becomes batchKsn, so C5 is checked first.
        assertEquals("01", WisePadTlvUtils.parseTlvToTable("C30101C60102C50103").get("batchKsn"));
        // C6 is looked for inside constructed entries too.
        Hashtable<String, String> reversal = WisePadTlvUtils.parseTlvToTable("C30101E103C60102");
        assertEquals("01", reversal.get("reversalKsn"));
        assertNull(reversal.get("batchKsn"));
        // With neither C5 nor C6 present, C3 gets no field name. The table then holds only "C3"
        // and "c3", which gives the size of 2.
        Hashtable<String, String> neither = WisePadTlvUtils.parseTlvToTable("C30101");
        assertEquals("01", neither.get("C3"));
        assertEquals(2, neither.size());
    }

    @Test
    public void barcodePacket() {
        // 4 marks of 96 dots each: 384 bits (80 01, low byte first) in 48 bytes.
        byte[] p = WisePadController.getBarcodePrintData("1100", 2);
        // The packet is the header 1D6B21, then the second argument (2) as one byte, then 0x0180 =
        // 384 stored low byte first. The data follows: the two 1 marks fill 192 set bits (24 FF
        // bytes) and the two 0 marks fill 24 zero bytes.
        String expected = "1D6B21" + "02" + "8001" + "FF".repeat(24) + "00".repeat(24);
        assertEquals(expected, HexCodec.encode(p));
        // 100 marks: ratio 3, 300 bits padded to 304, 38 bytes.
        byte[] q = WisePadTlvUtils.buildBinaryPacket("10".repeat(50), 1);
        assertEquals(6 + 38, q.length);
        // Bytes 4 and 5 hold the padded bit count, 304 = 0x0130, low byte first.
        assertEquals("3001", HexCodec.encode(java.util.Arrays.copyOfRange(q, 4, 6)));
        // The first marks 1,0,1 stretched three times each give 111 000 11..., so the first data
        // byte is 11100011 = E3.
        assertEquals((byte) 0xE3, q[6]);
    }
}
