/*
 * Runs WisePosController over GattStandIn and checks the BLE link end to end: the fixed start
 * command written on connection, and device info answers in each accepted frame format, split
 * across two notifications. It also covers a packet with a bad check byte being skipped, two
 * packets in one notification, writing on the notify characteristic when no TX characteristic
 * exists, and setup failure when the service is absent. escaped wraps a frame between AA and BB;
 * checked adds a header in front and an LRC at the end.
 */
package com.bbpos.wisepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothDevice;

import com.bbpos.bbdevice.Checksums;
import com.bbpos.bbdevice.CommandCode;
import com.bbpos.bbdevice.Frames;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

/** The WisePad front end's own BLE link, its frames in every format, scan stops and setup failure. */
public class WisePadBtV4Test extends WiseBase {

    /**
     * The device info frame every format wraps; its firmwareVersion is expected back as 1.0.
     */
    private static final byte[] INFO = Frames.frame(CommandCode.DEVICE_INFO, "D703312E30");

    /** AA … BB, with CC before every AA, BB or CC. */
    private static byte[] escaped(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        for (byte b : data) {
            // Example: 01 AA 02 becomes AA 01 CC AA 02 BB.
            if (b == (byte) 0xAA || b == (byte) 0xBB || b == (byte) 0xCC) out.write(0xCC);
            out.write(b);
        }
        out.write(0xBB);
        return out.toByteArray();
    }

    /** head + data + check byte over all of it. */
    private static byte[] checked(byte[] head, byte[] data) {
        byte[] f = Arrays.copyOf(head, head.length + data.length + 1);
        System.arraycopy(data, 0, f, head.length, data.length);
        // The check byte covers header and data together.
        f[f.length - 1] = Checksums.computeLrc(Arrays.copyOf(f, f.length - 1));
        return f;
    }

    @SuppressWarnings("unchecked")
    private void deviceInfoThrough(GattStandIn reader, byte[] notification) throws Exception {
        log.clear();
        pos.getDeviceInfo();
        // The pause lets the request go out before the answer arrives.
        Thread.sleep(100);
        // Splitting after byte 5 makes the link join two notifications into one frame.
        reader.notify(Arrays.copyOf(notification, 5));
        reader.notify(Arrays.copyOfRange(notification, 5, notification.length));
        assertEquals("1.0", ((Hashtable<String, String>) await("onReturnDeviceInfo")[0]).get("firmwareVersion"));
    }

    private GattStandIn connected() throws Exception {
        BluetoothDevice device = GattStandIn.device();
        pos.startBTv4(device);
        GattStandIn reader = new GattStandIn(device, true);
        reader.connect();
        await("onBTv4Connected");
        return reader;
    }

    @Test
    public void linkFramesAndDisconnect() throws Exception {
        GattStandIn reader = connected();
        // On connection the link writes this fixed 10-byte start command before anything else.
        assertArrayEquals(HexCodec.decode("5507003F0000000101B8"), reader.written());

        deviceInfoThrough(reader, escaped(INFO));
        // The device info request follows the 10 bytes of the start command, and its first two
        // bytes equal CARD_TRANSACTION.
        assertArrayEquals(CommandCode.CARD_TRANSACTION, Arrays.copyOfRange(reader.written(), 10, 12));
        // Header 00 00 00 and the frame length, then the frame and its LRC.
        byte[] packet = checked(new byte[] { 0, 0, 0, (byte) INFO.length }, INFO);
        byte[] bad = packet.clone();
        // Flipping the low bit makes the check byte wrong.
        bad[bad.length - 1] ^= 1;
        // a packet with a bad check byte is dropped and does not hold up the next one
        reader.notify(bad);
        deviceInfoThrough(reader, packet);

        reader.drop();
        await("onBTv4Disconnected");
        pos.stopBTv4();
        idle();
        // stopBTv4 after the drop raises no second disconnect.
        assertEquals(1, log.count("onBTv4Disconnected"));
    }

    /** The end of one 00 00 packet and the whole next one in one notification: both go on. */
    @Test
    public void twoPacketsInOneNotification() throws Exception {
        GattStandIn reader = connected();
        byte[] notice = Frames.frame(CommandCode.NUMBER_NOTICE, "DF82260104");
        byte[] first = checked(new byte[] { 0, 0, 0, (byte) INFO.length }, INFO);
        byte[] second = checked(new byte[] { 0, 0, 0, (byte) notice.length }, notice);
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        // Split at byte 5, the second notification holds the rest of the first packet and all of
        // the second.
        deviceInfoThrough(reader, both);
        // The NUMBER_NOTICE frame in the second packet is reported as a request to show 4
        // asterisks.
        assertEquals(4, await("onRequestDisplayAsterisk")[0]);
    }

    /** A reader whose first answer after the start command is a 55 LEN frame is heard in that format. */
    @Test
    public void newFrameFormatChosenByFirstAnswer() throws Exception {
        // Header 55 and the frame length, then the frame and its LRC.
        deviceInfoThrough(connected(), checked(new byte[] { 0x55, (byte) INFO.length }, INFO));
    }

    /** A reader without a separate TX characteristic is written on its notify characteristic. */
    @Test
    public void oneCharacteristicBothWays() throws Exception {
        BluetoothDevice device = GattStandIn.device();
        pos.startBTv4(device);
        GattStandIn reader = new GattStandIn(device, BtV4Connection.SERVICE_UUID, BtV4Connection.NOTIFY_CHARACTERISTIC_UUID,
                BtV4Connection.CLIENT_CONFIG_DESCRIPTOR_UUID, null);
        reader.connect();
        await("onBTv4Connected");
        // The same start command, written this time on the notify characteristic.
        assertArrayEquals(HexCodec.decode("5507003F0000000101B8"), reader.written());
    }

    @Test
    public void missingServiceAndScanStops() throws Exception {
        BluetoothDevice device = GattStandIn.device();
        pos.startBTv4(device);
        // The served service has a random UUID, so setup fails with FAIL_TO_START_BTV4.
        new GattStandIn(device, false).connect();
        assertEquals(WisePadController.Error.FAIL_TO_START_BTV4, await("onError")[0]);

        pos.startBTv4Scan();
        pos.stopBTv4Scan();
        await("onBTv4ScanStopped");
        // stopBTv2Scan reports a stop although this test started only a BLE scan.
        pos.stopBTv2Scan();
        await("onBTv2ScanStopped");
    }
}
