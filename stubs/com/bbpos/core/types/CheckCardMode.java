// Stand-in for the maker's core types library, which is not available here.
package com.bbpos.core.types;

public enum CheckCardMode {
    SWIPE, INSERT, TAP, SWIPE_OR_INSERT
}
