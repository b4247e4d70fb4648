package com.bbpos.bbdevice;

import java.util.List;

import com.bbpos.wisepad.TlvEntry;
import com.bbpos.wisepad.WisePadTlvUtils;

/** Reads the BER-TLV payloads of the reader's messages with the WisePad front end's decoder. */
final class TlvParser {
    private TlvParser() {
    }

    /**
     * Returns the top-level data objects of hex in order, or null when hex is not well-formed
     * BER-TLV (odd length, non-hex, a truncated tag, length or value). Zero bytes after the last
     * object are padding. "" gives an empty list.
     */
    static List<TlvEntry> parse(String hex) {
        List<TlvEntry> list = WisePadTlvUtils.parseTlvList(hex);
        if (list == null) return null;
        // The decoder keeps the objects read before a truncated one, so they must cover the input.
        int read = 0;
        for (TlvEntry entry : list) read += entry.tag.length() + entry.length.length() + entry.value.length();
        return hex.substring(read).matches("(00)*") ? list : null;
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
