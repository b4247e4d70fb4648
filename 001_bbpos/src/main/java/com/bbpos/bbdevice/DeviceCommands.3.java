package com.bbpos.bbdevice;
import java.util.Hashtable;
import java.util.List;

import com.bbpos.bbdevice.BBDeviceController.CheckCardMode;
import com.bbpos.bbdevice.BBDeviceController.ConnectionMode;
import com.bbpos.bbdevice.BBDeviceController.Error;

/**
 * Implementation of communication commands
 *
 */
final class DeviceCommands {
    protected static String lastResponse = "";
    protected static String pendingData = "";

    private static boolean amountDeferred = false;
    private static boolean amountPending = false;

    private static BBDeviceController controller;
    private static CommLink link;

    private static Packet pendingPacket;
    private static int retryCount;

    protected static boolean busy2 = false;

    private static boolean configured = false;

    private static int[] tagIds;
    private static String[] keyIds;
    private static String[] keyValues;
    private static String[] expectedTags;
    private static int keyIndex;

    private static String[] commands;
    private static int extraCount;

    private static Hashtable<Integer, String> errorMessages;
    private static byte[] buffer;
    private static List<String> logEntries;

    /**
     * Start card checking.
     */
    protected final void startCardDetection() {
        // Each command builds and sends on its own new thread, so callbacks arrive on that thread.
        // pendingPacket and retryCount are shared statics: whichever command sends last is the one
        // that gets resent.
        new Thread(new Runnable() {
            public void run() {
                if(link == null) {
                    controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceMissing();
                    return;
                }
                // Only an audio link with no active handler is reconnected. If audio is still not
                // ready afterwards, the command ends with no callback at all.
                if (link.getMode() == ConnectionMode.AUDIO && !link.audioReady && BBDeviceController.activeHandler == null) {
                    link.reconnect();
                    if (!link.audioReady && BBDeviceController.activeHandler == null)
                        return;
                }
                // When a handler is active, it takes the command and no packet goes over the link.
                if (BBDeviceController.activeHandler != null) {
                    BBDeviceController.activeHandler.startDetection();
                    return;
                }

                String p_DF28 = "";
                String v_DF28 = "";
                p_DF28 += "DF28" + HexUtil.toHex(v_DF28.length() / 2) + v_DF28;

                // Resetting before the new packet gives this command its own two resends in
                // onByteReceived.
                retryCount = 0;
                pendingPacket = new Packet(CommandCode.CARD_DETECTION, (byte) 0, (byte) 0, HexUtil.toBytes(p_DF28));
                link.send(pendingPacket);
            }
        }).start();
    }

    /**
     * Stop the current operation and disconnect the device link.
     */
    protected static void stopOperation() {
        // When a handler is active it stops detection and the link is left alone. Otherwise the
        // link is stopped before it is disconnected. With neither a handler nor a connection,
        // nothing happens.
        if (BBDeviceController.activeHandler != null)
            BBDeviceController.activeHandler.stopDetection();
        else if (DeviceLink.connected) {
            link.stop();
            DeviceLink.disconnect();
        }
    }

    protected final void queryKeyInfo() {
        new Thread(new Runnable() {
            public void run() {
                if(link == null) {
                    controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceMissing();
                    return;
                }
                if (link.getMode() == ConnectionMode.AUDIO && !link.audioReady && BBDeviceController.activeHandler == null) {
                    link.reconnect();
                    if (!link.audioReady && BBDeviceController.activeHandler == null)
                        return;
                }
                if (BBDeviceController.activeHandler != null) {
                    BBDeviceController.activeHandler.queryKeyInfo();
                    return;
                }

                String p_DF59 = "";
                String v_DF59 = HexUtil.toHex(CommandCode.START_TRANSACTION);
                // The DF59 length byte is the value's hex character count / 2, so a one-byte code
                // "xx" becomes "DF59" "01" "xx". This asks for the status of the START_TRANSACTION
                // command.
                p_DF59 += "DF59" + HexUtil.toHex(v_DF59.length() / 2) + v_DF59;

                retryCount = 0;
                pendingPacket = new Packet(CommandCode.QUERY_STATUS, (byte) 0, (byte) 0, HexUtil.toBytes(p_DF59));
                link.send(pendingPacket);
            }
        }).start();
    }

    // *************************** DEVICE COMMANDS - STATUS_B  *************************** //
    protected final void queryStatusB() {
        new Thread(new Runnable() {
            public void run() {
                if(link == null) {
                    controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceMissing();
                    return;
                }
                if (link.getMode() == ConnectionMode.AUDIO && !link.audioReady && BBDeviceController.activeHandler == null) {
                    link.reconnect();
                    if (!link.audioReady && BBDeviceController.activeHandler == null)
                        return;
                }
                if (BBDeviceController.activeHandler != null) {
                    // This status query has no handler equivalent, so a handler-backed device gets
                    // CMD_NOT_SUPPORT.
                    controller.onError(Error.CMD_NOT_SUPPORT, "");
                    return;
                }

                String p_DF59 = "";
                String v_DF59 = HexUtil.toHex(CommandCode.STATUS_B);
                p_DF59 += "DF59" + HexUtil.toHex(v_DF59.length() / 2) + v_DF59;

                retryCount = 0;
                pendingPacket = new Packet(CommandCode.QUERY_STATUS, (byte) 0, (byte) 0, HexUtil.toBytes(p_DF59));
                link.send(pendingPacket);
            }
        }).start();
    }

    // *************************** DEVICE COMMANDS - STATUS_R  *************************** //
    protected final void queryStatusR() {
        new Thread(new Runnable() {
            public void run() {
                if(link == null) {
                    controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceMissing();
                    return;
                }
                if (link.getMode() == ConnectionMode.AUDIO && !link.audioReady && BBDeviceController.activeHandler == null) {
                    link.reconnect();
                    if (!link.audioReady && BBDeviceController.activeHandler == null)
                        return;
                }
                if (BBDeviceController.activeHandler != null) {
                    BBDeviceController.activeHandler.queryStatusR();
                    return;
                }

                String p_DF59 = "";
                String v_DF59 = HexUtil.toHex(CommandCode.STATUS_R);
                p_DF59 += "DF59" + HexUtil.toHex(v_DF59.length() / 2) + v_DF59;

                retryCount = 0;
                pendingPacket = new Packet(CommandCode.QUERY_STATUS, (byte) 0, (byte) 0, HexUtil.toBytes(p_DF59));
                link.send(pendingPacket);
            }
        }).start();
    }

    // *************************** DEVICE COMMANDS - STATUS_Z  *************************** //
    protected final void queryStatusZ() {
        new Thread(new Runnable() {
            public void run() {
                if(link == null) {
                    controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceMissing();
                    return;
                }
                if (link.getMode() == ConnectionMode.AUDIO && !link.audioReady && BBDeviceController.activeHandler == null) {
                    link.reconnect();
                    if (!link.audioReady && BBDeviceController.activeHandler == null)
                        return;
                }
                if (BBDeviceController.activeHandler != null) {
                    BBDeviceController.activeHandler.queryStatusZ();
                    return;
                }

                String p_DF59 = "";
                String v_DF59 = HexUtil.toHex(CommandCode.STATUS_Z);
                p_DF59 += "DF59" + HexUtil.toHex(v_DF59.length() / 2) + v_DF59;

                retryCount = 0;
                pendingPacket = new Packet(CommandCode.QUERY_STATUS, (byte) 0, (byte) 0, HexUtil.toBytes(p_DF59));
                link.send(pendingPacket);
            }
        }).start();
    }

    // *************************** DEVICE COMMANDS - STATUS_T  *************************** //
    protected final void queryStatusT() {
        new Thread(new Runnable() {
            public void run() {
                if(link == null) {
                    controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceMissing();
                    return;
                }
                if (link.getMode() == ConnectionMode.AUDIO && !link.audioReady && BBDeviceController.activeHandler == null) {
                    link.reconnect();
                    if (!link.audioReady && BBDeviceController.activeHandler == null)
                        return;
                }
                if (BBDeviceController.activeHandler != null) {
                    BBDeviceController.activeHandler.queryStatusT();
                    return;
                }

                String p_DF59 = "";
                String v_DF59 = HexUtil.toHex(CommandCode.STATUS_T);
                p_DF59 += "DF59" + HexUtil.toHex(v_DF59.length() / 2) + v_DF59;

                retryCount = 0;
                pendingPacket = new Packet(CommandCode.QUERY_STATUS, (byte) 0, (byte) 0, HexUtil.toBytes(p_DF59));
                link.send(pendingPacket);
            }
        }).start();
    }

    // *************************** DEVICE COMMANDS - START_TRANSACTION  *************************** //
    protected final void startTransaction(final Hashtable<String, Object> data) {
        new Thread(new Runnable() {
            public void run() {
                if(link == null) {
                    controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceMissing();
                    return;
                }
                if (link.getMode() == ConnectionMode.AUDIO && !link.audioReady && BBDeviceController.activeHandler == null) {
                    link.reconnect();
                    if (!link.audioReady && BBDeviceController.activeHandler == null)
                        return;
                }
                if (BBDeviceController.activeHandler != null) {
                    try {
                        // This replaces the enum in the caller's own map with its raw value before
                        // handing the map on. A null map or a value of the wrong type lands in the
                        // catch and is reported as INPUT_INVALID.
                        CheckCardMode checkCardMode = (CheckCardMode) data.get("checkCardMode");
                        if (checkCardMode != null)
                            data.put("checkCardMode", EnumMapper.toRaw(checkCardMode));
                        BBDeviceController.activeHandler.checkCard(data);
                    } catch (Exception e) {
                        controller.onError(Error.INPUT_INVALID, "");
                    }
                    return;
                }

                String p_TX = "";
                // DF39 always leads the payload and the optional entries follow in this fixed
                // order. With a null map, only DF39 is sent.
                String v_DF39 = HexUtil.encodeTlv(CommLink.tagLengths.get(link.getMode()), "DF39");
                p_TX += v_DF39;

                try {
                    if (data != null) {
                        Object v;
                        if ((v = data.get("checkCardMode")) != null) {
                            String v_DF0E = HexUtil.encodeTlv(v, "DF0E");
                            // A value that encodeTlv cannot encode stops the command with
                            // INPUT_INVALID, and nothing is sent.
                            if (v_DF0E == null) {
                                controller.onError(Error.INPUT_INVALID, "");
                                return;
                            }
                            p_TX += v_DF0E;
                        }
                        if ((v = data.get("checkCardTimeout")) != null) {
                            String v_DF60 = HexUtil.encodeTlv(v, "DF60");
                            if (v_DF60 == null) {
                                controller.onError(Error.INPUT_INVALID, "");
                                return;
                            }
                            p_TX += v_DF60;
                        }
                        if ((v = data.get("orderID")) != null) {
                            String v_DF21 = HexUtil.encodeTlv(v, "DF21");
                            if (v_DF21 == null) {
                                controller.onError(Error.INPUT_INVALID, "");
                                return;
                            }
                            p_TX += v_DF21;
                        }
                        if ((v = data.get("randomNumber")) != null) {
                            String v_CA = HexUtil.encodeTlv(v, "CA");
                            if (v_CA == null) {
                                controller.onError(Error.INPUT_INVALID, "");
                                return;
                            }
                            p_TX += v_CA;
                        }
                        if ((v = data.get("encPinKey")) != null) {
                            String v_DF8254 = HexUtil.encodeTlv(v, "DF8254");
                            if (v_DF8254 == null) {
                                controller.onError(Error.INPUT_INVALID, "");
                                return;
                            }
                            p_TX += v_DF8254;
                        }
                        if ((v = data.get("encDataKey")) != null) {
                            String v_DF8255 = HexUtil.encodeTlv(v, "DF8255");
                            if (v_DF8255 == null) {
                                controller.onError(Error.INPUT_INVALID, "");
                                return;
                            }
                            p_TX += v_DF8255;
                        }
                        if ((v = data.get("encMacKey")) != null) {
                            String v_DF8256 = HexUtil.encodeTlv(v, "DF8256");
                            if (v_DF8256 == null) {
                                controller.onError(Error.INPUT_INVALID, "");
                                return;
                            }
                            p_TX += v_DF8256;
                        }
                        if ((v = data.get("amount")) != null) {
                            String v_9F02 = HexUtil.encodeTlv(v, "9F02");
                            if (v_9F02 == null) {
                                controller.onError(Error.INPUT_INVALID, "");
                                return;
                            }
                            p_TX += v_9F02;
                        }
                    }
                } catch (Exception e) {
                    controller.onError(Error.INPUT_INVALID, "");
                    return;
                }

                // The amount flag is cleared only once the whole payload has been built, just
                // before the send.
                amountPending = false;
                retryCount = 0;
                pendingPacket = new Packet(CommandCode.START_TRANSACTION, (byte) 0, (byte) 0, HexUtil.toBytes(p_TX));
                link.send(pendingPacket);
            }
        }).start();
    }

    // *************************** DEVICE COMMANDS - SET_AMOUNT  *************************** //
    protected final void querySetAmountStatus() {
        new Thread(new Runnable() {
            public void run() {
                if(link == null) {
                    controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceMissing();
                    return;
                }
                if (link.getMode() == ConnectionMode.AUDIO && !link.audioReady && BBDeviceController.activeHandler == null) {
                    link.reconnect();
                    if (!link.audioReady && BBDeviceController.activeHandler == null)
                        return;
                }
                if (BBDeviceController.activeHandler != null) {
                    // With an active handler, the set-amount status query is refused as not
                    // supported.
                    controller.onError(Error.CMD_NOT_SUPPORT, "");
                    return;
                }

                String p_DF59 = "";
                String v_DF59 = HexUtil.toHex(CommandCode.SET_AMOUNT);
                p_DF59 += "DF59" + HexUtil.toHex(v_DF59.length() / 2) + v_DF59;

                retryCount = 0;
                pendingPacket = new Packet(CommandCode.QUERY_STATUS, (byte) 0, (byte) 0, HexUtil.toBytes(p_DF59));
                link.send(pendingPacket);
            }
        }).start();
    }

    // *************************** DEVICE COMMANDS - ENABLE_FEATURE  *************************** //
    protected final void enableFeature() {
        new Thread(new Runnable() {
            public void run() {
                if(link == null) {
                    controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceMissing();
                    return;
                }
                if (link.getMode() == ConnectionMode.AUDIO && !link.audioReady && BBDeviceController.activeHandler == null) {
                    link.reconnect();
                    if (!link.audioReady && BBDeviceController.activeHandler == null)
                        return;
                }
                if (BBDeviceController.activeHandler != null) {
                    // Enabling the feature is refused as not supported while a handler is active.
                    controller.onError(Error.CMD_NOT_SUPPORT, "");
                    return;
                }

                String p_DF8218 = "";
                // A fixed one-byte value gives the payload "DF8218" "01" "01".
                String v_DF8218 = "01";
                p_DF8218 += "DF8218" + HexUtil.toHex(v_DF8218.length() / 2) + v_DF8218;

                retryCount = 0;
                pendingPacket = new Packet(CommandCode.ENABLE_FEATURE, (byte) 0, (byte) 0, HexUtil.toBytes(p_DF8218));
                link.send(pendingPacket);
            }
        }).start();
    }

    // *************************** DEVICE COMMANDS - LOAD_KEY  *************************** //
    protected static void loadKeys() {
        // This runs on the caller's thread and, unlike the threaded commands, has no audio
        // reconnect and no handler path.
        if(link == null) {
            controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!controller.isDevicePresent()) {
            controller.onDeviceMissing();
            return;
        }

        // keyIndex selects one entry from three parallel arrays, so it must be in range for all of
        // them. Each value's length byte is its hex character count / 2.
        final String keyID = keyIds[keyIndex];
        final String tr31Key = keyValues[keyIndex];
        final String keyCheckValue = expectedTags[keyIndex];

        String p_av = "";
        String v_DF2E = keyID;
        p_av += "DF2E" + HexUtil.toHex(v_DF2E.length() / 2) + v_DF2E;
        String v_DF4F = tr31Key;
        p_av += "DF4F" + HexUtil.toHex(v_DF4F.length() / 2) + v_DF4F;
        String v_DF2B = keyCheckValue;
        p_av += "DF2B" + HexUtil.toHex(v_DF2B.length() / 2) + v_DF2B;

        retryCount = 0;
        pendingPacket = new Packet(CommandCode.LOAD_KEY, (byte) 0, (byte) 0, HexUtil.toBytes(p_av));
        link.send(pendingPacket);
    }

    private static void sendNextKeyPart() {
        // Completion is checked before the link and device checks, so onDone is reported once
        // every part is consumed even if the link is gone. A null command list counts as complete.
        if (commands == null || extraCount >= commands.length) {
            controller.onDone(errorMessages);
            return;
        }
        if(link == null) {
            controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!controller.isDevicePresent()) {
            controller.onDeviceMissing();
            return;
        }

        String keyPart = commands[extraCount];

        String p_av = "";
        String v_DF2B = keyPart;
        p_av += "DF2B" + HexUtil.toHex(v_DF2B.length() / 2) + v_DF2B;

        // extraCount advances before sending, so it always points at the next part still to go.
        extraCount++;
        retryCount = 0;
        pendingPacket = new Packet(CommandCode.LOAD_KEY, (byte) 0, (byte) 0, HexUtil.toBytes(p_av));
        link.send(pendingPacket);
    }

    // *************************** DEVICE COMMANDS - SET_AMOUNT  *************************** //
    protected final void setAmountAndCurrency(final Hashtable<String, Object> data) {
        new Thread(new Runnable() {
            public void run() {
                if(link == null) {
                    controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDevicePresent()) {
                    controller.onDeviceMissing();
                    return;
                }
                if (link.getMode() == ConnectionMode.AUDIO && !link.audioReady && BBDeviceController.activeHandler == null) {
                    link.reconnect();
                    if (!link.audioReady && BBDeviceController.activeHandler == null)
                        return;
                }
                if (BBDeviceController.activeHandler != null) {
                    // Setting amount and currency is refused as not supported while a handler is
                    // active.
                    controller.onError(Error.CMD_NOT_SUPPORT, "");
                    return;
                }

                String p_DF65 = "";
                Object v;
                // The entries are written in the order DF32, 5F2A, DF65. Only currencyCode is
                // required; the other two may be absent.
                if ((v = data.get("currencyCharacters")) != null) {
                    String v_DF32 = HexUtil.encodeTlv(v, "DF32");
                    if (v_DF32 == null) {
                        controller.onError(Error.INPUT_INVALID, "");
                        return;
                    }
                    p_DF65 += v_DF32;
                }
                if ((v = data.get("currencyCode")) != null) {
                    String v_5F2A = HexUtil.encodeTlv(v, "5F2A");
                    if (v_5F2A == null) {
                        controller.onError(Error.INPUT_INVALID, "");
                        return;
                    }
                    p_DF65 += v_5F2A;
                } else {
                    controller.onError(Error.INPUT_INVALID, "");
                    return;
                }
                if ((v = data.get("setAmountTimeout")) != null) {
                    String v_DF65 = HexUtil.encodeTlv(v, "DF65");
                    if (v_DF65 == null) {
                        controller.onError(Error.INPUT_INVALID, "");
                        return;
                    }
                    p_DF65 += v_DF65;
                }

                retryCount = 0;
                pendingPacket = new Packet(CommandCode.SET_AMOUNT, (byte) 0, (byte) 0, HexUtil.toBytes(p_DF65));
                link.send(pendingPacket);
            }
        }).start();
    }

    // *************************** DEVICE COMMANDS - FIRMWARE_BLOCK  *************************** //
    protected static void sendFirmwareBlock(int blockIndex) {
        // This runs on the caller's thread, like loadKeys, with no reconnect or handler path.
        if(link == null) {
            controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!controller.isDevicePresent()) {
            controller.onDeviceMissing();
            return;
        }

        // Firmware is sent in blocks of 512 bytes: last block index, this block index, block data
        String p_sr = "";
        // Last block index = ceil(length / 512) - 1. For example, a 1300-byte buffer gives
        // ceil(2.54) - 1 = 2, so blocks 0, 1 and 2 are sent.
        String v_DF8223 = HexUtil.toHex(Integer.valueOf((int) Math.ceil(buffer.length / 512.0) - 1), Integer.class);
        p_sr += "DF8223" + HexUtil.toHex(v_DF8223.length() / 2) + v_DF8223;
        String v_DF8222 = HexUtil.toHex(Integer.valueOf(blockIndex), Integer.class);
        p_sr += "DF8222" + HexUtil.toHex(v_DF8222.length() / 2) + v_DF8222;
        // Every block is 512 bytes except the last, which takes the remainder: block 2 of 1300
        // bytes carries 1300 - 1024 = 276. blockIndex must lie between 0 and the last index, or
        // the size goes negative or the copy runs past the buffer.
        byte[] packetData = new byte[Math.min(512, buffer.length - (blockIndex * 512))];
        System.arraycopy(buffer, blockIndex * 512, packetData, 0, packetData.length);
        String v_DF1C = HexUtil.toHex(packetData, byte[].class);
        p_sr += "DF1C" + HexUtil.toHex(v_DF1C.length() / 2) + v_DF1C;

        retryCount = 0;
        pendingPacket = new Packet(CommandCode.FIRMWARE_BLOCK, (byte) 0, (byte) 0, HexUtil.toBytes(p_sr));
        link.send(pendingPacket);
    }

    private void sendPacket(byte[] data, byte encryption) {
        sendPacket(data, encryption, null);
    }

    /**
     * Packets sent this way never become pendingPacket and do not reset retryCount, so
     * onByteReceived never resends them.
     */
    private static void sendPacket(byte[] data, byte encryption, final byte[] id) {
        Packet t_packet = new Packet(data, (byte) 0, encryption, id);
        link.send(t_packet);
    }

    // Resends the pending packet up to twice, then reports the failure.
    private static void onByteReceived(byte b) {
        // Each failed byte resends a fresh copy of the pending packet, with the received byte
        // added, at most twice (retryCount 0 and 1). From the third on, 0x00 or 0x0F is reported
        // as CRC_ERROR and any other byte as COMM_ERROR. With no pending packet, the first two
        // bytes are ignored and retryCount does not advance.
        if (retryCount < 2) {
            if (pendingPacket != null) {
                retryCount++;
                Packet packet = pendingPacket.create();
                packet.addByte(b);
                link.send(packet);
            }
        } else if (b == (byte) 0x00 || b == (byte) 0x0F)
            controller.onError(Error.CRC_ERROR, "");
        else
            controller.onError(Error.COMM_ERROR, "");
    }

    /**
     * Returns false only when the device is missing, and true once the packet has been sent.
     */
    protected static boolean beginTransaction() {
        if (!controller.isDevicePresent()) {
            controller.onDeviceMissing();
            return false;
        }

        String p_init = "";
        // The DF39 value here is the same mode-specific length that sizes the DF45 filler below.
        String v_DF39 = HexUtil.encodeTlv(CommLink.tagLengths.get(link.getMode()), "DF39");
        p_init += v_DF39;

        // DF45 pads the payload up to the length expected for the connection mode
        byte[] randomNumber = new byte[CommLink.tagLengths.get(link.getMode()).intValue() - 10 - (p_init.length() / 2)];
        // The filler is the fixed sequence 0, 1, 2, ..., not random data. Past index 127 the cast
        // wraps to negative byte values.
        for (int i = 0; i < randomNumber.length; i++)
            randomNumber[i] = (byte) i;

        String v_DF45 = HexUtil.encodeTlv(randomNumber, "DF45");
        p_init += v_DF45;

        // Only these two exact strings, compared without regard to case, clear audioReady before
        // the send.
        if (pendingData.equalsIgnoreCase("9.00.13.21") || pendingData.equalsIgnoreCase("9.00.12.20"))
            link.audioReady = false;

        retryCount = 0;
        pendingPacket = new Packet(CommandCode.BEGIN_TRANSACTION, (byte) 0, (byte) 0, HexUtil.toBytes(p_init));
        link.send(pendingPacket);

        return true;
    }
}
