// Stand-in for the maker's audio-jack reader engine types, which are not available here.
package com.bbpos.controller;

/** A CA public key as the reader engine takes it. */
public class CapkRecord {
    public String checksum;
    public String exponent;
    public String index;
    public String location;
    public String modulus;
    public String rid;
    public String size;

    public CapkRecord() {
    }
}
