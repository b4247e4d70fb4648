// Stand-in for the maker's core types library, which is not available here.
package com.bbpos.core.types;

public enum EmvOption {
    START, START_WITH_FORCE_ONLINE
}
