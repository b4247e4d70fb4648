/*
 * Two static conversions used by BBDeviceEventAdapter. A check-card mode is matched to
 * EmvSwipeController's mode by enum name, and a CAPK becomes a table from field name to value.
 */
package com.bbpos.a;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;
import com.bbpos.emvswipe.EmvSwipeController;

import java.util.Hashtable;

/** Converts BBDeviceController objects into the forms of the EMV swipe answers. */
final class EmvSwipeConverter {

    private EmvSwipeConverter() {
    }

    /** The mode of the same name; null for null and for modes the EMV swipe reader lacks (TAP). */
    static EmvSwipeController.CheckCardMode convert(BBDeviceController.CheckCardMode mode) {
        for (EmvSwipeController.CheckCardMode m : EmvSwipeController.CheckCardMode.values()) {
            // Matching uses the name() strings, so renaming a constant on either side turns that
            // mode into null. With a null mode, the loop runs to the end without a match.
            if (mode != null && m.name().equals(mode.name())) {
                return m;
            }
        }
        return null;
    }

    /** The key's fields by name; fields the key leaves null are left out. */
    static Hashtable<String, String> convert(CAPK capk) {
        Hashtable<String, String> key = new Hashtable<String, String>();
        // Keys are fixed field names. A key whose fields are all null gives an empty table.
        String[][] fields = {{"checksum", capk.checksum}, {"exponent", capk.exponent}, {"index", capk.index}, {"location", capk.location},
                {"modulus", capk.modulus}, {"rid", capk.rid}, {"size", capk.size}};
        for (String[] field : fields) {
            // Hashtable.put throws NullPointerException on a null value, so this check keeps a
            // missing field from failing the whole conversion.
            if (field[1] != null) {
                key.put(field[0], field[1]);
            }
        }
        return key;
    }
}
