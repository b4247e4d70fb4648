/*
 * Drives EmvSwipeController over EmvReaderStandIn's pair of streams and checks each command's
 * frame code and hex payload, plus the listener calls that follow frames the reader pushes. Each
 * step queues the reader's answer before the call, reads the next frame with expect, then waits in
 * idle until Protocol.active clears, because a command issued while the channel is held is refused
 * with DEVICE_BUSY. Static DeviceLink fields carry amount, session and layout state between calls,
 * so setUp resets them before opening the controller and tearDown closes it after every test.
 */
package com.bbpos.emvswipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bbpos.a.EmvSwipeTypes;
import com.bbpos.bbdevice.EventLog;
import com.bbpos.emvswipe.EmvSwipeController.EmvOption;
import com.bbpos.emvswipe.EmvSwipeController.Error;
import com.bbpos.emvswipe.EmvSwipeController.TransactionType;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The commands over the reader's own link, against the EMV swipe reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EmvNativeTest {
    /**
     * Terminal time handed to startEmv and sendTerminalTime; the tests expect it to reach the
     * reader as the same hex digits, unchanged.
     */
    private static final String TIME = "240102030405";
    private EventLog log;
    private EmvSwipeController controller;
    private EmvReaderStandIn reader;

    @Before
    public void setUp() throws Exception {
        // DeviceLink keeps these in static fields that outlive a test; without this reset an
        // amount, type or open session left by one test would change the frames of the next.
        DeviceLink.tlvData = null;
        DeviceLink.amount = "0";
        DeviceLink.cashbackAmount = "0";
        DeviceLink.currencyCode = "";
        DeviceLink.setTransactionType(null);
        DeviceLink.inSession = false;
        log = new EventLog();
        // Every callback is recorded in log, which the tests read with await, count and all.
        controller = EmvSwipeController.getInstance(RuntimeEnvironment.getApplication(), log.listener(EmvSwipeController.EmvSwipeControllerListener.class));
        reader = new EmvReaderStandIn();
        // Opened on the reader's two streams, so every frame goes to EmvReaderStandIn and what it
        // pushes comes back as listener events.
        controller.open(reader.libraryInput(), reader.libraryOutput());
    }

    @After
    public void tearDown() {
        controller.close();
    }

    /** Checks the next frame the reader got. */
    private void expect(int code, String payload) throws Exception {
        // Waits up to 3 s; null means the controller sent nothing in that time.
        DeviceCommand frame = reader.next(3000);
        assertNotNull("no frame " + code, frame);
        // The mask keeps the low eight bits, so a code held as a signed byte, such as 0x86, still
        // matches 134.
        assertEquals(code, frame.code & 0xFF);
        assertEquals(payload, HexCodec.encode(frame.payload, 0));
    }

    /** Runs the call with a plain answer queued, checks its frame and waits for the channel. */
    private void sends(int code, String payload, Runnable call) throws Exception {
        // The answer is queued before the call so it is ready when the frame arrives and the
        // exchange can finish.
        reader.answer(code, "");
        call.run();
        expect(code, payload);
        // Waiting for the channel here keeps the next command in the test from being refused with
        // DEVICE_BUSY.
        idle();
    }

    private static void idle() throws InterruptedException {
        // Polls at most 300 times at 10 ms, about 3 s, while Protocol.active shows an exchange
        // still holding the channel.
        for (int i = 0; i < 300 && Protocol.active; i++) {
            Thread.sleep(10);
        }
        assertFalse("channel still held", Protocol.active);
    }

    /** Waits for a state the worker or reading thread sets after the exchange. */
    private static void eventually(BooleanSupplier condition) throws InterruptedException {
        // Same 3 s budget as idle; the final assert rechecks, so a condition that turned true
        // during the last sleep still passes.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String hex(String text) {
        return HexCodec.encode(text.getBytes(StandardCharsets.US_ASCII), 0);
    }

    private static String repeat(String s, int n) {
        return String.join("", java.util.Collections.nCopies(n, s));
    }

    @Test
    public void checkCardAndCancel() throws Exception {
        // Without arguments checkCard sends only 01.
        sends(122, "01", controller::checkCard);
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("checkCardMode", EmvSwipeController.CheckCardMode.SWIPE);
        data.put("orderID", "A1B2");
        data.put("randomNumber", "0102");
        data.put("sequence", 258);
        // Sequence 258 goes out as the two bytes 0102, then the order ID and the random number,
        // each behind its one-byte length 02.
        sends(122, "01" + "0102" + "02A1B2" + "020102", () -> controller.checkCard(data));
        // A pushed 122 frame holding a 5A entry is reported as MCR, with the entry's value 4111 in
        // the result table under 5A.
        reader.push(122, "01" + "5A024111");
        Object[] result = log.await("onReturnCheckCardResult");
        assertEquals(EmvSwipeTypes.CheckCardResult.MCR, result[0]);
        assertEquals("4111", ((Hashtable<?, ?>) result[1]).get("5A"));
        sends(8, "01", controller::cancelCheckCard);
        assertEquals(true, log.await("onReturnCancelCheckCardResult")[0]);
    }

    @Test
    public void startEmvWithoutDeviceInfoSendsShortFrameAndAnswersTimeRequest() throws Exception {
        // With no earlier readDeviceInfo the short 0x86 frame is used: 01, then the option, 00 for
        // START and 01 for START_WITH_FORCE_ONLINE.
        sends(0x86, "0100", () -> controller.startEmv(EmvOption.START));
        sends(0x86, "0101", () -> controller.startEmv(EmvOption.START_WITH_FORCE_ONLINE, TIME));
        // The time given with start EMV answers the reader's request for it.
        reader.answer(0x80, "");
        // The reader's time request is answered from the time given to startEmv, so expect sees
        // TIME and the listener is never asked.
        reader.push(0x80, "");
        expect(0x80, TIME);
        idle();
        assertEquals(0, log.count("onRequestTerminalTime"));
        // A 0x86 push starting with 02 ends the session: the result is DECLINED with the 5F2A
        // entry, and inSession is cleared.
        reader.push(0x86, "02" + "5F2A020978");
        Object[] result = log.await("onReturnTransactionResult");
        assertEquals(EmvSwipeTypes.TransactionResult.DECLINED, result[0]);
        assertEquals("0978", ((Hashtable<?, ?>) result[1]).get("5F2A"));
        assertFalse(DeviceLink.inSession);
    }

    @Test
    public void deviceInfoFirmwareChoosesStartEmvLayout() throws Exception {
        // This answer to readDeviceInfo selects the start EMV layout that the following startEmv
        // uses.
        reader.answer(80, "0103070963");
        assertTrue(controller.readDeviceInfo());
        expect(80, "0100FA");
        controller.setAmount("1.00", "0.50", "840", TransactionType.GOODS);
        // Amounts go out as 12 digits in minor units, 1.00 as 000000000100 and 0.50 as
        // 000000000050, and currency 840 as 0840.
        sends(0x87, "0101" + TIME + "01" + "00" + "000000000100" + "000000000050" + "0840",
                () -> controller.startEmv(EmvOption.START_WITH_FORCE_ONLINE, TIME));
        // startEmv consumes the stored amount and type: afterwards both are back to their reset
        // values.
        assertEquals("0", DeviceLink.amount);
        assertNull(DeviceLink.transactionType);

        // Firmware 07.0C.01 is later than 07.0B.63: the longest layout.
        reader.answer(80, "0203AABBCC" + "01030C0101" + "0103070C01");
        assertTrue(controller.readDeviceInfo());
        expect(80, "0100FA");
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("emvOption", EmvOption.START);
        data.put("terminalTime", TIME);
        data.put("checkCardTimeout", "30");
        data.put("orderID", "AB");
        data.put("randomNumber", "CDEF");
        data.put("limits", new int[] {1, 2, 3, 4, 1000});
        // The limits go out as four two-byte values, 0001 to 0004, then 1000 as 03E8; order ID and
        // random number follow, each behind its byte length, 01AB and 02CDEF.
        sends(0x87, "0100" + TIME + "00" + "00" + "0001000200030004" + "03E8" + "01AB" + "02CDEF", () -> controller.startEmv(data));

        // 07.0B.61 without time: the short frame, as no time is stored for the reader.
        reader.answer(80, "0103070B61");
        assertTrue(controller.readDeviceInfo());
        expect(80, "0100FA");
        data.remove("terminalTime");
        sends(0x86, "0100", () -> controller.startEmv(data));
        // A start without a time leaves no terminal time stored.
        assertNull(DeviceLink.terminalTime);
    }

    @Test
    public void setAmountDuringSessionIsSentAndCleared() throws Exception {
        // startEmv opens the session that the set amount request belongs to.
        sends(0x86, "0100", () -> controller.startEmv(EmvOption.START));
        assertTrue(DeviceLink.inSession);
        reader.push(4, "");
        log.await("onRequestSetAmount");
        // With a session open the amount goes out at once in a 4 frame: 10 as 000000001000,
        // cashback 0 as twelve zeros, currency 978 as 0978.
        sends(4, "02" + "000000001000" + "000000000000" + "0978", () -> controller.setAmount("10", "0", "978", TransactionType.CASHBACK));
        // The reset happens after the exchange on another thread, hence the wait.
        eventually(() -> DeviceLink.transactionType == null);
        assertEquals("0", DeviceLink.amount);
        assertEquals("0", DeviceLink.cashbackAmount);
        assertEquals("", DeviceLink.currencyCode);
        // An amount with three decimal places is refused with INPUT_INVALID.
        controller.setAmount("1.005", "0", "978", TransactionType.GOODS);
        assertEquals(Error.INPUT_INVALID, log.await("onError")[0]);
    }

    @Test
    public void applicationSelection() throws Exception {
        // The application list arrives as ASCII names separated by a zero byte.
        reader.push(6, hex("VISA\0MASTERCARD"));
        assertEquals(Arrays.asList("VISA", "MASTERCARD"), log.await("onRequestSelectApplication")[0]);
        // The test expects 02 for index 1, and 00 when selection is cancelled.
        sends(6, "02", () -> controller.selectApplication(1));
        sends(6, "00", controller::cancelSelectApplication);
    }

    @Test
    public void pinDigitsBypassAndCancel() throws Exception {
        reader.push(10, "");
        log.await("onRequestPinEntry");
        // Each PIN digit takes its own byte, so 1234 becomes 01020304; FF marks bypass and FE
        // cancel.
        sends(10, "01020304", () -> controller.sendPinEntryResult("1234"));
        sends(10, "FF", controller::bypassPinEntry);
        sends(10, "FE", controller::cancelPinEntry);
        // A non-digit character in the PIN gives INPUT_INVALID.
        controller.sendPinEntryResult("12a4");
        assertEquals(Error.INPUT_INVALID, log.await("onError")[0]);
    }

    @Test
    public void panAndPin() throws Exception {
        // The answer's 99 entry, length 02 and value 1234, comes back in the result table under
        // 99.
        reader.answer(64, "99021234");
        controller.encryptPin("1234", "4111111111111111");
        // PAN and PIN each follow their digit count as one hex byte: 16 digits as 10, 4 as 04, and
        // 6 as 06 below.
        expect(64, "01" + "10" + "4111111111111111" + "04" + "1234");
        assertEquals("1234", ((Hashtable<?, ?>) log.await("onReturnEncryptPinResult")[0]).get("99"));
        idle();
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("pin", "567890");
        data.put("pan", "5500000000000004");
        sends(64, "01" + "10" + "5500000000000004" + "06" + "567890", () -> controller.encryptPin(data));
    }

    @Test
    public void onlineResultAndLongData() throws Exception {
        reader.push(118, "8A023030");
        assertEquals("8A023030", log.await("onRequestOnlineProcess")[0]);
        // The result goes out behind 011BFF0000 and its byte length, 0004 for the four bytes of
        // 8A023030.
        sends(118, "011BFF0000" + "0004" + "8A023030", () -> controller.sendOnlineProcessResult("8A023030"));
        // Longer than a frame: the next frame goes once the reader took the one before.
        reader.answer(118, "");
        reader.answer(118, "");
        // 1500 bytes split into 1000, length 03E8, and the remaining 500, length 01F4; each part
        // needs its own queued answer.
        controller.sendOnlineProcessResult(repeat("AB", 1500));
        expect(118, "011BFF0000" + "03E8" + repeat("AB", 1000));
        expect(118, "011BFF0000" + "01F4" + repeat("AB", 500));
        // pendingHexData is cleared once the last part has been taken.
        eventually(() -> DeviceLink.pendingHexData == null);
        reader.answer(118, "");
        reader.answer(118, "");
        // 1001 bytes give one full 1000-byte frame and a one-byte frame with length 0001.
        controller.sendHexPayload(repeat("CD", 1001));
        expect(118, "0121FF0000" + "03E8" + repeat("CD", 1000));
        expect(118, "0121FF0000" + "0001" + "CD");
        eventually(() -> DeviceLink.hexValues == null);
    }

    @Test
    public void referralResult() throws Exception {
        reader.push(28, "5A01");
        assertEquals("5A01", log.await("onRequestVerifyID")[0]);
        sends(28, "01", () -> controller.sendReferralResult(EmvSwipeController.ReferralResult.DECLINED));
        sends(28, "00", () -> controller.sendReferralResult(EmvSwipeController.ReferralResult.APPROVED));
        sends(28, "02", controller::cancelReferral);
    }

    @Test
    public void apduWithLengthAndExtended() throws Exception {
        reader.answer(120, "6F109000");
        // The given length goes out as two bytes before the APDU, 4 as 0004; the result repeats
        // success, the response and that length.
        controller.sendApdu("00A40400", 4);
        expect(120, "0004" + "00A40400");
        Object[] result = log.await("onReturnApduResult");
        assertEquals(Arrays.asList(true, "6F109000", 4), Arrays.asList(result));
        assertFalse(DeviceLink.extendedApdu);
        idle();
        // Without a length the prefix is 0000 and the extended flag is set.
        sends(120, "0000" + "00A40400", () -> controller.sendApdu("00A40400"));
        assertTrue(DeviceLink.extendedApdu);
    }

    @Test
    public void displayOff() throws Exception {
        // Display off goes out as 01; isDisplayEnabled turns false only once the exchange has
        // finished.
        sends(44, "01", () -> controller.setDisplayEnabled(false));
        eventually(() -> !controller.isDisplayEnabled());
    }

    @Test
    public void headerOnlyAndRawCommands() throws Exception {
        // C0 with length 0A carries ten bytes, which come back under C0.
        reader.answer(126, "C00A" + "FFFF9876543210E00001");
        controller.getKsn();
        expect(126, "01");
        assertEquals("FFFF9876543210E00001", ((Hashtable<?, ?>) log.await("onReturnKsn")[0]).get("C0"));
        idle();
        sends(38, "01", controller::powerOnIcc);
        sends(40, "01", controller::powerOffIcc);
        sends(42, "01", controller::getEmvCardNumber);
        // A null payload sends only 01, like the header-only commands above.
        sends(56, "01", () -> controller.sendCommand(56, null));
        sends(70, "01AB", () -> controller.sendCommand(70, "AB"));
        sends(72, "01AB", () -> controller.sendCommand(72, "AB"));
        sends(54, "01AB", () -> controller.sendCommand(54, "AB"));
        sends(74, "01AB", () -> controller.sendCommand(74, "AB"));
        // viposExchangeApdu sends its hex with no 01 header, and sends nothing for null.
        sends(18, "AB", () -> controller.viposExchangeApdu("AB"));
        sends(18, "", () -> controller.viposExchangeApdu(null));
        sends(12, "00", () -> controller.sendOption(true));
        sends(68, "01", () -> controller.initSession(false));
        sends(36, "00", () -> controller.sendFinalConfirmResult(true));
        // Block number 258 goes first as the two bytes 0102, then the data.
        sends(58, "0102AB", () -> controller.sendBlock(258, "AB"));
        // A code outside the accepted set, here 99, gives INPUT_INVALID.
        controller.sendCommand(99, "AB");
        assertEquals(Error.INPUT_INVALID, log.await("onError")[0]);
    }

    @Test
    public void terminalTime() throws Exception {
        reader.push(0x80, "");
        log.await("onRequestTerminalTime");
        // With no time stored by startEmv the request reaches the listener, and sendTerminalTime
        // answers it with TIME unchanged.
        sends(0x80, TIME, () -> controller.sendTerminalTime(TIME));
    }

    @Test
    public void commandsWaitForAReadyLink() throws Exception {
        // With the link closed a command reports no device, readDeviceInfo returns false and the
        // reader gets no frame within 200 ms.
        controller.close();
        controller.checkCard();
        log.await("onNoDeviceDetected");
        assertFalse(controller.readDeviceInfo());
        assertNull(reader.next(200));
    }

    @Test
    public void heldChannelReportsDeviceBusyUntilStopped() throws Exception {
        sends(0x86, "0100", () -> controller.startEmv(EmvOption.START));
        // No answer is queued for this KSN request, so its exchange keeps the channel held.
        controller.getKsn();
        expect(126, "01");
        controller.powerOnIcc();
        assertEquals(Error.DEVICE_BUSY, log.await("onError")[0]);
        // setAmount is refused the same way but reports from another thread, hence the wait for
        // the second error.
        controller.setAmount("10", "0", "978", TransactionType.GOODS);
        eventually(() -> log.count("onError") == 2);
        // During an EMV session stop drops the unanswered exchange and sends nothing.
        controller.stop();
        idle();
        // After stop the channel is free again and the command goes through; the error list shows
        // it raised no further error.
        sends(38, "01", controller::powerOnIcc);
        assertEquals(Arrays.asList(Error.DEVICE_BUSY, Error.DEVICE_BUSY), log.all("onError"));
    }

    @Test
    public void invalidEmvOptionAndBadFrames() throws Exception {
        controller.startEmv((EmvOption) null);
        assertEquals(Error.INPUT_INVALID, log.await("onError")[0]);
        log.clear();
        // These raw bytes begin with Protocol.STX but fail the frame check: the controller reports
        // CRC_ERROR and sends nothing back.
        reader.send(new byte[] {Protocol.STX, 4, 0, 1, 7, 0});
        assertEquals(Error.CRC_ERROR, log.await("onError")[0]);
        assertNull(reader.next(200));
    }
}
