package com.bbpos.bbdevice;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Handles the packets exchanged with the device over the current connection.
 */
final class DeviceCommands {
    private static final double[] batteryVoltageTable = { 3.397, 3.442, 3.475,
            3.500, 3.518, 3.534, 3.546, 3.555, 3.565, 3.573, 3.579, 3.584,
            3.588, 3.596, 3.601, 3.605, 3.609, 3.613, 3.618, 3.621, 3.626,
            3.629, 3.634, 3.637, 3.641, 3.644, 3.648, 3.651, 3.654, 3.657,
            3.661, 3.663, 3.665, 3.669, 3.672, 3.675, 3.678, 3.681, 3.684,
            3.688, 3.692, 3.695, 3.698, 3.702, 3.706, 3.710, 3.714, 3.717,
            3.721, 3.726, 3.730, 3.734, 3.738, 3.743, 3.748, 3.753, 3.758,
            3.763, 3.768, 3.773, 3.778, 3.784, 3.787, 3.795, 3.801, 3.806,
            3.812, 3.819, 3.823, 3.830, 3.837, 3.843, 3.850, 3.856, 3.862,
            3.869, 3.877, 3.884, 3.889, 3.899, 3.907, 3.914, 3.922, 3.932,
            3.940, 3.948, 3.955, 3.966, 3.975, 3.982, 3.993, 4.002, 4.011,
            4.022, 4.033, 4.043, 4.054, 4.066, 4.077, 4.092, 4.110 };
    private static BBDeviceController controller;
    private static CommLink link;
    protected static String lastResponse = "";
    protected static String statusMessage = "";
    private static Packet pendingPacket;
    private static int packetCount;
    protected static boolean busy = false;
    protected static boolean sessionActive = false;
    // set once a low battery status has been reported, cleared when the status returns to normal
    protected static boolean busy2 = false;
    private static boolean started = false;
    private static String lastCommand = "";
    private static boolean waitingForResponse = false;
    private static boolean cancelRequested = false;
    private static int[] valueTable;
    private static String[] keyNames;
    private static String[] valueNames;
    private static String[] labels;
    private static String[] messages;
    private static int currentIndex;
    private static int totalCount;
    private static Hashtable<Integer, String> messageTable;
    private static byte[] buffer;
    private static List<String> lines;
    
    /**
     * The controller is static, so the most recently constructed instance sets it for all.
     */
    protected DeviceCommands(BBDeviceController deviceController) {controller = deviceController;}

    protected final void openSession(BBDeviceController.ConnectionMode connectionMode, BluetoothSocket socket, BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic characteristic, MyPipedInputStream mPipedInputStream, boolean useAudio, Object audioInput, Hashtable<String, String> params, InputStream inputStream, OutputStream outputStream) {
        // Only one link exists at a time, so a second open is ignored until closeSession clears
        // it.
        if (link == null) {link = new CommLink(controller, this, connectionMode, socket, mBluetoothGatt, characteristic, mPipedInputStream, useAudio, audioInput, params, inputStream, outputStream);}
    }
    
    protected static void stopSession() {
        // Stopping keeps the link, so a later open still reuses it.
        if (link != null) {link.stop();}
    }
    
    protected static void closeSession(BBDeviceController.ConnectionMode connectionMode) {
        if (link == null) {return;}
        // A close for a different mode leaves the link open and reports an error.
        if (connectionMode == link.getConnectionMode()) {
            if (link != null) {link.close();link = null;}
        } else {controller.onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");}
    }
    
    protected static BBDeviceController.ConnectionMode getConnectionMode() {
        if (link != null) {return link.getConnectionMode();}
        return BBDeviceController.ConnectionMode.NONE;
    }
    
    
    protected static void clearResponse() {pendingPacket = null;}
    
    // Validates the length and checksum of a received packet, then dispatches on its battery status and result code.
    protected final void processPacket(final byte[] responsePayload, final boolean sessionRestored) {
        int payloadLength = responsePayload.length - 5;
        // A packet with nothing beyond the 5-byte header is treated like a bad checksum.
        if (payloadLength <= 0) {onByteReceived((byte)0x0F);return;}
        // Payload size is big-endian in bytes 3 and 4; masking with 0xFF stops sign extension, so
        // bytes 0x01 0x02 give 258, not a negative value.
        int payloadSize = ((responsePayload[3] & 0xFF) << 8) | (responsePayload[4] & 0xFF);
        // The packet must hold the 5-byte header, the declared payload and one checksum byte;
        // extra trailing bytes are ignored. A declared size of 258 needs at least 264 bytes.
        if (responsePayload.length >= payloadSize + 5 + 1) {
            byte[] forCheck = new byte[5 + payloadSize];
            System.arraycopy(responsePayload, 0, forCheck, 0, forCheck.length);
            // The checksum covers the header plus the payload and is compared with the byte
            // directly after them.
            if (Checksums.computeCrc(forCheck) == responsePayload[forCheck.length]) {
                Packet parsed = new Packet(responsePayload);
                // Unsolicited packets, and packets seen while a session is being restored, leave
                // the pending packet in place.
                if (!Arrays.equals(parsed.getCommand(), CommandCode.UNSOLICITED_COMMAND) && !sessionRestored) {pendingPacket = null;}
                // Status 0x02 is reported on every packet and stops processing before the result
                // code is checked.
                if (parsed.getBatteryStatus() == (byte)0x01) {
                    if (!busy2) {
                        controller.onBatteryLow(BBDeviceController.BatteryStatus.LOW);
                        busy2 = true;
                    }
                } else if (parsed.getBatteryStatus() == (byte)0x02) {controller.onBatteryLow(BBDeviceController.BatteryStatus.CRITICALLY_LOW);return;
                } else {busy2 = false;}
                // Only result code 0x00 reaches handleResponse; every other code ends processing
                // here.
                if (parsed.getResultCode() == (byte)0x00) {
                    handleResponse(parsed, sessionRestored);
                } else if (parsed.getResultCode() == (byte)0x0F) {onByteReceived((byte)0x00);return;
                } else if (parsed.getResultCode() == (byte)0x0D) {controller.onError(BBDeviceController.Error.CMD_NOT_SUPPORT, "");return;
                } else if (parsed.getResultCode() == (byte)0x0C) {controller.onError(BBDeviceController.Error.INPUT_INVALID, "");return;
                } else if (parsed.getResultCode() == (byte)0x0B) {controller.onError(BBDeviceController.Error.DEVICE_BUSY, "");return;
                } else {parsed.getResultCode();return;}
            } else {onByteReceived((byte)0x0F);return;}
        } else {onByteReceived((byte)0x0F);return;}
    }

}
