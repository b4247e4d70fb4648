/*
 * Holds the enum naming which PayCard side, master or reader, a request's device info and errors
 * go back to.
 */
package com.vellevio.paycardapilibrary;

/**
 * Attributes shared by the PayCard sides.
 */
public class PayCardSharedAttr {

    /** The side that started the current request, and so hears its device info and errors. */
    public enum PayCardDelegate {
        callingDelegate_Master, callingDelegate_Reader
    }
}
