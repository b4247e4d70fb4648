/*
 * Drives the listener that startAudio registers on the reader engine and checks what the app
 * listener hears. Each engine event group is mapped to the controller's own enums, tables or
 * strings, some under two callback names, and unmapped values arrive as null. Every test gets a
 * controller bound to a fresh EventLog with audio started, and stops audio afterwards. Events are
 * raised by calling the engine listener directly.
 */
package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.bbpos.bbdevice.BBDeviceController.AudioAutoConfigError;
import com.bbpos.bbdevice.BBDeviceController.AutoConfigError;
import com.bbpos.bbdevice.BBDeviceController.BatteryStatus;
import com.bbpos.bbdevice.BBDeviceController.CheckCardMode;
import com.bbpos.bbdevice.BBDeviceController.CheckCardResult;
import com.bbpos.bbdevice.BBDeviceController.DisplayText;
import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.BBDeviceController.PinEntrySource;
import com.bbpos.bbdevice.BBDeviceController.TerminalSettingStatus;
import com.bbpos.bbdevice.BBDeviceController.TransactionResult;
import com.bbpos.controller.ReaderEvents;
import com.bbpos.controller.ReaderEvents.CheckCardOutcome;
import com.bbpos.controller.TlvData;

/** Each engine event group reaching the app's listener through ControllerListener and the controller. */
@RunWith(RobolectricTestRunner.class)
public class AudioEventsTest {
    /**
     * One-element list holding null, the expected log for a callback whose single event carried a
     * null first argument.
     */
    private static final List<Object> NULL = Collections.singletonList(null);
    private EventLog log;
    private BBDeviceController c;
    private ReaderEvents.Listener ev;

    /**
     * readerEvents is read only after startAudio, which sets it up for this run; the engine
     * listener it yields forwards to the log's listener bound just before.
     */
    @Before
    public void startAudio() {
        log = new EventLog();
        c = BBDeviceController.getInstance(RuntimeEnvironment.getApplication(), log.listener());
        c.startAudio();
        ev = BBDeviceController.readerEvents.getListener();
    }

    /**
     * Stopping audio drops the engine, so the next test's startAudio begins with fresh state such
     * as the progress floor.
     */
    @After
    public void stopAudio() {
        c.stopAudio();
    }

    /**
     * Builds a table from alternating keys and values, e.g. table("a","1","b","2") gives {a=1,
     * b=2}. An odd count throws ArrayIndexOutOfBoundsException at the missing value, and a
     * repeated key keeps its last value.
     */
    private static Hashtable<String, String> table(String... keysAndValues) {
        Hashtable<String, String> t = new Hashtable<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) t.put(keysAndValues[i], keysAndValues[i + 1]);
        return t;
    }

    /**
     * Fills only tag and value, the two fields the mapped tables are checked against.
     */
    private static TlvData tlv(String tag, String value) {
        TlvData t = new TlvData();
        t.tag = tag;
        t.value = value;
        return t;
    }

    /**
     * One engine auto-config failure is reported twice, as AutoConfigError and as
     * AudioAutoConfigError, matched by constant name.
     */
    @Test
    public void autoConfigErrorUnderBothNames() {
        ev.onAutoConfigError(ReaderEvents.AutoConfigFailure.PHONE_NOT_SUPPORTED);
        ev.onAutoConfigError(ReaderEvents.AutoConfigFailure.INTERRUPTED);
        assertEquals(Arrays.asList(AutoConfigError.PHONE_NOT_SUPPORTED, AutoConfigError.INTERRUPTED), log.all("onAutoConfigError"));
        assertEquals(Arrays.asList(AudioAutoConfigError.PHONE_NOT_SUPPORTED, AudioAutoConfigError.INTERRUPTED), log.all("onAudioAutoConfigError"));
    }

    @Test
    public void progressNeverGoesDownAndStallsBelow100() {
        // Traces the progress rule. 42 passes. 10 is below the last value, so it becomes 43, and
        // the next 10 becomes 44. 60 and 99 pass. The 50s would drop, but the bump stops at 99, so
        // both stay 99. Only a real 100 reaches 100. Values arrive as doubles under both callback
        // names.
        ev.onProgress(42);
        ev.onProgress(10);
        ev.onProgress(10);
        ev.onProgress(60);
        ev.onProgress(99);
        ev.onProgress(50);
        ev.onProgress(50);
        ev.onProgress(100);
        List<Object> expected = Arrays.<Object>asList(42.0, 43.0, 44.0, 60.0, 99.0, 99.0, 99.0, 100.0);
        assertEquals(expected, log.all("onAutoConfigProgressUpdate"));
        assertEquals(expected, log.all("onAudioAutoConfigProgressUpdate"));
        // lastProgress is static, so it outlives the listener and must be reset by the next audio
        // start.
        assertEquals(100.0, BBDeviceController.lastProgress, 0);

        // A new audio start begins from 0 again.
        c.stopAudio();
        c.startAudio();
        log.clear();
        // startAudio installed a new engine listener, so ev is not reused. log.clear keeps the
        // earlier run's updates out of the check.
        BBDeviceController.readerEvents.getListener().onProgress(5);
        assertEquals(Arrays.<Object>asList(5.0), log.all("onAudioAutoConfigProgressUpdate"));
    }

    @Test
    public void batteryAndErrors() throws Exception {
        // onBatteryLevel maps its level by name, onBatteryLow(true) reports LOW and
        // onBatteryLow(false) reports nothing, so three events give two entries.
        ev.onBatteryLevel(ReaderEvents.BatteryLevel.CRITICALLY_LOW);
        ev.onBatteryLow(true);
        ev.onBatteryLow(false);
        assertEquals(Arrays.asList(BatteryStatus.CRITICALLY_LOW, BatteryStatus.LOW), log.all("onBatteryLow"));

        // INPUT_TOO_LONG arrives as INPUT_INVALID, a bare message as UNKNOWN and a failure as
        // COMM_ERROR. The text rides along as the second argument.
        ev.onError(ReaderEvents.ReaderError.INPUT_TOO_LONG, "too long");
        ev.onError(ReaderEvents.ReaderError.FAIL_TO_START_AUDIO, "mic");
        ev.onErrorMessage("oops");
        ev.onFailure("lost");
        assertEquals(Arrays.asList(Error.INPUT_INVALID, Error.FAIL_TO_START_AUDIO, Error.UNKNOWN, Error.COMM_ERROR), log.all("onError"));
        // await reads the first onError, so its text is the INPUT_TOO_LONG message.
        assertEquals("too long", log.await("onError")[1]);
    }

    @Test
    public void displayAndCardEvents() throws Exception {
        ev.onDisplayText(ReaderEvents.DisplayMessage.INSERT_OR_TAP_CARD);
        // Clearing the display is a separate callback with no argument, so it is counted rather
        // than listed.
        ev.onDisplayCleared();
        assertEquals(Arrays.asList(DisplayText.INSERT_OR_TAP_CARD), log.all("onRequestDisplayText"));
        assertEquals(1, log.count("onRequestClearDisplay"));

        ev.onCheckCardMode(ReaderEvents.CheckMode.SWIPE_OR_INSERT);
        // The engine's waiting event has no mode. The controller reports the mode from the
        // preceding onCheckCardMode, which is why that event comes first.
        ev.onWaitingForCard();
        assertEquals(Arrays.asList(CheckCardMode.SWIPE_OR_INSERT), log.all("onWaitingForCard"));
        Hashtable<String, String> card = table("maskedPAN", "476173XXXXXX0010");
        // MSR becomes MCR, and the card table arrives as the same instance, not a copy.
        ev.onCheckCardResult(CheckCardOutcome.MSR, card);
        Object[] result = log.await("onReturnCheckCardResult");
        assertEquals(CheckCardResult.MCR, result[0]);
        assertSame(card, result[1]);
        // Track 1 data is reported as a mag-stripe card number together with MCR.
        ev.onTrack1Data("B4761739001010010^CARD/TEST");
        assertEquals(Arrays.asList(CheckCardResult.MCR, "B4761739001010010^CARD/TEST"), Arrays.asList(log.await("onReturnMagStripeCardNumber")));
    }

    @Test
    public void pinEvents() {
        ev.onPinEntryRequested(ReaderEvents.PinSource.KEYPAD);
        // A phone PIN entry has its own engine event and maps to PHONE.
        ev.onPhonePinEntry();
        assertEquals(Arrays.asList(PinEntrySource.KEYPAD, PinEntrySource.PHONE), log.all("onRequestPinEntry"));
        // Both overloads of onReturnEncryptPinResult, in call order; a refusal carries no epb.
        ev.onPinResult(true, "0123456789ABCDEF");
        ev.onPinResult(false, null);
        // Each result gives two entries, the table form and then the flag.
        assertEquals(Arrays.asList(table("epb", "0123456789ABCDEF"), true, table(), false), log.all("onReturnEncryptPinResult"));
    }

    @Test
    public void iccAndApduEvents() throws Exception {
        // Power-on flattens ksn, atr and the int length into one string table, so 3 becomes "3".
        ev.onIccPowerOn(true, "FFFF9876543210E00001", "3B6E00", 3);
        Object[] on = log.await("onReturnPowerOnIccResult");
        assertEquals(true, on[0]);
        assertEquals(table("ksn", "FFFF9876543210E00001", "atr", "3B6E00", "atrLength", "3"), on[1]);

        // The response and both results all reach onReturnApduResult. The table read by await
        // comes from the first event, with length 2 turned into "2".
        ev.onApduResponse(true, "9000", 2);
        ev.onApduResult(true, "6A82");
        ev.onApduResult(false, null);
        assertEquals(Arrays.asList(true, true, false), log.all("onReturnApduResult"));
        assertEquals(table("apdu", "9000", "apduLength", "2"), log.await("onReturnApduResult")[1]);

        // Both single-APDU engine events share one callback, and indexed data passes through
        // unchanged.
        ev.onApduReceived("9000");
        ev.onCommandResponse("6F00");
        assertEquals(Arrays.asList("9000", "6F00"), log.all("onReturnViposExchangeApduResult"));
        Hashtable<Integer, String> batch = new Hashtable<Integer, String>();
        batch.put(1, "9000");
        ev.onIndexedData(batch);
        assertEquals(Arrays.asList(batch), log.all("onReturnViposBatchExchangeApduResult"));
    }

    @Test
    public void tlvTagAndResultEvents() throws Exception {
        // A single TLV and a TLV list both become a tag-to-value table; the list merges its
        // elements into one table.
        ev.onTlvData(tlv("5F2A", "0840"));
        ev.onTlvList(Arrays.asList(tlv("9F02", "000000000100"), tlv("5F2A", "0840")));
        assertEquals(Arrays.asList(table("5F2A", "0840"), table("9F02", "000000000100", "5F2A", "0840")), log.all("onReturnEmvReportList"));
        // Raw text passes through unparsed.
        ev.onTextReceived("9F02060000000001005F2A020840");
        assertEquals(Arrays.asList("9F02060000000001005F2A020840"), log.all("onReturnEmvReport"));

        // One tags-read event fires both overloads, the table form and then the status form, so it
        // gives two entries.
        ev.onTagsRead(table("9F1A", "0840"));
        assertEquals(Arrays.asList(table("9F1A", "0840"), TerminalSettingStatus.SUCCESS), log.all("onReturnReadTerminalSettingResult"));
        // A second getInstance replaces the listener that the engine listener forwards to. Its
        // string overload gets the table encoded as tag, two-digit byte length and value: 9F1A,
        // then 02 for the two bytes of 0840, then 0840.
        final String[] read = new String[1];
        BBDeviceController.getInstance(RuntimeEnvironment.getApplication(), new BBDeviceController.BBDeviceControllerListener() {
            @Override
            public void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String tlv) {
                read[0] = status + " " + tlv;
            }
        });
        ev.onTagsRead(table("9F1A", "0840"));
        assertEquals("SUCCESS 9F1A020840", read[0]);
        // Restores the logging listener so the remaining events are recorded.
        BBDeviceController.getInstance(RuntimeEnvironment.getApplication(), log.listener());
        // For updated tags only the status form is logged.
        ev.onTagsUpdated(table("9F1A", "0826"));
        assertEquals(Arrays.asList(TerminalSettingStatus.SUCCESS), log.all("onReturnUpdateTerminalSettingResult"));

        Hashtable<String, String> info = table("firmwareVersion", "1.0");
        // Result and tag tables arrive as the same instances.
        ev.onResult(info);
        assertSame(info, log.await("onReturnDeviceInfo")[0]);
        Hashtable<String, String> ksn = table("pinKsn", "FFFF9876543210E00001");
        ev.onTags(ksn);
        assertSame(ksn, log.await("onReturnKsn")[0]);
        // Operation result and data keep their flag first and their payload second.
        ev.onOperationResult(true, "5A084761739001010010");
        assertEquals(Arrays.asList(true, "5A084761739001010010"), Arrays.asList(log.await("onReturnEmvCardDataResult")));
        Hashtable<String, String> enc = table("encData", "AABB");
        ev.onOperationData(true, enc);
        assertSame(enc, log.await("onReturnEncryptDataResult")[1]);
        ev.onUpdateResult(true);
        assertEquals(Arrays.asList(true), log.all("onReturnUpdateCAPKResult"));
        // A reset result becomes onDeviceReset, counted since it carries no asserted argument.
        ev.onResetResult(true);
        assertEquals(1, log.count("onDeviceReset"));
    }

    @Test
    public void transactionAndSessionEvents() {
        // ONLINE_DECLINED collapses to DECLINED.
        ev.onTransactionResult(ReaderEvents.TransactionOutcome.ONLINE_DECLINED);
        ev.onTransactionResult(ReaderEvents.TransactionOutcome.APPROVED);
        assertEquals(Arrays.asList(TransactionResult.DECLINED, TransactionResult.APPROVED), log.all("onReturnTransactionResult"));
        // Result text becomes batch data, error text becomes reversal data, and the command flag
        // becomes amount confirmation.
        ev.onResultText("DF3C");
        ev.onErrorText("DF3D");
        ev.onCommandResult(true);
        assertEquals(Arrays.asList("DF3C"), log.all("onReturnBatchData"));
        assertEquals(Arrays.asList("DF3D"), log.all("onReturnReversalData"));
        assertEquals(Arrays.asList(true), log.all("onReturnAmountConfirmResult"));
        // Debug lines are joined with newlines into one string.
        ev.onDebugData(new ArrayList<String>(Arrays.asList("a", "b")));
        assertEquals(Arrays.asList("a\nb"), log.all("onDebug"));

        // Approval, confirmation and the end are kept, not forwarded.
        BBDeviceController.session = new BBDeviceController.Session();
        int heard = log.names().size();
        ev.onApproved();
        ev.onConfirmed();
        // done flips only on onFinished. The engine listener is the ControllerListener, so its
        // field is read through a cast.
        assertFalse(((ControllerListener) ev).done);
        ev.onFinished();
        assertTrue(((ControllerListener) ev).done);
        assertEquals(ReaderEvents.ApprovalStatus.APPROVED, BBDeviceController.session.approvalStatus);
        assertTrue(BBDeviceController.session.confirmed);
        assertEquals(heard, log.names().size());
    }

    @Test
    public void unmappedValuesAreForwardedAsNull() throws Exception {
        Hashtable<String, String> card = table("maskedPAN", "476173XXXXXX0010");
        // Every mapper turns a null input into a null output instead of throwing, and the other
        // arguments still pass through. A waiting event after a null mode reports null.
        ev.onAutoConfigError(null);
        ev.onBatteryLevel(null);
        ev.onError(null, "why");
        ev.onDisplayText(null);
        ev.onCheckCardResult(null, card);
        ev.onTransactionResult(null);
        ev.onCheckCardMode(null);
        ev.onWaitingForCard();
        ev.onPinEntryRequested(null);
        for (String name : new String[] {"onAutoConfigError", "onAudioAutoConfigError", "onBatteryLow", "onError",
                "onRequestDisplayText", "onReturnCheckCardResult", "onReturnTransactionResult", "onWaitingForCard", "onRequestPinEntry"}) {
            assertEquals(name, NULL, log.all(name));
        }
        assertEquals("why", log.await("onError")[1]);
        assertSame(card, log.await("onReturnCheckCardResult")[1]);
    }
}
