// Stand-in for the WisePOS native POS library (the JNI library of the POS terminal's own hardware), which is not available here.
package com.bbpos.wisepad;

/** WisePadController.getSerialDriverStatus checks this library before the serial-port one. */
public final class PosLibrary {

    private PosLibrary() {
    }

    /** The native library counts as present. */
    public static boolean libraryLoaded() {
        return true;
    }
}
