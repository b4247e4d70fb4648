package com.bbpos.bbdevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Decodes the BER-TLV payloads of the reader's messages. */
final class TlvParser {
    private TlvParser() {
    }

    /**
     * Returns the top-level data objects of hex in order, or null when hex is not well-formed
     * BER-TLV (odd length, non-hex, a truncated tag, length or value). Zero bytes where a tag is
     * expected are padding and are skipped. "" gives an empty list.
     */
    static List<TlvEntry> parse(String hex) {
        if (hex == null || (hex.length() > 0 && !HexUtil.isHex(hex))) {
            return null;
        }
        hex = hex.toUpperCase(Locale.ENGLISH);
        byte[] data = HexUtil.toBytes(hex);
        List<TlvEntry> list = new ArrayList<TlvEntry>();
        int i = 0;
        while (i < data.length) {
            if (data[i] == 0) {
                i++;
                continue;
            }
            int tagStart = i;
            // low five bits all set: the tag goes on while bit 8 of the next bytes is set
            if ((data[i++] & 0x1F) == 0x1F) {
                do {
                    if (i >= data.length) return null;
                } while ((data[i++] & 0x80) != 0);
            }
            if (i >= data.length) return null;
            int lengthStart = i;
            int length = data[i++] & 0xFF;
            if (length > 0x80 && length <= 0x83) {
                int count = length & 0x7F;
                if (i + count > data.length) return null;
                length = 0;
                while (count-- > 0) length = (length << 8) | (data[i++] & 0xFF);
            } else if (length >= 0x80) {
                return null;
            }
            if (length > data.length - i) return null;
            list.add(new TlvEntry(hex.substring(tagStart * 2, lengthStart * 2),
                    hex.substring(lengthStart * 2, i * 2), hex.substring(i * 2, (i + length) * 2)));
            i += length;
        }
        return list;
    }

    /**
     * Finds the first entry with tag (ignoring case), searching constructed values depth first.
     * Never null: an absent tag gives an entry whose length and value are null.
     */
    static TlvEntry find(List<?> list, String tag) {
        TlvEntry entry = search(list, tag);
        return entry != null ? entry : new TlvEntry(tag, null, null);
    }

    private static TlvEntry search(List<?> list, String tag) {
        if (list == null) return null;
        for (Object item : list) {
            TlvEntry entry = (TlvEntry) item;
            if (entry.tag.equalsIgnoreCase(tag)) return entry;
            // bit 6 of the first tag byte marks a constructed object holding more TLVs
            if ((Integer.parseInt(entry.tag.substring(0, 2), 16) & 0x20) != 0) {
                TlvEntry inner = search(parse(entry.value), tag);
                if (inner != null) return inner;
            }
        }
        return null;
    }
}
