/*
 * Runs BBDeviceOTAController on top of the serial controller c from BbReaderBase, with a separate
 * EventLog for OTA callbacks. Each test starts OTA, answers the device-info request that goes out
 * first, then waits for the SEND_DATA frame. With commMode 1 the send repeats until it is answered
 * or 50 sends have gone out. OTA work runs on the main looper, so the helpers alternate idling it
 * with short sleeps while the reader answers on other threads.
 */
package com.bbpos.bbdevice.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bbpos.bbdevice.BbReaderBase;
import com.bbpos.bbdevice.EventLog;
import com.bbpos.bbdevice.CommandCode;
import com.bbpos.bbdevice.Frames;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** OTA over the serial reader stand-in: device info and OTA data from DeviceCommands, and the poll. */
public class OtaControllerTest extends BbReaderBase {
    private final EventLog otaLog = new EventLog();
    private BBDeviceOTAController ota;

    @Before
    public void setUp() {
        ota = BBDeviceOTAController.getInstance(RuntimeEnvironment.getApplication(),
                otaLog.listener(BBDeviceOTAController.BBDeviceOTAControllerListener.class));
    }

    /** Runs the main looper, where OTA works, until the listener hears a result or 5 s pass. */
    private Object[] awaitResult() throws InterruptedException {
        // At most 500 rounds of idle plus a 10 ms sleep, about 5 s, before await makes the final
        // check.
        for (int i = 0; i < 500 && otaLog.count("onReturnOTAResult") == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return otaLog.await("onReturnOTAResult");
    }

    /** Starts OTA and lets the reader answer the device-info request; returns the first OTA send. */
    private String startWithDeviceInfo(int commMode) throws InterruptedException {
        ota.start(c, commMode, "0A0B");
        shadowOf(Looper.getMainLooper()).idle();
        // The device-info request must reach the reader before its answer is pushed.
        assertNotNull(Frames.await(reader, CommandCode.CARD_TRANSACTION, 5000));
        reader.push(Frames.frame(CommandCode.DEVICE_INFO, "D704312E3032"));
        // The same 500 × 10 ms bound, this time waiting for the first SEND_DATA frame.
        for (int i = 0; i < 500 && Frames.count(reader, CommandCode.SEND_DATA) == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return Frames.await(reader, CommandCode.SEND_DATA, 1000);
    }

    @Test
    public void deviceInfoAndOtaDataReachTheOtaController() throws InterruptedException {
        // The OTA data 0A0B goes out inside a DF24 TLV of length 02.
        assertEquals("DF24020A0B", startWithDeviceInfo(0));
        reader.push(Frames.frame(CommandCode.OTA_DATA, "C1020102"));
        assertArrayEquals(new Object[] {BBDeviceOTAController.OTAResult.SUCCESS, "C1020102"}, awaitResult());
        // Device info and OTA data go to the OTA controller only; the BBDevice listener hears
        // neither.
        assertEquals(0, log.count("onReturnDeviceInfo"));
        assertEquals(0, log.count("onError"));
    }

    @Test
    public void answeredPollStops() throws InterruptedException {
        // Registered before start, so the first poll is answered at once.
        reader.answer(CommandCode.SEND_DATA, CommandCode.OTA_DATA, "C10101");
        assertEquals("DF24020A0B", startWithDeviceInfo(1));
        assertArrayEquals(new Object[] {BBDeviceOTAController.OTAResult.SUCCESS, "C10101"}, awaitResult());
        // Eleven seconds of looper time after the result must not trigger a second SEND_DATA.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Thread.sleep(200);
        assertEquals(1, Frames.count(reader, CommandCode.SEND_DATA));
        assertEquals(1, otaLog.count("onReturnOTAResult"));
    }

    @Test
    public void unansweredPollGivesUpAfter50Sends() throws InterruptedException {
        assertNotNull(startWithDeviceInfo(1));
        // The first send came from startWithDeviceInfo, so this loop covers sends 2 to 50, each
        // after 200 ms of looper time and each before any result.
        for (int send = 2; send <= 50; send++) {
            assertEquals(0, otaLog.count("onReturnOTAResult"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals("send " + send, "DF24020A0B", Frames.await(reader, CommandCode.SEND_DATA, 2000));
        }
        assertArrayEquals(new Object[] {BBDeviceOTAController.OTAResult.DEVICE_COMM_ERROR, "No response (6002)"},
                otaLog.await("onReturnOTAResult"));
        // After the 50th send and the error, another second gives no 51st send and no second
        // result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(200);
        assertEquals(50, Frames.count(reader, CommandCode.SEND_DATA));
        assertEquals(1, otaLog.count("onReturnOTAResult"));
    }
}
