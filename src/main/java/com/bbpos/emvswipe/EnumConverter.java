package com.bbpos.emvswipe;

import com.bbpos.bbdevice.e;

/** Converts the EmvSwipeController enums to those of the BBDeviceController front e, by name. */
final class EnumConverter {

    private EnumConverter() {
    }

    static e.i convert(EmvSwipeController.EmvOption emvOption) {
        return byName(emvOption, e.i.class);
    }

    static e.d convert(EmvSwipeController.CheckCardMode checkCardMode) {
        return byName(checkCardMode, e.d.class);
    }

    static e.q convert(EmvSwipeController.TransactionType transactionType) {
        return byName(transactionType, e.q.class);
    }

    /** The value of the same name, or null for null and for names the target lacks. */
    private static <T extends Enum<T>> T byName(Enum<?> value, Class<T> type) {
        for (T target : type.getEnumConstants()) {
            if (value != null && target.name().equals(value.name())) {
                return target;
            }
        }
        return null;
    }
}
