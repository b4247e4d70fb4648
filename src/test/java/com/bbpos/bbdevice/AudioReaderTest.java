/*
 * Exercises the controller's audio path. startAudio installs a ReaderEvents engine, and connection
 * events gate whether commands reach it. Each controller command is checked to arrive under the
 * engine's method name with converted arguments. Commands run on their own threads, so sent polls
 * the engine's record. Commands with no engine counterpart are refused with CMD_NOT_SUPPORT
 * through onError.
 */
package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.bbpos.bbdevice.BBDeviceController.CheckCardMode;
import com.bbpos.bbdevice.BBDeviceController.EmvOption;
import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.BBDeviceController.TransactionType;
import com.bbpos.controller.CapkRecord;
import com.bbpos.controller.ReaderEvents;

/** The audio-jack reader as an app drives it: startAudio, plugging, and each command group reaching the engine. */
@RunWith(RobolectricTestRunner.class)
public class AudioReaderTest {
    private EventLog log;
    private BBDeviceController c;
    /**
     * The engine created by startAudio; its commands and arguments lists hold one entry per
     * received command, at matching indexes.
     */
    private ReaderEvents engine;

    @Before
    public void startAudio() {
        log = new EventLog();
        c = BBDeviceController.getInstance(RuntimeEnvironment.getApplication(), log.listener());
        c.startAudio();
        // Read after startAudio, since stopAudio leaves readerEvents null.
        engine = BBDeviceController.readerEvents;
    }

    @After
    public void stopAudio() {
        c.stopAudio();
    }

    /**
     * Simulates the jack being connected, waits for the plug event, then clears the log so tests
     * see only their own events.
     */
    private void plug() throws InterruptedException {
        engine.getListener().onConnected();
        log.await("onDevicePlugged");
        log.clear();
    }

    /** Waits until the engine got the named command (commands run on their own threads); returns its arguments. */
    private Object[] sent(String name) throws InterruptedException {
        // Polls every 10 ms for up to 5 s. The index and its arguments are read under one lock on
        // engine. indexOf finds the first match, so a name sent twice returns the first call's
        // arguments.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            synchronized (engine) {
                int i = engine.commands.indexOf(name);
                if (i >= 0) return engine.arguments.get(i);
            }
        }
        // fail throws, so the return after it only satisfies the compiler.
        fail("engine got no " + name + " among " + engine.commands);
        return null;
    }

    /**
     * Object values let enums, strings and ints share one table. A key that is not a String throws
     * ClassCastException, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Hashtable<String, Object> table(Object... keysAndValues) {
        Hashtable<String, Object> t = new Hashtable<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) t.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return t;
    }

    @Test
    public void startAudioRegistersEngineAndPluggingGatesCommands() throws Exception {
        assertTrue(engine.getListener() instanceof ControllerListener);
        // Unplugged, a command reports both the generic and the audio no-device events and never
        // reaches the engine.
        c.getKsn();
        log.await("onNoDeviceDetected");
        log.await("onNoAudioDeviceDetected");
        assertTrue(engine.commands.isEmpty());

        // Plugging and unplugging each fire both the generic and the audio-named callback once.
        engine.getListener().onConnected();
        assertEquals(1, log.count("onDevicePlugged"));
        assertEquals(1, log.count("onAudioDevicePlugged"));
        c.getKsn();
        sent("handleSetup");

        engine.getListener().onDisconnected();
        assertEquals(1, log.count("onDeviceUnplugged"));
        assertEquals(1, log.count("onAudioDeviceUnplugged"));
        c.stopAudio();
        assertNull(BBDeviceController.readerEvents);
    }

    @Test
    public void checkCardCommands() throws Exception {
        plug();
        // SWIPE_OR_INSERT reaches the engine as the int 0x03, while the timeout string is passed
        // on unchanged.
        c.checkCard(table("checkCardMode", CheckCardMode.SWIPE_OR_INSERT, "checkCardTimeout", "30"));
        Hashtable<?, ?> data = (Hashtable<?, ?>) sent("checkCard")[0];
        assertEquals(0x03, data.get("checkCardMode"));
        assertEquals("30", data.get("checkCardTimeout"));

        // Each card command maps to one engine method, asserted by the name the engine records.
        c.startCardDetection();
        sent("startDetection");
        c.stopCardDetection();
        sent("stopDetection");
        c.cancelCheckCard();
        sent("handleCancel");
        c.getEmvCardNumber();
        sent("enableKeyEntry");
        c.getEmvCardData();
        sent("disableKeyEntry");
        c.queryCheckCardStatus();
        sent("queryKeyInfo");
        // No engine counterpart: refused, not sent.
        c.getMagStripeCardNumber();
        assertEquals(Error.CMD_NOT_SUPPORT, log.await("onError")[0]);
    }

    @Test
    public void emvCommands() throws Exception {
        plug();
        // App-side enums are converted to the com.bbpos.core.types enums of the same constant
        // name; amount and currency stay strings.
        c.startEmv(table("emvOption", EmvOption.START_WITH_FORCE_ONLINE, "checkCardMode", CheckCardMode.TAP,
                "transactionType", TransactionType.REFUND, "amount", "1.00", "currencyCode", "840"));
        Hashtable<?, ?> data = (Hashtable<?, ?>) sent("startEmvTransaction")[0];
        assertEquals(com.bbpos.core.types.EmvOption.START_WITH_FORCE_ONLINE, data.get("emvOption"));
        assertEquals(com.bbpos.core.types.CheckCardMode.TAP, data.get("checkCardMode"));
        assertEquals(com.bbpos.core.types.TransactionType.REFUND, data.get("transactionType"));
        assertEquals("1.00", data.get("amount"));
        assertEquals("840", data.get("currencyCode"));

        // Single-value commands hand their argument through as is; cancelPinEntry carries none.
        c.selectApplication(1);
        assertEquals(1, sent("handleInt")[0]);
        c.sendTerminalTime("240102030405");
        assertEquals("240102030405", sent("sendTaggedHex")[0]);
        c.sendPinEntryResult("1234");
        assertEquals("1234", sent("sendNumericData")[0]);
        c.cancelPinEntry();
        sent("queryStatusR");
        c.sendOnlineProcessResult("8A023030");
        assertEquals("8A023030", sent("handlePin")[0]);
        c.sendFinalConfirmResult(true);
        assertEquals(true, sent("sendBoolOption")[0]);
    }

    @Test
    public void settingCapkAndKeyCommands() throws Exception {
        plug();
        // Terminal settings are sent as raw TLV hex and read by tag string.
        c.updateTerminalSetting("5F2A020840");
        assertEquals("5F2A020840", sent("sendTlvData")[0]);
        c.readTerminalSetting("5F2A");
        assertEquals("5F2A", sent("handleInput")[0]);

        // Every CAPK field is copied into a CapkRecord. Joining all seven with | checks them, and
        // their order, in one assert.
        CAPK capk = new CAPK();
        capk.rid = "A000000003";
        capk.index = "92";
        capk.location = "01";
        capk.modulus = "C0FFEE";
        capk.exponent = "03";
        capk.checksum = "ABCD";
        capk.size = "0003";
        c.updateCapk(capk);
        CapkRecord record = (CapkRecord) sent("setCapk")[0];
        assertEquals("A000000003|92|01|C0FFEE|03|ABCD|0003", String.join("|", record.rid, record.index,
                record.location, record.modulus, record.exponent, record.checksum, record.size));
        c.getCapkDetail("01");
        assertEquals("01", sent("handleRawData")[0]);
        Hashtable<String, String> where = new Hashtable<String, String>();
        where.put("rid", "A000000003");
        where.put("index", "92");
        // The location query table and the key table below are passed on as the same instances.
        c.getCapkLocation(where);
        assertSame(where, sent("handleKeyIndex")[0]);

        Hashtable<Integer, String[]> keys = new Hashtable<Integer, String[]>();
        keys.put(1, new String[] {"01", "0123456789ABCD", "9F1A"});
        c.loadKeyTable(keys);
        assertSame(keys, sent("loadTagTable")[0]);
        c.viposExchangeApdu("00A40400");
        assertEquals("00A40400", sent("loadRawData")[0]);
        // getCapkList has no engine counterpart and is refused.
        c.getCapkList();
        assertEquals(Error.CMD_NOT_SUPPORT, log.await("onError")[0]);
    }

    @Test
    public void deviceIccEncryptionAndSessionCommands() throws Exception {
        plug();
        // Device and session queries each map to one no-argument engine method.
        c.getDeviceInfo();
        sent("handleCardTransaction");
        c.isDeviceHere();
        sent("handleConfig");
        c.getKsn();
        sent("handleSetup");
        c.getEmvReport();
        sent("handleStatus");
        c.getEmvReportList();
        sent("handleQuery");
        c.reset();
        sent("handleReset");
        c.inputPhoneNumber();
        sent("queryStatusT");
        c.cancelInputPhoneNumber();
        sent("queryStatusZ");

        // sendApdu splits the table into the APDU string and its int length, as two arguments.
        c.sendApdu(table("apdu", "0084000008", "apduLength", 5));
        Object[] apdu = sent("handleApdu");
        assertEquals("0084000008", apdu[0]);
        assertEquals(5, apdu[1]);
        Hashtable<String, Object> pin = table("pin", "1234", "pan", "4761739001010010");
        // encryptPin forwards the whole table, while encryptData forwards only its data value.
        c.encryptPin(pin);
        assertSame(pin, sent("handlePinEntry")[0]);
        c.encryptData(table("data", "00112233"));
        assertEquals("00112233", sent("encryptData")[0]);

        c.initSession(true);
        assertEquals(true, sent("handleSecure")[0]);
        c.startAudioSession();
        sent("startAudioSession");
        // sendAudioInput goes only to dispatchInput; DeviceLink.lastInput stays unset.
        c.sendAudioInput("F0");
        assertEquals("F0", sent("dispatchInput")[0]);
        assertNull("the engine alone takes the input", DeviceLink.lastInput);
        // powerOnIcc is refused on the audio path.
        c.powerOnIcc();
        assertEquals(Error.CMD_NOT_SUPPORT, log.await("onError")[0]);
    }
}
