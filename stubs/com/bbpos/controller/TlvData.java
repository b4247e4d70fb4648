// Stand-in for the maker's audio-jack reader engine types, which are not available here.
package com.bbpos.controller;

/** One tag and its value as the reader engine reports it. */
public class TlvData {
    public String tag;
    public String value;
}
