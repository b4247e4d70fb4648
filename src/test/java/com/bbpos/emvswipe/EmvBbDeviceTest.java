/*
 * Exercises EmvSwipeController on a serial link to ReaderStandIn, checking which command frame the
 * reader receives for each call. For some calls it also checks the callbacks the listener gets
 * once the reader answers. setUp resets the static DeviceLink transaction type, attaches the
 * reader and starts serial; tearDown stops serial before detaching. Frames the reader pushes
 * unasked are built by packet() with a CRC-8 as the last byte.
 */
package com.bbpos.emvswipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bbpos.a.EmvSwipeTypes;
import com.bbpos.bbdevice.CommandCode;
import com.bbpos.bbdevice.EventLog;
import com.bbpos.bbdevice.ReaderStandIn;
import com.bbpos.emvswipe.EmvSwipeController.EmvOption;
import com.bbpos.emvswipe.EmvSwipeController.Error;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The commands through BBDeviceController (bbDevice, com.bbpos.bbdevice.EmvSwipeBridge) over its
 * serial link to the BBDevice reader stand-in; the answers come back through
 * com.bbpos.a.BBDeviceEventAdapter and EmvSwipeEvents.
 */
@RunWith(RobolectricTestRunner.class)
public class EmvBbDeviceTest {
    private EventLog log;
    private EmvSwipeController controller;
    private ReaderStandIn reader;

    @Before
    public void setUp() {
        // The transaction type is static and would otherwise carry over from an earlier test.
        DeviceLink.setTransactionType(null);
        log = new EventLog();
        reader = ReaderStandIn.attach();
        controller = EmvSwipeController.getInstance(RuntimeEnvironment.getApplication(), log.listener(EmvSwipeController.EmvSwipeControllerListener.class));
        controller.startSerial();
    }

    @After
    public void tearDown() {
        controller.stopSerial();
        ReaderStandIn.detach();
    }

    /** Runs the call and checks that the reader got the controller's command. */
    private void sends(byte[] command, Runnable call) throws Exception {
        call.run();
        // Waits up to 3 s for a frame of the command; the message prints the command bytes if none
        // arrives.
        assertNotNull("no " + Arrays.toString(command), (Object) reader.awaitReceived(command, 3000));
    }

    /** Runs the call and checks that it is reported as not offered. */
    private void notAvailable(Runnable call) throws Exception {
        // Cleared first so that await finds this call's onError and not one from an earlier step.
        log.clear();
        call.run();
        assertEquals(Error.CMD_NOT_AVAILABLE, log.await("onError")[0]);
    }

    @Test
    public void checkCard() throws Exception {
        sends(CommandCode.START_TRANSACTION, controller::checkCard);
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("checkCardMode", EmvSwipeController.CheckCardMode.SWIPE);
        data.put("orderID", "A1B2");
        // The Hashtable form, with a SWIPE mode and an order ID, also sends START_TRANSACTION.
        sends(CommandCode.START_TRANSACTION, () -> controller.checkCard(data));
        sends(CommandCode.CANCEL, controller::cancelCheckCard);
    }

    @Test
    public void stopSendsCancel() throws Exception {
        sends(CommandCode.CANCEL, controller::stop);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void readDeviceInfoReachesTheListener() throws Exception {
        reader.answer(CommandCode.CARD_TRANSACTION, CommandCode.DEVICE_INFO, "D705312E302E33");
        assertTrue(controller.readDeviceInfo());
        assertEquals("1.0.3", ((Hashtable<String, String>) log.await("onReturnDeviceInfo")[0]).get("firmwareVersion"));
    }

    @Test
    public void startEmvAndTransactionResult() throws Exception {
        sends(CommandCode.SET_AMOUNT, () -> controller.setAmount("1.00", "0", "840", EmvSwipeController.TransactionType.GOODS));
        sends(CommandCode.START_EMV, () -> controller.startEmv(EmvOption.START));
        sends(CommandCode.START_EMV, () -> controller.startEmv(EmvOption.START_WITH_FORCE_ONLINE, "240102030405"));
        // DeviceLink.transactionType is null after these starts, even though setAmount was called
        // before them.
        assertNull("the first start EMV keeps the amount", DeviceLink.transactionType);
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("emvOption", EmvOption.START);
        data.put("checkCardMode", EmvSwipeController.CheckCardMode.SWIPE_OR_INSERT);
        sends(CommandCode.START_EMV, () -> controller.startEmv(data));
        // Two different result payloads, 02 and 0E, both come back as DECLINED.
        reader.push(packet(CommandCode.TRANSACTION_RESULT, "DF2A0102"));
        assertEquals(EmvSwipeTypes.TransactionResult.DECLINED, log.await("onReturnTransactionResult")[0]);
        log.clear();
        reader.push(packet(CommandCode.TRANSACTION_RESULT, "DF2A010E"));
        assertEquals(EmvSwipeTypes.TransactionResult.DECLINED, log.await("onReturnTransactionResult")[0]);
        // The cast picks the EmvOption overload; a null option is rejected with INPUT_INVALID.
        controller.startEmv((EmvOption) null);
        assertEquals(Error.INPUT_INVALID, log.await("onError")[0]);
    }

    @Test
    public void applicationSelectionPinAndPanPin() throws Exception {
        sends(CommandCode.SEND_INT, () -> controller.selectApplication(1));
        // cancelSelectApplication and bypassPinEntry are not offered on this path, while the other
        // PIN calls each map to a command.
        notAvailable(controller::cancelSelectApplication);
        sends(CommandCode.NUMERIC_DATA, () -> controller.sendPinEntryResult("1234"));
        notAvailable(controller::bypassPinEntry);
        sends(CommandCode.QUERY_STATUS, controller::cancelPinEntry);
        sends(CommandCode.SET_PIN_PARAMS, () -> controller.startPinEntry(new Hashtable<String, Object>()));
        // Both encryptPin forms, two strings or a pin/pan table, send PIN_ENTRY.
        sends(CommandCode.PIN_ENTRY, () -> controller.encryptPin("1234", "4111111111111111"));
        Hashtable<String, String> pinAndPan = new Hashtable<String, String>();
        pinAndPan.put("pin", "1234");
        pinAndPan.put("pan", "4111111111111111");
        sends(CommandCode.PIN_ENTRY, () -> controller.encryptPin(pinAndPan));
    }

    @Test
    public void onlineResultContainersConfirmationsAndTime() throws Exception {
        sends(CommandCode.SEND_PIN, () -> controller.sendOnlineProcessResult("8A023030"));
        // A long online result: the 82 length form with 076C declares 1900 bytes, which matches
        // the 1900 copies of 30 that follow.
        sends(CommandCode.SEND_PIN, () -> controller.sendOnlineProcessResult("8A82076C" + String.join("", java.util.Collections.nCopies(1900, "30"))));
        sends(CommandCode.HEX_PAYLOAD, () -> controller.sendHexPayload("AB"));
        sends(CommandCode.BOOL_OPTION, () -> controller.sendFinalConfirmResult(true));
        sends(CommandCode.SET_SECURE_MODE, () -> controller.initSession(true));
        sends(CommandCode.TAGGED_HEX, () -> controller.sendTerminalTime("240102030405"));
        Hashtable<String, Object> currency = new Hashtable<String, Object>();
        currency.put("currencyCode", "840");
        sends(CommandCode.SET_AMOUNT, () -> controller.enableInputAmount(currency));
        sends(CommandCode.ENCRYPT_DATA, () -> controller.encryptData(new Hashtable<String, Object>()));
    }

    @Test
    public void apduAndIccAnswersComeBackThroughTheListener() throws Exception {
        // The answer is set up before sendApdu; the listener then receives true, 9000 and 2, all
        // taken from it.
        reader.answer(CommandCode.SEND_APDU, CommandCode.APDU_RESULT, "DE0100" + "DF430102" + "DF15029000");
        sends(CommandCode.SEND_APDU, () -> controller.sendApdu("00A40400", 4));
        assertEquals(Arrays.asList(true, "9000", 2), Arrays.asList(log.await("onReturnApduResult")));
        // In the same way, the power-on answer yields true, AA, 3B00 and 2 at the listener.
        reader.answer(CommandCode.ENABLE_FEATURE, CommandCode.POWER_ON_ICC, "DE0100" + "DF13023B00" + "DF420102" + "DF0601AA");
        sends(CommandCode.ENABLE_FEATURE, controller::powerOnIcc);
        assertEquals(Arrays.asList(true, "AA", "3B00", 2), Arrays.asList(log.await("onReturnPowerOnIccResult")));
        sends(CommandCode.QUERY_STATUS, controller::powerOffIcc);
        sends(CommandCode.KEY_ENTRY, controller::getEmvCardNumber);
        sends(CommandCode.LOAD_RAW_DATA, () -> controller.viposExchangeApdu("00A40400"));
        reader.answer(CommandCode.READ_SETUP, CommandCode.KSN_INFO, "DF050101" + "DF060102" + "DF070103" + "D80104");
        sends(CommandCode.READ_SETUP, controller::getKsn);
        // As in SerialLinkTest, DF06 carries emvKsn, so its one-byte value 02 comes back.
        assertEquals("02", ((Hashtable<?, ?>) log.await("onReturnKsn")[0]).get("emvKsn"));
    }

    @Test
    public void commandsThePathLacksReportCmdNotAvailable() throws Exception {
        // sendApdu with only the APDU string is not offered, unlike the two-argument form used
        // above.
        notAvailable(() -> controller.sendApdu("00A40400"));
    }

    /**
     * Layout: the command in bytes 0 and 1, bytes 2 and 3 left zero, the payload length in byte 4,
     * the payload from byte 5, and the CRC last, so a frame is 6 bytes longer than its payload.
     */
    private static byte[] packet(byte[] command, String tlv) {
        byte[] payload = HexCodec.decode(tlv);
        byte[] frame = new byte[payload.length + 6];
        frame[0] = command[0];
        frame[1] = command[1];
        frame[4] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        // The CRC covers every byte before the last, including the zero bytes and the length.
        frame[frame.length - 1] = crc(frame, frame.length - 1);
        return frame;
    }

    /** CRC-8, polynomial 0x07, initial value 0, as the BBDevice frames use. */
    private static byte crc(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            // Each byte is XORed into the register and then shifted out bit by bit; for the single
            // byte 01 the register reaches 80 after seven shifts and becomes 07 on the eighth.
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // When the top bit is set, the shift is followed by XOR with 07; the mask with FF
                // keeps the register at 8 bits.
                crc = (crc & 0x80) != 0 ? (crc << 1 ^ 0x07) & 0xFF : crc << 1 & 0xFF;
            }
        }
        return (byte) crc;
    }
}
