/*
 * Plain mutable holder with public fields and no logic; children nests constructed entries into a
 * tree.
 */
package com.bbpos.wisepad;

import java.util.List;

/** One decoded TLV: hex tag, hex length bytes and hex value; a constructed entry has children. */
public final class TlvEntry {
    public String tag;
    public String length;
    public String value;
    public boolean constructed;
    public List<TlvEntry> children;
}
