package com.bbpos.bbdevice;

/** One tag and its hex value. */
public class TlvData {
    public String tag;
    public String value;
}
