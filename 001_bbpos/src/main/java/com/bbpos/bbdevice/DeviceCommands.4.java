package com.bbpos.bbdevice;

import java.util.Hashtable;
import java.util.List;

/**
 * Each command method returns at once and does its work on a new thread, so failures come back
 * only through controller callbacks such as reportError, never as exceptions to the caller. All
 * state here is static and shared by those threads.
 */
final class DeviceCommands {
    private static BBDeviceController controller;
    private static CommLink link;
    protected static String lastResponse = "";
    protected static String pendingData = "";
    /**
     * Holds the packet most recently handed to link.send. It is a single static field, so a
     * command started on another thread replaces it.
     */
    private static Packet pendingPacket;
    /**
     * Cleared by both card transaction calls once their packet has been sent.
     */
    protected static boolean busy = false;
    /**
     * Set true by sendCardTransactionStart and false by sendCardTransactionStop, each time after
     * the packet is sent.
     */
    protected static boolean cardRead = false;
    protected static boolean busy2 = false;
    /**
     * Set true by enableKeyEntry and false by disableKeyEntry. Neither changes it when a command
     * delegate handles the call.
     */
    private static boolean amountPending = false;
    private static int[] tagIds;
    private static String[] keyIds;
    private static String[] keyValues;
    private static String[] commands;
    private static List<String> logEntries;

    /**
     * Send the encryption command built from the given options
     *
     * @param encryptionOptions The encryption options
     */
    protected final void sendEncryptedCommand(final Hashtable<String, Object> encryptionOptions) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // Checked before any other step, because every later step uses link. The order is
                // link, then device presence, then audio start, then delegate.
                if (link == null) {
                    controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                // A device that is not present is reported through onDeviceNotPresent rather than
                // reportError.
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }

                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!link.audioReady && BBDeviceController.commandDelegate == null) {
                        link.startAudio();

                        if (!link.audioReady && BBDeviceController.commandDelegate == null) {
                            return;
                        }
                    }
                }
                // Forward to the delegate controller when one is set
                if (BBDeviceController.commandDelegate != null) {
                    if (encryptionOptions.containsKey("data")) {
                        try {
                            BBDeviceController.commandDelegate.encryptData((String) encryptionOptions.get("data"));
                        } catch (Exception e) {
                            controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                        }
                    } else {
                        controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                    }
                    return;
                }

                String message = "";
                Object data;

                // The connection mode element under DF39 always comes first. An empty options
                // table therefore still sends a message holding just this element.
                message += HexUtil.toTlv(CommLink.modeCodes.get(link.getConnectionMode()), "DF39");
                // Hashtable cannot store null values, so a null from get means the key is absent
                // and the field is left out. Any helper that returns null aborts the whole command
                // with INPUT_INVALID, and nothing is sent.
                if ((data = encryptionOptions.get("data")) != null) {
                    String tmp;
                    if ((tmp = HexUtil.toTlv(data, "DF1E")) == null) {
                        controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                    message += tmp;
                }

                Object randomNumber;
                if ((randomNumber = encryptionOptions.get("randomNumber")) != null) {
                    String tmp;
                    if ((tmp = HexUtil.toTlv(randomNumber,
                            "CA")) == null) {
                        controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                    message += tmp;
                }

                Object encryptionMethod = encryptionOptions.get("encryptionMethod");
                Object encryptionKeySource = encryptionOptions.get("encryptionKeySource");
                Object encryptionPaddingMethod = encryptionOptions.get("encryptionPaddingMethod");
                Object macLength = encryptionOptions.get("macLength");
                // Any one of these four keys causes a single combined settings element to be
                // written. The keys that are absent are passed through as null.
                if (encryptionMethod != null || encryptionKeySource != null || encryptionPaddingMethod != null || macLength != null) {
                    String tmp;
                    if ((tmp = HexUtil.toEncryptionSettingsTlv(encryptionMethod, encryptionKeySource, encryptionPaddingMethod, macLength)) == null) {
                        controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                    message += tmp;
                }

                Object encWorkingKey = encryptionOptions.get("encWorkingKey");
                Object kcvOfWorkingKey = encryptionOptions.get("kcvOfWorkingKey");
                // kcvOfWorkingKey is read only as part of this element. Without encWorkingKey it
                // is ignored, and with it the value may itself be null.
                if (encWorkingKey != null) {
                    String tmp;
                    if ((tmp = HexUtil.toWorkingKeyTlv(encWorkingKey, kcvOfWorkingKey)) == null) {
                        controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                    message += tmp;
                }

                Object keyUsage;
                if ((keyUsage = encryptionOptions.get("keyUsage")) != null) {
                    String tmp;
                    if ((tmp = HexUtil.toTlv(keyUsage, "DF5A")) == null) {
                        controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                    message += tmp;
                }

                Object initialVector;
                if ((initialVector = encryptionOptions.get("initialVector")) != null) {
                    String tmp;
                    if ((tmp = HexUtil.toTlv(initialVector, "DF1D")) == null) {
                        controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                    message += tmp;
                }

                // Runs with block 0 before every packet in this class is built and sent.
                sendFirmwareBlock(0);
                pendingPacket = new Packet(CommandCode.ENCRYPT_DATA, (byte) 0, (byte) 0, HexUtil.hexToBytes(message));
                link.send(pendingPacket);
            }
        }).start();
    }

    /**
     * Send the pin entry parameters
     *
     * @param pinEntryParameters The parameters for enter pin
     */
    protected final void sendPinEntry(final Hashtable<String, Object> pinEntryParameters) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (link == null) {
                    controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!link.audioReady && BBDeviceController.commandDelegate == null) {
                        link.startAudio();
                        if (!link.audioReady && BBDeviceController.commandDelegate == null)
                            return;
                    }
                }
                // With a delegate set, the whole parameter table is forwarded as is, including
                // null, and none of the checks below run.
                if (BBDeviceController.commandDelegate != null) {
                    BBDeviceController.commandDelegate.handlePinEntry(pinEntryParameters);
                    return;
                }

                String message = "";
                Object data;
                // A null table is not an error: the PIN_ENTRY command goes out with no elements.
                // Fields are appended in this fixed order: DF28, DF03, CA, DF8254, DF8255, DF8256.
                if (pinEntryParameters != null) {
                    try {
                        String tmp;
                        if ((data = pinEntryParameters.get("pin")) != null) {
                            if ((tmp = HexUtil.toTlv(data, "DF28")) == null) {
                                controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            message += tmp;
                        }

                        if ((data = pinEntryParameters.get("pan")) != null) {
                            if ((tmp = HexUtil.toTlv(data, "DF03")) == null) {
                                controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            message += tmp;
                        }

                        if ((data = pinEntryParameters.get("randomNumber")) != null) {
                            if ((tmp = HexUtil.toTlv(data, "CA")) == null) {
                                controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            message += tmp;
                        }

                        if ((data = pinEntryParameters.get("encPinKey")) != null) {
                            if ((tmp = HexUtil.toTlv(data, "DF8254")) == null) {
                                controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            message += tmp;
                        }

                        if ((data = pinEntryParameters.get("encDataKey")) != null) {
                            if ((tmp = HexUtil.toTlv(data, "DF8255")) == null) {
                                controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            message += tmp;
                        }

                        if ((data = pinEntryParameters.get("encMacKey")) != null) {
                            if ((tmp = HexUtil.toTlv(data, "DF8256")) == null) {
                                controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            message += tmp;
                        }
                    } catch (Exception e) {
                        controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                }

                sendFirmwareBlock(0);
                pendingPacket = new Packet(CommandCode.PIN_ENTRY, (byte) 0, (byte) 0, HexUtil.hexToBytes(message));
                link.send(pendingPacket);
            }
        }).start();
    }

    /**
     * Send the key index parameters
     *
     * @param keyIndexParameters The parameters for enter key index
     */
    protected final void sendKeyIndexCommand(final Hashtable<String, String> keyIndexParameters) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (link == null) {
                    controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!link.audioReady && BBDeviceController.commandDelegate == null) {
                        link.startAudio();
                        if (!link.audioReady && BBDeviceController.commandDelegate == null)
                            return;
                    }
                }
                if (BBDeviceController.commandDelegate != null) {
                    BBDeviceController.commandDelegate.handleKeyIndex(keyIndexParameters);
                    return;
                }

                String message = "";
                // A null table sends KEY_INDEX with no elements. Otherwise the fields are appended
                // in the order rid, index, randomNumber.
                if (keyIndexParameters != null) {
                    try {
                        Object tagValue;
                        if ((tagValue = keyIndexParameters.get("rid")) != null) {
                            String tmp;
                            if ((tmp = HexUtil.toTlv(tagValue, "DF824B")) == null) {
                                controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            message += tmp;
                        }

                        if ((tagValue = keyIndexParameters.get("index")) != null) {
                            String tmp;
                            if ((tmp = HexUtil.toTlv(tagValue, "9F22")) == null) {
                                controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            message += tmp;
                        }

                        if ((tagValue = keyIndexParameters.get("randomNumber")) != null) {
                            String tmp;
                            if ((tmp = HexUtil.toTlv(tagValue, "CA")) == null) {
                                controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            message += tmp;
                        }
                    } catch (Exception e) {
                        controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                }

                sendFirmwareBlock(0);
                pendingPacket = new Packet(CommandCode.KEY_INDEX, (byte) 0, (byte) 0, HexUtil.hexToBytes(message));
                link.send(pendingPacket);
            }
        }).start();
    }

    /**
     * Send raw hex data to the device
     *
     * @param data The hex data to send
     */
    protected final void sendRawData(final String data) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (link == null) {
                    controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!link.audioReady && BBDeviceController.commandDelegate == null) {
                        link.startAudio();
                        if (!link.audioReady && BBDeviceController.commandDelegate == null)
                            return;
                    }
                }
                // With a delegate set, the hex string is forwarded without the DF824A wrapping
                // added below.
                if (BBDeviceController.commandDelegate != null) {
                    BBDeviceController.commandDelegate.handleRawData(data);
                    return;
                }

                // The raw hex is sent as the value of a single DF824A element, and it is not
                // checked here.
                String message = "";
                String tmp = data;
                // The length argument counts bytes, taking two hex characters per byte. For
                // example, "0A0B0C" has 6 characters and gives a length of 3. An odd-length string
                // rounds down, so "ABC" gives 1.
                message += "DF824A" + HexUtil.toHexLength(tmp.length() / 2) + tmp;

                sendFirmwareBlock(0);
                pendingPacket = new Packet(CommandCode.RAW_DATA, (byte) 0, (byte) 0, HexUtil.hexToBytes(message));
                link.send(pendingPacket);
            }
        }).start();
    }

    protected final void sendCancelCommand() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (link == null) {
                    controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!link.audioReady && BBDeviceController.commandDelegate == null) {
                        link.startAudio();
                        if (!link.audioReady && BBDeviceController.commandDelegate == null)
                            return;
                    }
                }
                // With a delegate set, cancel goes to the delegate and no CANCEL packet is sent.
                if (BBDeviceController.commandDelegate != null) {
                    BBDeviceController.commandDelegate.handleCancel();
                    return;
                }

                sendFirmwareBlock(0);
                // CANCEL carries no payload.
                pendingPacket = new Packet(CommandCode.CANCEL, (byte) 0, (byte) 0, null);
                link.send(pendingPacket);
            }
        }).start();
    }

    protected final void sendCardTransactionStop() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (link == null) {
                    controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!link.audioReady && BBDeviceController.commandDelegate == null) {
                        link.startAudio();
                        if (!link.audioReady && BBDeviceController.commandDelegate == null)
                            return;
                    }
                }
                if (BBDeviceController.commandDelegate != null) {
                    // A delegate gets the same handleCardTransaction call for start and stop, and
                    // none of the busy or cardRead flags below are touched.
                    BBDeviceController.commandDelegate.handleCardTransaction();
                    return;
                }

                String message = "";
                message += "D3";
                message += "DF12";
                message += "D7";
                message += "D6";
                message += "D8";
                message += "D9";
                message += "DF8239";
                message += "DA";
                message += "DB";
                message += "DF05";
                message += "DF06";
                message += "DF07";
                message += "DF31";
                message += "DF3F";
                message += "DF40";
                message += "D4";
                message += "DF5D";
                message += "DF5E";
                message += "DF25";

                // Wrap the tag list in a DF0A TLV
                String tmp = message;
                message = "";
                message += "DF0A";
                message += HexUtil.toHexLength(tmp.length() / 2);
                message += tmp;

                sendFirmwareBlock(0);

                pendingPacket = new Packet(CommandCode.CARD_TRANSACTION, (byte) 0, (byte) 0, HexUtil.hexToBytes(message));
                link.send(pendingPacket);
                // Both flags are written only after the packet has been handed to link.send. This
                // stop call leaves cardRead false, while sendCardTransactionStart sets it true.
                busy = false;
                cardRead = false;
            }
        }).start();
    }

    protected final void sendCardTransactionStart() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (link == null) {
                    controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!link.audioReady && BBDeviceController.commandDelegate == null) {
                        link.startAudio();
                        if (!link.audioReady && BBDeviceController.commandDelegate == null)
                            return;
                    }
                }
                if (BBDeviceController.commandDelegate != null) {
                    BBDeviceController.commandDelegate.handleCardTransaction();
                    return;
                }

                String message = "";
                message += "D3";
                message += "DF12";
                message += "D7";
                message += "D6";
                message += "D8";
                message += "D9";
                message += "DF8239";
                message += "DA";
                message += "DB";
                message += "DF05";
                message += "DF06";
                message += "DF07";
                message += "DF31";
                message += "DF3F";
                message += "DF40";
                message += "D4";
                message += "DF5D";
                message += "DF5E";
                message += "DF25";

                // Wrap the tag list in a DF0A TLV
                String tmp = message;
                message = "";
                message += "DF0A";
                message += HexUtil.toHexLength(tmp.length() / 2);
                message += tmp;

                sendFirmwareBlock(0);

                pendingPacket = new Packet(CommandCode.CARD_TRANSACTION, (byte) 0, (byte) 0, HexUtil.hexToBytes(message));
                link.send(pendingPacket);
                // Apart from this flag pair, the start call builds exactly the same packet as
                // sendCardTransactionStop. Here cardRead ends up true.
                busy = false;
                cardRead = true;
            }
        }).start();
    }

    /**
     * Send the check card setting
     *
     * @param settingParameters The setting parameters for check card
     */
    protected final void sendCheckCardSettings(final Hashtable<String, Object> settingParameters) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (link == null) {
                    controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!link.audioReady && BBDeviceController.commandDelegate == null) {
                        link.startAudio();
                        if (!link.audioReady && BBDeviceController.commandDelegate == null)
                            return;
                    }
                }
                // Check card settings have no delegate equivalent, so this is reported as
                // CMD_NOT_SUPPORT instead of being forwarded.
                if (BBDeviceController.commandDelegate != null) {
                    controller.reportError(BBDeviceController.Error.CMD_NOT_SUPPORT, "");
                    return;
                }

                String message = "";
                Object data = null;
                // A null table sends CHECK_CARD_SETTINGS with no elements. Fields are appended in
                // the order DF60, DF64, DF23.
                if (settingParameters != null) {
                    try {
                        if ((data = settingParameters.get("checkCardTimeout")) != null) {
                            String tmp;
                            if ((tmp = HexUtil.toTlv(data,
                                    "DF60")) == null) {
                                controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            message += tmp;
                        }

                        if ((data = settingParameters.get("selectApplicationTimeout")) != null) {
                            String tmp;
                            if ((tmp = HexUtil.toTlv(data,
                                    "DF64")) == null) {
                                controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            message += tmp;
                        }

                        if ((data = settingParameters.get("autoSelectApplication")) != null) {
                            String tmp;
                            if ((tmp = HexUtil.toTlv(data,
                                    "DF23")) == null) {
                                controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            message += tmp;
                        }
                    } catch (Exception e) {
                        controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                }

                sendFirmwareBlock(0);
                pendingPacket = new Packet(CommandCode.CHECK_CARD_SETTINGS, (byte) 0, (byte) 0, HexUtil.hexToBytes(message));
                link.send(pendingPacket);
            }
        }).start();
    }

    /**
     * Disable key entry
     */
    protected final void disableKeyEntry() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (link == null) {
                    controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!link.audioReady && BBDeviceController.commandDelegate == null) {
                        link.startAudio();
                        if (!link.audioReady && BBDeviceController.commandDelegate == null)
                            return;
                    }
                }
                if (BBDeviceController.commandDelegate != null) {
                    BBDeviceController.commandDelegate.disableKeyEntry();
                    return;
                }

                // The packet sent is identical to the one from enableKeyEntry. This flag alone
                // marks key entry as disabled.
                amountPending = false;
                sendFirmwareBlock(0);
                pendingPacket = new Packet(CommandCode.KEY_ENTRY, (byte) 0, (byte) 0, null);
                link.send(pendingPacket);
            }
        }).start();
    }

    /**
     * Enable key entry
     */
    protected final void enableKeyEntry() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (link == null) {
                    controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceNotPresent();
                    return;
                }
                if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!link.audioReady && BBDeviceController.commandDelegate == null) {
                        link.startAudio();
                        if (!link.audioReady && BBDeviceController.commandDelegate == null)
                            return;
                    }
                }
                if (BBDeviceController.commandDelegate != null) {
                    BBDeviceController.commandDelegate.enableKeyEntry();
                    return;
                }

                // The device receives the same KEY_ENTRY packet with no payload for both enable
                // and disable. Only this local amountPending flag records which one was asked for.
                amountPending = true;
                sendFirmwareBlock(0);
                pendingPacket = new Packet(CommandCode.KEY_ENTRY, (byte) 0, (byte) 0, null);
                link.send(pendingPacket);
            }
        }).start();
    }
}
