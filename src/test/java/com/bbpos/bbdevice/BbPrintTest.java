/*
 * Runs a print job and the production tests. Printing sends its parameters, waits for the reader's
 * first data request, then sends the receipt in 512-byte blocks. Each block carries the last block
 * index and its own index, and the reader asks for blocks by index until it reports a print
 * result. Production tests send an item code and optional data, and the command of the reply frame
 * decides which callback fires.
 */
package com.bbpos.bbdevice;

import static com.bbpos.bbdevice.CommandCode.*;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

import com.bbpos.bbdevice.BBDeviceController.PrintResult;
import com.bbpos.bbdevice.BBDeviceController.ProductionTestItem;
import com.bbpos.bbdevice.BBDeviceController.ProductionTestResult;

/** Printing (print data requests by block, result, printer state) and the production tests. */
public class BbPrintTest extends BbReaderBase {

    /** The FIRMWARE_BLOCK payload for block i of data, with last the last block index. */
    private static String block(byte[] data, int last, int i) {
        // Block i covers bytes i*512 up to 512 bytes further, with the final block shorter. For
        // 5200 bytes, block 10 is bytes 5120 to 5199, which is 80 bytes.
        byte[] part = Arrays.copyOfRange(data, i * 512, Math.min(data.length, i * 512 + 512));
        // Lengths of 128 or more use the long form 82 plus two bytes, so a full 512-byte block is
        // written as 820200.
        String len = part.length < 128 ? String.format("%02X", part.length) : String.format("82%04X", part.length);
        // DF1C is built by hand because tlv only writes a single length byte.
        return tlv("DF8223", String.format("%02X", last)) + tlv("DF8222", String.format("%02X", i)) + "DF1C" + len + HexUtil.toHex(part);
    }

    @Test
    public void printDataByBlocks() throws Exception {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("numOfReceipt", "2");
        params.put("reprintTimeout", "30");
        reader.answerFrames(SET_PRINT_PARAMS, frame(PRINTER_STATE, tlv("DF8216", "00")),
                frame(PRINT_DATA_REQUEST, tlv("DF1A", "00") + tlv("DF1B", "01")));
        c.startPrint(params);
        // Two receipts are sent as 02, and the 30-second reprint timeout as 1E.
        assertEquals(tlv("DF19", "02") + tlv("DF62", "1E"), sent(SET_PRINT_PARAMS));
        log.await("onWaitingReprintOrPrintNext");
        acked(PRINTER_STATE_ACK, 0);
        Object[] request = log.await("onRequestPrintData");
        // The reader's first request names block 0.
        assertEquals(0, request[0]);
        assertEquals(false, request[1]);
        acked(PRINT_DATA_REQUEST_ACK, 0);

        // 11 blocks, so the reader's last request names block 0A: DF8222 is read as hex.
        byte[] data = new byte[10 * 512 + 80];
        // Multiplying by 7 makes every block's bytes differ, so a wrong offset shows up in the
        // comparison.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        c.sendPrintData(data);
        assertEquals(block(data, 10, 0), sent(FIRMWARE_BLOCK));
        // A request for block 0A returns block 10, the 80-byte tail.
        reader.push(frame(PRINT_DATA_REQUEST, tlv("DF8222", "0A")));
        acked(PRINT_DATA_REQUEST_ACK, 0);
        assertEquals(block(data, 10, 10), sent(FIRMWARE_BLOCK));

        reader.push(frame(PRINT_RESULT, tlv("DF52", "01")));
        // DF52 01 is reported as NO_PAPER and is followed by the end-of-data callback.
        assertEquals(PrintResult.NO_PAPER, log.await("onReturnPrintResult")[0]);
        log.await("onPrintDataEnd");
        acked(PRINT_RESULT_ACK, 0);
    }

    @Test
    public void productionTests() throws Exception {
        String data = "A5A5";
        reader.answer(PRODUCTION_TEST, PRODUCTION_TEST_RESULT, tlv("DF8231", "03") + tlv("DF8233", "01") + tlv("DF8232", data));
        // The item code goes under DF8231 and the data under DF8232. The reply's DF8233 01 is
        // reported as FAIL, together with the returned data.
        c.startProductionTest(ProductionTestItem.TEST_LCD, "01");
        assertEquals(tlv("DF8231", "03") + tlv("DF8232", "01"), sent(PRODUCTION_TEST));
        Object[] result = log.await("onProductionTestResult");
        assertEquals(ProductionTestItem.TEST_LCD, result[0]);
        assertEquals(ProductionTestResult.FAIL, result[1]);
        assertEquals(data, result[2]);
        acked(PRODUCTION_TEST_RESULT_ACK, 0);

        reader.answer(PRODUCTION_TEST, PRODUCTION_TEST_DATA, tlv("DF8231", "01") + tlv("DF8234", "00"));
        // Without data, DF8234 00 is sent in its place. A PRODUCTION_TEST_DATA reply carrying
        // DF8234 fires the cancel callback with true.
        c.startProductionTest(ProductionTestItem.TEST_BUZZER);
        assertEquals(tlv("DF8231", "01") + tlv("DF8234", "00"), sent(PRODUCTION_TEST));
        Object[] check = log.await("onProductionTestCancel");
        assertEquals(ProductionTestItem.TEST_BUZZER, check[0]);
        assertEquals(true, check[1]);

        // The same reply command carrying DF8232 instead fires onProductionTest with the data.
        reader.answer(PRODUCTION_TEST, PRODUCTION_TEST_DATA, tlv("DF8231", "08") + tlv("DF8232", data));
        c.startProductionTest(ProductionTestItem.TEST_NFC, data);
        assertEquals(tlv("DF8231", "08") + tlv("DF8232", data), sent(PRODUCTION_TEST));
        Object[] nfc = log.await("onProductionTest");
        assertEquals(ProductionTestItem.TEST_NFC, nfc[0]);
        assertEquals(data, nfc[1]);
    }
}
