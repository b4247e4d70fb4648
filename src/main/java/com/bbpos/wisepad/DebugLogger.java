/*
 * Static, uninstantiable helper that writes debug text to the Android log at debug level under one
 * fixed tag.
 */
package com.bbpos.wisepad;

import android.util.Log;

/** The reader's debug text goes to the Android log only; the WisePad listener has no debug event. */
final class DebugLogger {

    private static final String TAG = "WisePadController";

    private DebugLogger() {
    }

    static void log(String text) {
        Log.d(TAG, String.valueOf(text));
    }
}
