package com.bbpos.wisepad;

import java.util.List;

/** One decoded TLV: hex tag, hex length bytes and hex value; a constructed entry has children. */
final class TlvEntry {
    String tag;
    String length;
    String value;
    boolean constructed;
    List<TlvEntry> children;
}
