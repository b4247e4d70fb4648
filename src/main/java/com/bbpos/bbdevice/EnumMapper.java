package com.bbpos.bbdevice;

import com.bbpos.controller.ReaderEvents;

/**
 * Converts between the reader engine's and core library's types and this package's types.
 * <p>
 * NOTE: This class is for internal use only
 */
final class EnumMapper {

    private EnumMapper() {
    }

    /** Copies the engine's TLV into this package's type; null stays null. */
    static TlvData mapTlvData(com.bbpos.controller.TlvData tlv) {
        if (tlv == null)
            return null;
        TlvData result = new TlvData();
        result.tag = tlv.tag;
        result.value = tlv.value;
        return result;
    }

    static BBDeviceController.PinEntrySource mapPinSource(ReaderEvents.PinSource source) {
        if (source == null)
            return null;
        switch (source) {
            case PHONE:
                return BBDeviceController.PinEntrySource.PHONE;
            case KEYPAD:
                return BBDeviceController.PinEntrySource.KEYPAD;
            default:
                return null;
        }
    }

    /** The DF0E mode code the device takes, the same codes its card mode reports use. */
    static Object toRaw(BBDeviceController.CheckCardMode mode) {
        return HexUtil.ENUM_CODES.get(mode.name());
    }

    static com.bbpos.core.types.CheckCardMode toCoreCheckCardMode(BBDeviceController.CheckCardMode mode) {
        switch (mode) {
            case SWIPE:
                return com.bbpos.core.types.CheckCardMode.SWIPE;
            case INSERT:
                return com.bbpos.core.types.CheckCardMode.INSERT;
            case SWIPE_OR_INSERT:
                return com.bbpos.core.types.CheckCardMode.SWIPE_OR_INSERT;
            case TAP:
                return com.bbpos.core.types.CheckCardMode.TAP;
            default:
                return null;
        }
    }
}
