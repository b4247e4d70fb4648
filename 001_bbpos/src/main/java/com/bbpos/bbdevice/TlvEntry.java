package com.bbpos.bbdevice;

/**
 * One BER-TLV data object as upper-case hex: the tag, the length field as sent (for example "81C8")
 * and the value. For an absent tag, {@link TlvParser#find} gives an entry with null length and value.
 */
final class TlvEntry {
    String tag;
    String length;
    String value;

    TlvEntry(String tag, String length, String value) {
        this.tag = tag;
        this.length = length;
        this.value = value;
    }
}
