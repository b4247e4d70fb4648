/*
 * A plain holder: each field is a public, mutable hex string, null until whoever builds or reads
 * the key sets it.
 */
package com.bbpos.bbdevice;

/**
 * A certification authority public key as hex strings: checksum (DF824F), exponent (DF824D),
 * index (9F22), location (DF824A), modulus (DF824E), rid (DF824B) and size (DF8250).
 */
public class CAPK {
    public String checksum;
    public String exponent;
    public String index;
    public String location;
    public String modulus;
    public String rid;
    public String size;

    public CAPK() {
    }
}
