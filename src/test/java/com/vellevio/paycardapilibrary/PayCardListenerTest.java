package com.vellevio.paycardapilibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.EventLog;
import com.bbpos.bbdevice.CommandCode;
import com.bbpos.bbdevice.Frames;
import com.bbpos.bbdevice.ReaderStandIn;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PayCardListener as an app registers it, with events from the serial reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PayCardListenerTest {
    private final EventLog readerLog = new EventLog();
    private final EventLog masterLog = new EventLog();
    private PayCardListener listener;
    private ReaderStandIn reader;
    private BBDeviceController device;

    @Before
    public void setUp() {
        reader = ReaderStandIn.attach();
        listener = PayCardListener.getInstance(readerLog.listener(PayCardCallbacksToReader.class),
                masterLog.listener(PayCardCallbacksToMaster.class));
        device = BBDeviceController.getInstance(RuntimeEnvironment.getApplication(), listener);
        device.startSerial();
    }

    @After
    public void tearDown() {
        // Resetting callingDelegate stops one test's routing from applying to later tests if
        // getInstance hands back the same listener.
        listener.callingDelegate = null;
        device.stopSerial();
        ReaderStandIn.detach();
    }

    @Test
    public void readerSideEventReachesReaderCallbacks() throws InterruptedException {
        // STATUS_CHECK with DE = 00 should reach only the reader side, as doDeviceHere(true).
        reader.push(Frames.frame(CommandCode.STATUS_CHECK, "DE0100"));
        assertEquals(true, readerLog.await("doDeviceHere")[0]);
        assertTrue(masterLog.names().isEmpty());
    }

    @Test
    public void masterSideEventReachesMasterCallbacks() throws InterruptedException {
        // DISPLAY_TEXT with DF0D = 01 should reach only the master side, as DisplayText.AMOUNT.
        reader.push(Frames.frame(CommandCode.DISPLAY_TEXT, "DF0D0101"));
        assertEquals(BBDeviceController.DisplayText.AMOUNT, masterLog.await("doRequestDisplayText")[0]);
        assertTrue(readerLog.names().isEmpty());
    }

    @Test
    public void callingDelegateRoutesDeviceInfoAndErrors() throws InterruptedException {
        listener.callingDelegate = PayCardSharedAttr.PayCardDelegate.callingDelegate_Master;
        deviceInfoAndBusyError(masterLog);
        assertTrue(readerLog.names().isEmpty());

        listener.callingDelegate = PayCardSharedAttr.PayCardDelegate.callingDelegate_Reader;
        deviceInfoAndBusyError(readerLog);
        // The master log still holds only the two events from the first round, so the
        // reader-routed round added nothing to it.
        assertEquals(2, masterLog.names().size());
    }

    /** Asks device info twice: the reader answers it first, then reports itself busy. */
    @SuppressWarnings("unchecked")
    private void deviceInfoAndBusyError(EventLog side) throws InterruptedException {
        device.getDeviceInfo();
        // The device-info request reaches the reader as a CARD_TRANSACTION command.
        assertNotNull(Frames.await(reader, CommandCode.CARD_TRANSACTION, 5000));
        // The test expects D7 with the 4 bytes 312E3032 to come back as firmwareVersion "1.02".
        reader.push(Frames.frame(CommandCode.DEVICE_INFO, "D704312E3032"));
        assertEquals("1.02", ((Hashtable<String, String>) side.await("doReturnDeviceInfo")[0]).get("firmwareVersion"));
        reader.setResultCode(0x0B);
        // The queued empty DEVICE_INFO answer goes out with 0x0B in the low nibble of its status
        // byte and a new CRC, and the test expects it to arrive as DEVICE_BUSY.
        reader.answer(CommandCode.CARD_TRANSACTION, CommandCode.DEVICE_INFO, "");
        device.getDeviceInfo();
        assertEquals(BBDeviceController.Error.DEVICE_BUSY, side.await("doError")[0]);
        // Setting the code back to 0 lets later answers go out with the status byte they were
        // built with.
        reader.setResultCode(0);
    }
}
