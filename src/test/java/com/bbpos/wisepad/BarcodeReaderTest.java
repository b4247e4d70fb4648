/*
 * Attaches ReaderStandIn, starts the barcode front end and feeds it CRLF-terminated lines.
 * getBarcode turns true once lines arrive after connection, and only one onReturnBarcode is
 * reported for the two lines, carrying the second line's text. Stopping disconnects and clears the
 * flag; detach runs after every test so the next attach starts fresh.
 */
package com.bbpos.wisepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bbpos.bbdevice.EventLog;
import com.bbpos.bbdevice.ReaderStandIn;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The barcode reader front end over the serial barcode reader. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeReaderTest {

    @After
    public void detach() {
        ReaderStandIn.detach();
    }

    @Test
    public void readOneBarcode() throws Exception {
        ReaderStandIn reader = ReaderStandIn.attach();
        EventLog log = new EventLog();
        BarcodeReaderController barcodes = BarcodeReaderController.getInstance(RuntimeEnvironment.getApplication(), log.listener(BarcodeReaderController.BarcodeReaderControllerListener.class));
        // Before the reader is started getBarcode is false.
        assertFalse(barcodes.getBarcode());
        barcodes.startBarcodeReader();
        log.await("onBarcodeReaderConnected");

        reader.push("IGNORED\r\n".getBytes(StandardCharsets.US_ASCII));
        // The pause lets the reading side take the first line before the flag is checked.
        Thread.sleep(100);
        assertTrue(barcodes.getBarcode());
        reader.push("4006381333931\r\n".getBytes(StandardCharsets.US_ASCII));
        assertEquals("4006381333931", log.await("onReturnBarcode")[0]);
        assertEquals(1, log.count("onReturnBarcode"));

        barcodes.stopBarCodeReader();
        log.await("onBarcodeReaderDisconnected");
        assertFalse(barcodes.getBarcode());
    }
}
