/*
 * Runs on the serial link set up by BbReaderBase and uses its controller c, reader and log
 * throughout. The tests cover repeated stopSerial calls and a failed startSerial, the device-info
 * fields derived from the battery tags, a frame with an oversized length field, and how battery
 * status frames map to onBatteryLow callbacks.
 */
package com.bbpos.bbdevice;

import static com.bbpos.bbdevice.CommandCode.*;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

import com.bbpos.bbdevice.BBDeviceController.BatteryStatus;
import com.bbpos.bbdevice.BBDeviceController.Error;

/** The serial job: startSerial / stopSerial, the device-info table and the packet rules the other tests leave. */
public class SerialLinkTest extends BbReaderBase {

    @Test
    public void stopSerialReportsOnceAndAFailedOpenStaysClosed() throws InterruptedException {
        c.stopSerial();
        log.await("onSerialDisconnected");
        c.stopSerial();
        ReaderStandIn.detach();
        c.startSerial();
        // The exact list shows that the second stopSerial emitted nothing and that the start
        // without an attached reader gave a single error.
        assertEquals(Arrays.asList("onSerialDisconnected", "onError"), log.names());
        assertEquals(Error.FAIL_TO_START_SERIAL, log.await("onError")[0]);
        log.clear();
        c.getDeviceInfo();
        // A failed start leaves no link, so later commands report COMM_LINK_UNINITIALIZED.
        assertEquals(Error.COMM_LINK_UNINITIALIZED, log.await("onError")[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void batteryLevelFromDF8239OrTheVoltage() throws InterruptedException {
        c.getDeviceInfo();
        answerAfter(CARD_TRANSACTION, frame(DEVICE_INFO, tlv("DF8239", hex("3.91")) + tlv("DF06", "123456") + tlv("DA", "01")));
        Hashtable<String, String> info = (Hashtable<String, String>) log.await("onReturnDeviceInfo")[0];
        assertEquals("3.91", info.get("batteryLevel"));
        // index of 3.907 V, the last battery table entry below 3.91 V
        assertEquals("80", info.get("batteryPercentage"));
        assertEquals("123456", info.get("emvKsn"));
        // DF06 becomes emvKsn, and DA with value 01 reports isCharging as true.
        assertEquals("true", info.get("isCharging"));

        log.clear();
        c.getDeviceInfo();
        // Without DF8239 the level is computed from the D9 reading.
        answerAfter(CARD_TRANSACTION, frame(DEVICE_INFO, tlv("D9", "0FA0")));
        info = (Hashtable<String, String>) log.await("onReturnDeviceInfo")[0];
        // 4000 / 47 * 69 / 5 * 3 / 4.096 rounds to 860, in volts
        assertEquals("0.86", info.get("batteryLevel"));
        assertEquals("0", info.get("batteryPercentage"));
    }

    @Test
    public void frameShorterThanItsLengthIsABadChecksum() throws InterruptedException {
        c.getKsn();
        String request = sent(READ_SETUP);
        byte[] frame = frame(KSN_INFO, tlv("DF05", "01"));
        // Byte 4 is set to 0x40, so the frame declares more payload than it holds.
        frame[4] = 0x40;
        // Such a frame never leaves the link's assembler, so the rule is checked on the engine itself.
        new DeviceCommands(c).processPacket(frame, false);
        // The engine's reaction shows only in the reader's traffic: sent(READ_SETUP) must now read
        // as the first request followed by 0F.
        assertEquals(request + "0F", sent(READ_SETUP));
    }

    @Test
    public void lowBatteryOnceUntilNormalCriticalEachTime() throws InterruptedException {
        // Status 1 gives LOW, its repeat is suppressed, 0 resets it, the next 1 gives LOW again,
        // and both 2s give CRITICALLY_LOW.
        for (int status : new int[] {1, 1, 0, 1, 2, 2}) {
            reader.push(new Packet(UNSOLICITED_COMMAND, (byte) status, (byte) 0, null).toFrame());
        }
        // The EVENT_NOTICE after them, seen through onRequestTerminalTime, marks that the frames
        // pushed before it have been handled.
        reader.push(frame(EVENT_NOTICE, ""));
        log.await("onRequestTerminalTime");
        assertEquals(Arrays.asList(BatteryStatus.LOW, BatteryStatus.LOW, BatteryStatus.CRITICALLY_LOW, BatteryStatus.CRITICALLY_LOW),
                log.all("onBatteryLow"));
    }
}
