/*
 * Maps this package's public enums onto EmvSwipeBridge's before they reach the bridge, matching
 * constant names as strings. A constant with no twin becomes null rather than an error.
 */
package com.bbpos.emvswipe;

import com.bbpos.bbdevice.EmvSwipeBridge;

/** Converts the EmvSwipeController enums to those of EmvSwipeBridge, by name. */
final class EnumConverter {

    private EnumConverter() {
    }

    static EmvSwipeBridge.EmvOption convert(EmvSwipeController.EmvOption emvOption) {
        return byName(emvOption, EmvSwipeBridge.EmvOption.class);
    }

    static EmvSwipeBridge.CheckCardMode convert(EmvSwipeController.CheckCardMode checkCardMode) {
        return byName(checkCardMode, EmvSwipeBridge.CheckCardMode.class);
    }

    static EmvSwipeBridge.TransactionType convert(EmvSwipeController.TransactionType transactionType) {
        return byName(transactionType, EmvSwipeBridge.TransactionType.class);
    }

    /** The value of the same name, or null for null and for names the target lacks. */
    private static <T extends Enum<T>> T byName(Enum<?> value, Class<T> type) {
        for (T target : type.getEnumConstants()) {
            // The null check sits inside the loop, so a null value scans every constant and
            // returns null without throwing.
            if (value != null && target.name().equals(value.name())) {
                return target;
            }
        }
        return null;
    }
}
