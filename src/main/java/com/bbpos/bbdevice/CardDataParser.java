/*
 * Checks a swiped card's data block once, at construction, and turns it on demand into the same
 * key set as plain card data. The CRC result gates everything. A failed block yields only empty
 * values. A good block has its two header bytes decoded directly and its TLV body handed to
 * TlvParser, whose entries are then picked out by tag.
 */
package com.bbpos.bbdevice;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import com.bbpos.wisepad.TlvEntry;

/**
 * Decodes the card data block a reader sends in DF41 after a swipe:
 * <pre>
 * byte 0        format ID
 * byte 1        track status, bit 0-2 set when track 1-3 could not be read
 * bytes 2..n-2  BER-TLV: C4 masked PAN, DF03 PAN, 5F20 cardholder name, 5F24 expiry date,
 *               5F30 service code, DF07 KSN, D0/D1/D2 track 1-3 (a length byte, then the
 *               encrypted track), CA random number, DF5C encrypted working key
 * byte n-1      CRC-8 ({@link Checksums#computeCrc}) over bytes 0..n-2
 * </pre>
 * Format 61 carries no PAN or service code; the CHECK_CARD_RESULT packet adds them.
 */
final class CardDataParser {
    /**
     * Every key is preset to the empty string, so callers find every key even when the CRC fails.
     */
    private static final String[] KEYS = { "formatID", "maskedPAN", "PAN", "expiryDate", "cardholderName", "ksn",
            "serviceCode", "track1Length", "track2Length", "track3Length", "encTracks", "encTrack1", "encTrack2",
            "encTrack3", "partialTrack", "track1Status", "track2Status", "track3Status", "productType",
            "trackEncoding", "finalMessage", "randomNumber", "encWorkingKey" };

    /** True when the block is shorter than 3 bytes or its CRC does not match. */
    boolean crcError;
    private final byte[] block;

    CardDataParser(byte[] data) {
        block = data == null ? new byte[0] : data;
        // The length test runs first, so copyOf never gets a negative length. For a 5-byte block,
        // the CRC of bytes 0-3 must equal byte 4.
        crcError = block.length < 3 || Checksums.computeCrc(Arrays.copyOf(block, block.length - 1)) != block[block.length - 1];
    }

    /**
     * The decoded fields under the same keys as plain CHECK_CARD_RESULT card data, "" when absent.
     * finalMessage is the whole block as hex, a track status is "0" when read and "1" when not,
     * and encTracks joins the encrypted tracks.
     */
    Hashtable<String, String> toHashtable() {
        Hashtable<String, String> card = new Hashtable<String, String>();
        for (String key : KEYS) card.put(key, "");
        if (crcError) return card;
        String hex = HexUtil.toHex(block);
        card.put("formatID", hex.substring(0, 2));
        card.put("finalMessage", hex);
        for (int track = 1; track <= 3; track++) {
            // A status byte of 0x05 gives track1Status 1, track2Status 0 and track3Status 1.
            card.put("track" + track + "Status", String.valueOf((block[1] >> (track - 1)) & 1));
        }
        // Hex has two chars per byte, so chars 4 up to length-2 skip the format byte, the status
        // byte and the CRC. A 10-byte block parses chars 4-17, which are bytes 2-8.
        List<TlvEntry> items = TlvParser.parse(hex.substring(4, hex.length() - 2));
        if (items == null) return card;
        String[] tags = { "DF03", "5F20", "5F24", "5F30", "DF07", "CA", "DF5C" };
        String[] keys = { "PAN", "cardholderName", "expiryDate", "serviceCode", "ksn", "randomNumber", "encWorkingKey" };
        for (int i = 0; i < tags.length; i++) {
            String value = TlvParser.find(items, tags[i]).value;
            // A tag that is absent keeps its empty value.
            if (value != null) card.put(keys[i], value);
        }
        // like the plain card data: padding F becomes X and trailing X are cut
        String masked = TlvParser.find(items, "C4").value;
        // For example, 476173FFFFFF0119F becomes 476173XXXXXX0119: inner F also become X, and only
        // the trailing run is cut.
        if (masked != null) card.put("maskedPAN", masked.toUpperCase(Locale.ENGLISH).replace('F', 'X').replaceAll("X+$", ""));
        String encTracks = "";
        for (int track = 1; track <= 3; track++) {
            String value = TlvParser.find(items, "D" + (track - 1)).value;
            if (value == null || value.length() < 2) continue;
            // The first byte is the reported length, not the size of what follows: a D0 value
            // starting 1A gives track1Length 26.
            card.put("track" + track + "Length", String.valueOf(Integer.parseInt(value.substring(0, 2), 16)));
            card.put("encTrack" + track, value.substring(2));
            // Present tracks are joined in track order, and a missing track adds nothing.
            encTracks += value.substring(2);
        }
        card.put("encTracks", encTracks);
        return card;
    }
}
