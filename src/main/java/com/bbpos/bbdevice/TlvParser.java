package com.bbpos.bbdevice;

import java.util.ArrayList;
import java.util.List;

import com.bbpos.wisepad.TlvEntry;
import com.bbpos.wisepad.WisePadTlvUtils;

/** Reads the BER-TLV payloads of the reader's messages with the WisePad front end's decoder. */
final class TlvParser {
    private TlvParser() {
    }

    /**
     * Returns the top-level data objects of hex in order, or null when hex is not well-formed
     * BER-TLV (odd length, non-hex, a truncated tag, length or value). Zero bytes where a tag is
     * expected are padding and are skipped. "" gives an empty list.
     */
    static List<TlvEntry> parse(String hex) {
        List<TlvEntry> list = WisePadTlvUtils.parseTlvList(hex);
        if (list == null) return null;
        // The decoder stops at a zero byte where a tag is expected, and after a truncated object.
        int read = 0;
        for (TlvEntry entry : list) {
            // a length byte of 80 or above 83 is malformed
            if (entry.length.equals("80") || entry.length.length() > 8) return null;
            read += entry.tag.length() + entry.length.length() + entry.value.length();
            if (entry.constructed) {
                // a constructed value is searched only when it reads whole, padding skipped as here
                List<TlvEntry> children = parse(entry.value);
                entry.children = children != null ? children : new ArrayList<TlvEntry>();
            }
        }
        if (read == hex.length()) return list;
        List<TlvEntry> rest = hex.startsWith("00", read) ? parse(hex.substring(read + 2)) : null;
        if (rest == null) return null;
        list.addAll(rest);
        return list;
    }

    /**
     * Finds the first entry with tag (ignoring case), searching constructed values depth first.
     * Never null: an absent tag gives an entry whose length and value are null.
     */
    @SuppressWarnings("unchecked")
    static TlvEntry find(List<?> list, String tag) {
        TlvEntry entry = list == null ? null : WisePadTlvUtils.findTlvEntry((List<TlvEntry>) list, tag);
        if (entry == null) {
            entry = new TlvEntry();
            entry.tag = tag;
        }
        return entry;
    }
}
