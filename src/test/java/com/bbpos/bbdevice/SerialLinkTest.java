package com.bbpos.bbdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The serial job: getInstance, startSerial / stopSerial, device info and the packet rules. */
@RunWith(RobolectricTestRunner.class)
public class SerialLinkTest {
    private final EventLog log = new EventLog();
    private BBDeviceController controller;
    private ReaderStandIn reader;

    private void connect() throws InterruptedException {
        reader = ReaderStandIn.attach();
        controller = BBDeviceController.getInstance(RuntimeEnvironment.getApplication(), log.listener());
        controller.startSerial();
        log.await("onSerialConnected");
    }

    @After
    public void tearDown() {
        if (controller != null) controller.stopSerial();
        ReaderStandIn.detach();
    }

    @Test
    public void startAndStopSerial() throws InterruptedException {
        connect();
        controller.stopSerial();
        log.await("onSerialDisconnected");
        controller.stopSerial();
        assertEquals(1, log.count("onSerialDisconnected"));
    }

    @Test
    public void failedOpenStaysClosed() throws InterruptedException {
        controller = BBDeviceController.getInstance(RuntimeEnvironment.getApplication(), log.listener());
        controller.startSerial();
        controller.stopSerial();
        controller.getDeviceInfo();
        log.await("onError");
        assertEquals(0, log.count("onSerialConnected") + log.count("onSerialDisconnected"));
        assertEquals(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, log.await("onError")[0]);
    }

    @Test
    public void deviceInfoFromTheReader() throws InterruptedException {
        connect();
        reader.answer(CommandCode.CARD_TRANSACTION, CommandCode.DEVICE_INFO,
                "D704392E3031" + "DF12024831" + "DF823904332E3931" + "DF0603123456" + "DF0502ABCD" + "DA0101");
        controller.getDeviceInfo();
        @SuppressWarnings("unchecked")
        Hashtable<String, String> info = (Hashtable<String, String>) log.await("onReturnDeviceInfo")[0];
        assertEquals("9.01", info.get("firmwareVersion"));
        assertEquals("H1", info.get("hardwareVersion"));
        assertEquals("3.91", info.get("batteryLevel"));
        assertEquals("123456", info.get("emvKsn"));
        assertEquals("ABCD", info.get("pinKsn"));
        assertEquals("true", info.get("isCharging"));
        assertEquals("", info.get("trackKsn"));
        assertNotNull(reader.awaitReceived(CommandCode.CARD_TRANSACTION, 1000));
    }

    @Test
    public void batteryLevelFromTheVoltageWithoutDF8239() throws InterruptedException {
        connect();
        reader.answer(CommandCode.CARD_TRANSACTION, CommandCode.DEVICE_INFO, "D9020FA0");
        controller.getDeviceInfo();
        @SuppressWarnings("unchecked")
        Hashtable<String, String> info = (Hashtable<String, String>) log.await("onReturnDeviceInfo")[0];
        // 4000 / 47 * 69 / 5 * 3 / 4.096 rounds to 860 mV steps: 0.86
        assertEquals("0.86", info.get("batteryLevel"));
        assertEquals("0", info.get("batteryPercentage"));
    }

    @Test
    public void badChecksumIsResentTwiceThenReported() throws InterruptedException {
        connect();
        controller.getDeviceInfo();
        Packet sent = reader.awaitReceived(CommandCode.CARD_TRANSACTION, 1000);
        byte[] frame = new Packet(CommandCode.DEVICE_INFO, (byte) 0, (byte) 0, HexUtil.toBytes("D70131")).toFrame();
        frame[frame.length - 1] ^= 0x55;
        for (int i = 0; i < 2; i++) {
            reader.push(frame);
            Packet resent = reader.awaitReceived(CommandCode.CARD_TRANSACTION, 1000);
            assertNotNull(resent);
            assertEquals(sent.getData().length + 1, resent.getData().length);
        }
        reader.push(frame);
        assertEquals(BBDeviceController.Error.CRC_ERROR, log.await("onError")[0]);
        assertNull(reader.awaitReceived(CommandCode.CARD_TRANSACTION, 200));
    }

    @Test
    public void shortFrameCountsAsBadChecksum() throws InterruptedException {
        connect();
        byte[] frame = new Packet(CommandCode.DEVICE_INFO, (byte) 0, (byte) 0, HexUtil.toBytes("D70131")).toFrame();
        frame[4] = 0x40;
        controller.getDeviceInfo();
        assertNotNull(reader.awaitReceived(CommandCode.CARD_TRANSACTION, 1000));
        // A frame shorter than its declared length never leaves the link's assembler, so the
        // rule is checked on the packet engine itself.
        for (int i = 0; i < 3; i++) new DeviceCommands(controller).processPacket(frame, false);
        assertEquals(BBDeviceController.Error.CRC_ERROR, log.await("onError")[0]);
    }

    @Test
    public void batteryStatusLowOnceCriticalEachTime() throws InterruptedException {
        connect();
        for (int status : new int[] {1, 1, 0, 1, 2, 2}) {
            reader.push(new Packet(CommandCode.UNSOLICITED_COMMAND, (byte) status, (byte) 0, null).toFrame());
        }
        reader.push(new Packet(CommandCode.EVENT_NOTICE, (byte) 0, (byte) 0, null).toFrame());
        log.await("onRequestTerminalTime");
        BBDeviceController.BatteryStatus low = BBDeviceController.BatteryStatus.LOW, critical = BBDeviceController.BatteryStatus.CRITICALLY_LOW;
        assertEquals(java.util.Arrays.asList(low, low, critical, critical), log.all("onBatteryLow"));
    }

    @Test
    public void resultCodesAreReportedAsErrors() throws InterruptedException {
        connect();
        BBDeviceController.Error[] expected = {BBDeviceController.Error.DEVICE_BUSY, BBDeviceController.Error.INPUT_INVALID, BBDeviceController.Error.CMD_NOT_SUPPORT};
        int code = 0x0B;
        for (BBDeviceController.Error error : expected) {
            log.clear();
            reader.push(new Packet(CommandCode.DEVICE_INFO, (byte) 0, (byte) code++, HexUtil.toBytes("D70131")).toFrame());
            assertEquals(error, log.await("onError")[0]);
            assertEquals(0, log.count("onReturnDeviceInfo"));
        }
    }
}
