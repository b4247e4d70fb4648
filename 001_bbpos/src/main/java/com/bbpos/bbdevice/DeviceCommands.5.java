package com.bbpos.bbdevice;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Device command front end. All state is static, so every instance shares one link, one controller
 * and one pending packet. Each command returns at once and does its work on a new thread. Failures
 * come back through controller callbacks, never as exceptions to the caller.
 */
final class DeviceCommands {
    private static BBDeviceController controller;
    private static CommLink link;
    protected static String lastResponse = "";
    protected static String pendingData = "";
    /**
     * Holds the packet most recently handed to the link. Every command that reaches the send step
     * overwrites it.
     */
    private static Packet pendingPacket;
    protected static boolean busy = false;
    protected static boolean cardRead = false;
    protected static boolean processing = false;
    private static boolean amountPending = false;
    private static boolean deferBeep = false;
    private static boolean configured = false;
    private static int[] tagIds;
    private static String[] commands;
    private static int keyIndex;
    private static int extraCount;
    private static byte[] buffer;
    private static List<String> logEntries;

    /**
     * Sends CHECK_CARD with optional TLVs in a fixed order: DF60 from checkCardTimeout, then DF64
     * from selectApplicationTimeout, then DF23 from autoSelectApplication. With null params, or
     * none of these keys, the payload is empty.
     */
    protected final void checkCard(final Hashtable<String, Object> params) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                String data = "";
                // Every command runs this same gate in this order. A missing link reports
                // COMM_LINK_UNINITIALIZED. An absent device reports not connected. Both return
                // before anything is sent.
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.notifyError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.notifyNotConnected();
                    return;
                }
                // In audio mode the link is started on demand, but only when no delegate is
                // active. If it is still not ready after startAudio, the command returns with no
                // callback at all.
                if (DeviceCommands.link.connectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                            return;
                        }
                    }
                }
                // While a delegate is active this command is rejected rather than forwarded.
                if (BBDeviceController.activeDelegate != null) {
                    DeviceCommands.controller.notifyError(BBDeviceController.Error.CMD_NOT_SUPPORT, "");
                    return;
                }
                if (params != null) {
                    // A value that encodeTag rejects (null) or that makes it throw stops the
                    // command with INPUT_INVALID. Nothing is sent, even if earlier tags were
                    // already encoded.
                    try {
                        if (params.get("checkCardTimeout") != null) {
                            String encoded = HexUtil.encodeTag(params.get("checkCardTimeout"), "DF60");
                            if (encoded == null) {
                                DeviceCommands.controller.notifyError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            // This is the first tag, so it replaces the empty payload instead of
                            // appending to it.
                            data = String.valueOf("") + encoded;
                        }
                        if (params.get("selectApplicationTimeout") != null) {
                            String encoded2 = HexUtil.encodeTag(params.get("selectApplicationTimeout"), "DF64");
                            if (encoded2 == null) {
                                DeviceCommands.controller.notifyError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            data = String.valueOf(data) + encoded2;
                        }
                        if (params.get("autoSelectApplication") != null) {
                            String encoded3 = HexUtil.encodeTag(params.get("autoSelectApplication"), "DF23");
                            if (encoded3 == null) {
                                DeviceCommands.controller.notifyError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            data = String.valueOf(data) + encoded3;
                        }
                    } catch (Exception e) {
                        DeviceCommands.controller.notifyError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                }
                // A new log list is started for each card transaction, before the state reset and
                // the send.
                DeviceCommands.logEntries = new ArrayList<>();
                // The state is reset before the packet is built and sent. Whatever handles the
                // reply therefore never sees the previous command's state.
                DeviceCommands.setState(0);
                DeviceCommands.pendingPacket = new Packet(CommandCode.CHECK_CARD, (byte) 0, (byte) 0, HexUtil.toBytes(data));
                DeviceCommands.link.send(DeviceCommands.pendingPacket);
            }
        }).start();
    }

    /**
     * Wraps already-hex data in a DF24 TLV and sends it as SEND_DATA. An active delegate gets the
     * raw string, unwrapped.
     */
    protected final void sendData(final String data) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.notifyError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.notifyNotConnected();
                    return;
                }
                if (DeviceCommands.link.connectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                            return;
                        }
                    }
                }
                if (BBDeviceController.activeDelegate != null) {
                    BBDeviceController.activeDelegate.handleData(data);
                    return;
                }
                // The length field counts bytes, i.e. hex characters / 2. Example: "0A0B0C" gives
                // "DF24" + lengthHex(3) + "0A0B0C".
                String data2 = String.valueOf("") + "DF24" + HexUtil.lengthHex(data.length() / 2) + data;
                DeviceCommands.setState(0);
                DeviceCommands.pendingPacket = new Packet(CommandCode.SEND_DATA, (byte) 0, (byte) 0, HexUtil.toBytes(data2));
                DeviceCommands.link.send(DeviceCommands.pendingPacket);
            }
        }).start();
    }

    /**
     * RESET carries no payload. An active delegate handles it instead.
     */
    protected final void reset() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.notifyError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.notifyNotConnected();
                    return;
                }
                if (DeviceCommands.link.connectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                            return;
                        }
                    }
                }
                if (BBDeviceController.activeDelegate != null) {
                    BBDeviceController.activeDelegate.handleReset();
                    return;
                }
                DeviceCommands.setState(0);
                DeviceCommands.pendingPacket = new Packet(CommandCode.RESET, (byte) 0, (byte) 0, null);
                DeviceCommands.link.send(DeviceCommands.pendingPacket);
            }
        }).start();
    }

    /**
     * Same parameters, validation and tag order as checkCard. Only the command code differs, so
     * any change here should be mirrored there.
     */
    protected final void startCardSession(final Hashtable<String, Object> params) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                String data = "";
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.notifyError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.notifyNotConnected();
                    return;
                }
                if (DeviceCommands.link.connectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                            return;
                        }
                    }
                }
                if (BBDeviceController.activeDelegate != null) {
                    DeviceCommands.controller.notifyError(BBDeviceController.Error.CMD_NOT_SUPPORT, "");
                    return;
                }
                if (params != null) {
                    try {
                        if (params.get("checkCardTimeout") != null) {
                            String encoded = HexUtil.encodeTag(params.get("checkCardTimeout"), "DF60");
                            if (encoded == null) {
                                DeviceCommands.controller.notifyError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            data = String.valueOf("") + encoded;
                        }
                        if (params.get("selectApplicationTimeout") != null) {
                            String encoded2 = HexUtil.encodeTag(params.get("selectApplicationTimeout"), "DF64");
                            if (encoded2 == null) {
                                DeviceCommands.controller.notifyError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            data = String.valueOf(data) + encoded2;
                        }
                        if (params.get("autoSelectApplication") != null) {
                            String encoded3 = HexUtil.encodeTag(params.get("autoSelectApplication"), "DF23");
                            if (encoded3 == null) {
                                DeviceCommands.controller.notifyError(BBDeviceController.Error.INPUT_INVALID, "");
                                return;
                            }
                            data = String.valueOf(data) + encoded3;
                        }
                    } catch (Exception e) {
                        DeviceCommands.controller.notifyError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                }
                DeviceCommands.logEntries = new ArrayList<>();
                DeviceCommands.setState(0);
                DeviceCommands.pendingPacket = new Packet(CommandCode.START_CARD_SESSION, (byte) 0, (byte) 0, HexUtil.toBytes(data));
                DeviceCommands.link.send(DeviceCommands.pendingPacket);
            }
        }).start();
    }

    /**
     * Asks the device for a fixed list of setup tags. Only the tag names are sent, with no values.
     */
    protected final void readSetup() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.notifyError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.notifyNotConnected();
                    return;
                }
                if (DeviceCommands.link.connectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                            return;
                        }
                    }
                }
                if (BBDeviceController.activeDelegate != null) {
                    BBDeviceController.activeDelegate.handleSetup();
                    return;
                }
                String data = "";
                // Requested tags in order: DF05, DF06, DF07, D8, DF31.
                String data2 = String.valueOf("") + "DF05";
                String data3 = String.valueOf(data2) + "DF06";
                String data4 = String.valueOf(data3) + "DF07";
                String data5 = String.valueOf(data4) + "D8";
                String data6 = String.valueOf(data5) + "DF31";
                // The list goes inside a DF0A TLV. Four two-byte tags plus one one-byte tag is 18
                // hex characters, so the length is lengthHex(18 / 2) = lengthHex(9).
                String data7 = String.valueOf(data) + "DF0A" + HexUtil.lengthHex(data6.length() / 2) + data6;
                DeviceCommands.setState(0);
                DeviceCommands.pendingPacket = new Packet(CommandCode.READ_SETUP, (byte) 0, (byte) 0, HexUtil.toBytes(data7));
                DeviceCommands.link.send(DeviceCommands.pendingPacket);
            }
        }).start();
    }

    /**
     * Builds a swipe request from three TLVs in order: DF39 for the current link mode, DF02 with a
     * single 00 byte, and DF0E for SWIPE.
     */
    protected final void startSwipe() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                String data = "";
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.notifyError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.notifyNotConnected();
                    return;
                }
                if (DeviceCommands.link.connectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                            return;
                        }
                    }
                }
                if (BBDeviceController.activeDelegate != null) {
                    DeviceCommands.controller.notifyError(BBDeviceController.Error.CMD_NOT_SUPPORT, "");
                    return;
                }
                // The DF39 value is looked up from modeHeaders by the link's current connection
                // mode, so it follows whichever transport is active.
                String data2 = String.valueOf("") + HexUtil.encodeTag(CommLink.modeHeaders.get(DeviceCommands.link.connectionMode()), "DF39");
                // "00" is one byte, so the length is lengthHex(1).
                String data3 = String.valueOf(data2) + "DF02" + HexUtil.lengthHex("00".length() / 2) + "00";
                String data4;
                try {
                    String encodeTag = HexUtil.encodeTag(BBDeviceController.CheckCardMode.SWIPE, "DF0E");
                    if (encodeTag == null) {
                        DeviceCommands.controller.notifyError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                    data4 = String.valueOf(data3) + encodeTag;
                } catch (Exception e) {
                    DeviceCommands.controller.notifyError(BBDeviceController.Error.INPUT_INVALID, "");
                    return;
                }
                DeviceCommands.setState(0);
                DeviceCommands.pendingPacket = new Packet(CommandCode.START_SWIPE, (byte) 0, (byte) 0, HexUtil.toBytes(data4));
                DeviceCommands.link.send(DeviceCommands.pendingPacket);
                // The flag is raised only after the packet has been handed to the link. Every
                // earlier return leaves it unchanged.
                DeviceCommands.amountPending = true;
            }
        }).start();
    }

    /**
     * Reads a fixed list of configuration tags, names only, wrapped in DF0A like readSetup.
     */
    protected final void readConfig() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.notifyError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.notifyNotConnected();
                    return;
                }
                if (DeviceCommands.link.connectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                            return;
                        }
                    }
                }
                if (BBDeviceController.activeDelegate != null) {
                    BBDeviceController.activeDelegate.handleConfig();
                    return;
                }
                String data = "";
                // Requested tags in order: D3, DF12, D7, D8, D9, DA, DB, DF05, DF06, DF07, DF31,
                // DF3F, DF40.
                String data2 = String.valueOf("") + "D3";
                String data3 = String.valueOf(data2) + "DF12";
                String data4 = String.valueOf(data3) + "D7";
                String data5 = String.valueOf(data4) + "D8";
                String data6 = String.valueOf(data5) + "D9";
                String data7 = String.valueOf(data6) + "DA";
                String data8 = String.valueOf(data7) + "DB";
                String data9 = String.valueOf(data8) + "DF05";
                String data10 = String.valueOf(data9) + "DF06";
                String data11 = String.valueOf(data10) + "DF07";
                String data12 = String.valueOf(data11) + "DF31";
                String data13 = String.valueOf(data12) + "DF3F";
                String data14 = String.valueOf(data13) + "DF40";
                // Six one-byte tags plus seven two-byte tags is 40 hex characters, so the length
                // is lengthHex(20).
                String data15 = String.valueOf(data) + "DF0A" + HexUtil.lengthHex(data14.length() / 2) + data14;
                DeviceCommands.setState(0);
                DeviceCommands.pendingPacket = new Packet(CommandCode.READ_CONFIG, (byte) 0, (byte) 0, HexUtil.toBytes(data15));
                DeviceCommands.link.send(DeviceCommands.pendingPacket);
                // These flags are set only once the request has been sent. An early return on any
                // failed check leaves them as they were.
                DeviceCommands.busy = true;
                DeviceCommands.cardRead = false;
            }
        }).start();
    }

    /**
     * QUERY carries no payload. An active delegate handles it instead.
     */
    protected final void query() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.notifyError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.notifyNotConnected();
                    return;
                }
                if (DeviceCommands.link.connectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                            return;
                        }
                    }
                }
                if (BBDeviceController.activeDelegate != null) {
                    BBDeviceController.activeDelegate.handleQuery();
                    return;
                }
                DeviceCommands.setState(0);
                DeviceCommands.pendingPacket = new Packet(CommandCode.QUERY, (byte) 0, (byte) 0, null);
                DeviceCommands.link.send(DeviceCommands.pendingPacket);
            }
        }).start();
    }

    /**
     * READ_STATUS carries no payload. An active delegate handles it instead.
     */
    protected final void readStatus() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.notifyError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.notifyNotConnected();
                    return;
                }
                if (DeviceCommands.link.connectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                            return;
                        }
                    }
                }
                if (BBDeviceController.activeDelegate != null) {
                    BBDeviceController.activeDelegate.handleStatus();
                    return;
                }
                DeviceCommands.setState(0);
                DeviceCommands.pendingPacket = new Packet(CommandCode.READ_STATUS, (byte) 0, (byte) 0, null);
                DeviceCommands.link.send(DeviceCommands.pendingPacket);
            }
        }).start();
    }

    /**
     * The delegate is told on the caller's thread, before cancellation starts. Cancellation then
     * runs on its own thread, and this method does not wait for it.
     */
    protected final void stop() {
        // Unlike the other commands, stop skips the link and device checks. It always starts the
        // cancel thread, whether or not a delegate is active.
        if (BBDeviceController.activeDelegate != null) {
            BBDeviceController.activeDelegate.handleStop();
        }
        new Thread(new Runnable() {
            @Override
            public final void run() {
                instance.cancelCommand(true);
            }
        }).start();
    }

    /**
     * The value must be hex. It is sent inside a DF0A TLV whose length is the value's byte count.
     */
    protected final void sendInput(final String value) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.notifyError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.notifyNotConnected();
                    return;
                }
                if (DeviceCommands.link.connectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                            return;
                        }
                    }
                }
                if (BBDeviceController.activeDelegate != null) {
                    BBDeviceController.activeDelegate.handleInput(value);
                    return;
                }
                // The hex check applies only on the device path. A delegate receives the value
                // unchecked.
                if (!HexUtil.isHex(value)) {
                    DeviceCommands.controller.notifyError(BBDeviceController.Error.INPUT_INVALID, "");
                    return;
                }
                // Example: "1234" is two bytes, giving "DF0A" + lengthHex(2) + "1234".
                String data = String.valueOf("") + "DF0A" + HexUtil.lengthHex(value.length() / 2) + value;
                DeviceCommands.setState(0);
                DeviceCommands.pendingPacket = new Packet(CommandCode.SEND_INPUT, (byte) 0, (byte) 0, HexUtil.toBytes(data));
                DeviceCommands.link.send(DeviceCommands.pendingPacket);
            }
        }).start();
    }

    /**
     * The int is hex-encoded by encodeValue as an Integer and sent in a DF24 TLV. A delegate gets
     * the plain int.
     */
    protected final void sendInt(final int value) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.notifyError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.notifyNotConnected();
                    return;
                }
                if (DeviceCommands.link.connectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                            return;
                        }
                    }
                }
                if (BBDeviceController.activeDelegate != null) {
                    BBDeviceController.activeDelegate.handleInt(value);
                    return;
                }
                String data = String.valueOf("") + "DF24";
                String intString = HexUtil.encodeValue(Integer.valueOf(value), Integer.class);
                // The length is taken from the encoded hex string (characters / 2), not from the
                // int's value.
                String data2 = String.valueOf(data) + HexUtil.lengthHex(intString.length() / 2) + intString;
                DeviceCommands.setState(0);
                DeviceCommands.pendingPacket = new Packet(CommandCode.SEND_INT, (byte) 0, (byte) 0, HexUtil.toBytes(data2));
                DeviceCommands.link.send(DeviceCommands.pendingPacket);
            }
        }).start();
    }

    /**
     * apdu is required and goes in DF14. apduLength is optional and, when present, follows in
     * DF43.
     */
    protected final void sendApdu(final Hashtable<String, Object> params) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                String data = "";
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.notifyError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.notifyNotConnected();
                    return;
                }
                if (DeviceCommands.link.connectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                            return;
                        }
                    }
                }
                // The delegate path needs both keys. If apduLength is missing, the StringBuilder
                // yields "null" and parseInt throws, which ends in INPUT_INVALID. A null params
                // map ends the same way through the catch.
                if (BBDeviceController.activeDelegate != null) {
                    try {
                        String apdu = (String) params.get("apdu");
                        int length = Integer.parseInt(new StringBuilder().append(params.get("apduLength")).toString());
                        BBDeviceController.activeDelegate.handleApdu(apdu, length);
                        return;
                    } catch (Exception e) {
                        DeviceCommands.controller.notifyError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                }
                String data2;
                try {
                    // On the device path a null params map also throws inside this try, so it too
                    // reports INPUT_INVALID instead of escaping the thread.
                    if (params.get("apdu") == null) {
                        DeviceCommands.controller.notifyError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                    String encoded = HexUtil.encodeTag(params.get("apdu"), "DF14");
                    if (encoded == null) {
                        DeviceCommands.controller.notifyError(BBDeviceController.Error.INPUT_INVALID, "");
                        return;
                    }
                    data2 = String.valueOf(data) + encoded;
                    if (params.get("apduLength") != null) {
                        String encoded2 = HexUtil.encodeTag(params.get("apduLength"), "DF43");
                        if (encoded2 == null) {
                            DeviceCommands.controller.notifyError(BBDeviceController.Error.INPUT_INVALID, "");
                            return;
                        }
                        data2 = String.valueOf(data2) + encoded2;
                    }
                } catch (Exception e2) {
                    DeviceCommands.controller.notifyError(BBDeviceController.Error.INPUT_INVALID, "");
                    return;
                }
                DeviceCommands.setState(0);
                DeviceCommands.pendingPacket = new Packet(CommandCode.SEND_APDU, (byte) 0, (byte) 0, HexUtil.toBytes(data2));
                DeviceCommands.link.send(DeviceCommands.pendingPacket);
            }
        }).start();
    }

    /**
     * Sends one byte under tag DE: 00 when plainText is true, 01 otherwise. The length is always
     * lengthHex(1).
     */
    protected final void setSecureMode(final boolean plainText) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.notifyError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.notifyNotConnected();
                    return;
                }
                if (DeviceCommands.link.connectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                            return;
                        }
                    }
                }
                if (BBDeviceController.activeDelegate != null) {
                    BBDeviceController.activeDelegate.handleSecure(plainText);
                    return;
                }
                String data = String.valueOf("") + "DE";
                String newKeyStr = plainText ? "00" : "01";
                String data2 = String.valueOf(data) + HexUtil.lengthHex(newKeyStr.length() / 2) + newKeyStr;
                DeviceCommands.setState(0);
                DeviceCommands.pendingPacket = new Packet(CommandCode.SET_SECURE_MODE, (byte) 0, (byte) 0, HexUtil.toBytes(data2));
                DeviceCommands.link.send(DeviceCommands.pendingPacket);
            }
        }).start();
    }

    /**
     * A PIN may be empty or hex. Null is treated as empty on the device path.
     */
    protected final void sendPin(final String pin) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // The null-to-empty swap happens before any check, so the length and hex steps
                // below never see null.
                String encryptedPin = pin;
                if (encryptedPin == null) {
                    encryptedPin = "";
                }
                if (DeviceCommands.link == null) {
                    DeviceCommands.controller.notifyError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!DeviceCommands.controller.isDevicePresent()) {
                    DeviceCommands.controller.notifyNotConnected();
                    return;
                }
                if (DeviceCommands.link.connectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
                    if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                        DeviceCommands.link.startAudio();
                        if (!DeviceCommands.link.ready && BBDeviceController.activeDelegate == null) {
                            return;
                        }
                    }
                }
                if (BBDeviceController.activeDelegate != null) {
                    // The delegate receives pin exactly as passed, which may still be null, not
                    // the substituted empty string.
                    BBDeviceController.activeDelegate.handlePin(pin);
                    return;
                }
                // Empty is accepted without the hex check. Any non-empty value must be hex or
                // INPUT_INVALID is reported.
                if (!encryptedPin.equals("") && !HexUtil.isHex(encryptedPin)) {
                    DeviceCommands.controller.notifyError(BBDeviceController.Error.INPUT_INVALID, "");
                    return;
                }
                // An empty PIN is sent as DF3B with lengthHex(0) and no value bytes. Example:
                // "12345678" gives lengthHex(4).
                String data = String.valueOf("") + "DF3B" + HexUtil.lengthHex(encryptedPin.length() / 2) + encryptedPin;
                DeviceCommands.setState(0);
                DeviceCommands.pendingPacket = new Packet(CommandCode.SEND_PIN, (byte) 0, (byte) 0, HexUtil.toBytes(data));
                DeviceCommands.link.send(DeviceCommands.pendingPacket);
            }
        }).start();
    }
}
