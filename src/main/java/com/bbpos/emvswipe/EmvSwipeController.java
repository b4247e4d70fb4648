/*
 * Keeps one controller per process and turns most public calls into a Runnable posted to
 * DeviceLink's worker. Most tasks choose between the reader's own frames and the EmvSwipeBridge
 * over BBDeviceController by reading the static DeviceLink.useBbDevice when they run. Several
 * calls first store shared static state on DeviceLink, such as amounts, pending frames or the hex
 * payload, and the posted task reads it later. Input errors found here go straight to the listener
 * on the caller's thread, while errors found inside tasks go through link.notifyError.
 */
package com.bbpos.emvswipe;

import android.content.Context;

import com.bbpos.a.EmvSwipeEvents;
import com.bbpos.a.EmvSwipeTypes;
import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.EmvSwipeBridge;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The EMV swipe reader API. Each command runs on DeviceLink's worker, either over the reader's
 * own link ({@link #open}) or through BBDeviceController ({@link #startSerial}); the answers of
 * both come to the {@link EmvSwipeControllerListener}.
 */
public class EmvSwipeController {

    public enum Error {
        CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_BUSY, INPUT_INVALID, CRC_ERROR, COMM_ERROR, FAIL_TO_START_AUDIO, VOLUME_WARNING_NOT_ACCEPTED, UNKNOWN
    }

    public enum EmvOption {
        START, START_WITH_FORCE_ONLINE
    }

    public enum CheckCardMode {
        SWIPE, INSERT, SWIPE_OR_INSERT
    }

    public enum ReferralResult {
        APPROVED, DECLINED
    }

    public enum TransactionType {
        GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND
    }

    /** The reader's answers and requests. Every callback has an empty default body. */
    public interface EmvSwipeControllerListener {
        default void onWaitingForCard(CheckCardMode checkCardMode) {}
        default void onReturnCheckCardResult(EmvSwipeTypes.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {}
        default void onReturnCancelCheckCardResult(boolean isSuccess) {}
        default void onRequestSetAmount() {}
        default void onRequestSelectApplication(ArrayList<String> appList) {}
        default void onRequestPinEntry() {}
        default void onRequestTerminalTime() {}
        default void onRequestOnlineProcess(String tlv) {}
        default void onRequestFinalConfirm() {}
        default void onRequestVerifyID(String tlv) {}
        default void onRequestDisplayText(EmvSwipeTypes.DisplayText displayText) {}
        default void onRequestClearDisplay() {}
        default void onReturnTransactionResult(EmvSwipeTypes.TransactionResult transactionResult, Hashtable<String, String> data) {}
        default void onReturnBatchData(String tlv) {}
        default void onReturnReversalData(String tlv) {}
        default void onBatchDataDetected() {}
        default void onOnlineProcessDataDetected() {}
        default void onReversalDataDetected() {}
        default void onReturnApduResult(boolean isSuccess, String apdu, int apduLength) {}
        default void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {}
        default void onReturnPowerOffIccResult(boolean isSuccess) {}
        default void onReturnEncryptPinResult(Hashtable<String, String> data) {}
        default void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data) {}
        default void onReturnKsn(Hashtable<String, String> ksn) {}
        default void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {}
        default void onReturnEmvCardNumber(String cardNumber) {}
        default void onReturnEmvCardBalance(boolean isSuccess, String tlv) {}
        default void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {}
        default void onReturnEmvReport(String tlv) {}
        default void onReturnEmvReportList(Hashtable<String, String> data) {}
        default void onReturnEmvTransactionLog(String[] transactionLogs) {}
        default void onReturnEmvLoadLog(String[] loadLogs) {}
        default void onReturnCAPKDetail(Hashtable<String, String> capk) {}
        default void onReturnCAPKList(List<Hashtable<String, String>> capkList) {}
        default void onReturnCAPKLocation(String location) {}
        default void onReturnUpdateCAPKResult(boolean isSuccess) {}
        default void onReturnViposExchangeApduResult(String apdu) {}
        default void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data) {}
        default void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) {}
        default void onAutoConfigError(EmvSwipeTypes.AutoConfigError autoConfigError) {}
        default void onAutoConfigProgressUpdate(double percentage) {}
        default void onBatteryLow(EmvSwipeTypes.BatteryStatus batteryStatus) {}
        default void onDeviceHere(boolean isHere) {}
        default void onNoDeviceDetected() {}
        default void onError(Error error, String errorMessage) {}
    }

    /** Payload bytes per frame of the long-data containers. */
    static final int CHUNK_SIZE = 1000;

    /**
     * Made by the first getInstance call and never cleared here.
     */
    private static EmvSwipeController instance;

    private final Context context;
    /** link holds the listener; events, made by startSerial, hands BBDeviceController's events to the same one. */
    private final DeviceLink link;
    /**
     * Null until startSerial runs; after that getInstance keeps its listener in step with link's.
     */
    private EmvSwipeEvents events;
    /**
     * Set by startSerial and kept after stopSerial, which only calls its stopSerial.
     */
    private BBDeviceController bbDeviceController;

    private EmvSwipeController(Context context, EmvSwipeControllerListener listener) {
        this.context = context;
        // The DeviceLink is built once here, so every later listener swap writes into this same
        // link.
        link = new DeviceLink(listener);
    }

    /** The one controller. The first call's context stays; each call's listener hears the answers from then on. */
    public static synchronized EmvSwipeController getInstance(Context context, EmvSwipeControllerListener listener) {
        if (instance == null) {
            instance = new EmvSwipeController(context, listener);
        }
        // The listener is replaced even on an existing instance, so the latest caller's listener
        // hears every later answer and earlier listeners stop hearing them.
        instance.link.listener = listener;
        // events exists only after startSerial; before that there is no second listener to update.
        if (instance.events != null) {
            instance.events.listener = listener;
        }
        return instance;
    }

    // *************************** LINKS *************************** //

    /** Talks to the reader itself over these streams. */
    public void open(InputStream input, OutputStream output) {
        link.open(input, output);
    }

    public void close() {
        link.close();
    }

    /** Runs the commands through BBDeviceController and its serial link instead. */
    public void startSerial() {
        // Each call makes a new EmvSwipeEvents and controller, both bound to the listener current
        // at this moment.
        events = new EmvSwipeEvents(link.listener);
        bbDeviceController = events.connect(context);
        // The bridge is installed before useBbDevice turns true and before the serial link starts,
        // so the flag is never set while bbDevice is still null.
        DeviceLink.bbDevice = new EmvSwipeBridge(bbDeviceController);
        DeviceLink.useBbDevice = true;
        bbDeviceController.startSerial();
    }

    public void stopSerial() {
        // Tasks that run after this take the native path again.
        DeviceLink.useBbDevice = false;
        DeviceLink.bbDevice = null;
        if (bbDeviceController != null) {
            bbDeviceController.stopSerial();
        }
    }

    /**
     * Reads the reader's device information, which tells which start-EMV frames its firmware
     * takes, and waits for it. False if the reader did not answer in time. Through
     * BBDeviceController it only asks for it; the listener hears onReturnDeviceInfo.
     */
    public boolean readDeviceInfo() {
        // Runs on the caller's thread, not on the worker. Through BBDeviceController it returns
        // true at once, before any answer arrives; natively isReady short-circuits, so a link that
        // isn't ready sends nothing and gives false.
        if (DeviceLink.useBbDevice) {
            bbDeviceController.getDeviceInfo();
            return true;
        }
        return link.isReady() && link.readDeviceInfo();
    }

    // *************************** CHECK CARD *************************** //

    public void checkCard() {
        link.post(new CheckCardTask(link));
    }

    /**
     * Keys: checkCardMode (CheckCardMode), checkCardTimeout, orderID, randomNumber (hex) and
     * sequence (Integer, 0 if absent).
     */
    public void checkCard(Hashtable<String, Object> data) {
        // sequence is read now on the caller's thread, while the other keys are read only when the
        // task runs, so later changes to the table reach them but not sequence. A value of the
        // wrong type throws ClassCastException on the worker.
        Object sequence = data.get("sequence");
        link.post(new Runnable() {
            @Override
            public void run() {
                // A missing checkCardMode converts to null through EnumConverter rather than
                // throwing.
                new CheckCardWithDataTask(link, EnumConverter.convert((CheckCardMode) data.get("checkCardMode")), (String) data.get("checkCardTimeout"),
                        (String) data.get("orderID"), (String) data.get("randomNumber"), sequence == null ? 0 : (Integer) sequence).run();
            }
        });
    }

    public void cancelCheckCard() {
        link.post(new CancelCheckCardTask(link));
    }

    /** Through BBDeviceController or outside an EMV session cancels like cancelCheckCard; inside one, stops waiting for the reader. */
    public void stop() {
        // The choice is fixed by the flag's value at the moment stop is called, not when the task
        // runs.
        link.post(DeviceLink.useBbDevice ? new CancelCheckCardTask(link) : new StopTask(link));
    }

    // *************************** EMV *************************** //

    public void startEmv(EmvOption emvOption) {
        link.post(new StartEmvTask(link, emvOption));
    }

    /** terminalTime: yyMMddHHmmss. */
    public void startEmv(EmvOption emvOption, String terminalTime) {
        link.post(new Runnable() {
            @Override
            public void run() {
                // Decoding happens on the worker: the 12 time digits become 6 bytes whose hex
                // digits are the time digits, so "12" becomes 0x12. An odd-length string throws
                // there, not in the caller.
                new StartEmvWithTimeTask(link, emvOption, terminalTime, HexCodec.decode(terminalTime)).run();
            }
        });
    }

    /**
     * Keys: emvOption, checkCardMode, terminalTime (yyMMddHHmmss), checkCardTimeout,
     * setAmountTimeout, selectApplicationTimeout, finalConfirmTimeout, onlineProcessTimeout,
     * pinEntryTimeout, orderID, randomNumber, enableDisplayText, and limits (int[5], sent only when
     * given).
     */
    public void startEmv(Hashtable<String, Object> data) {
        link.post(new Runnable() {
            @Override
            public void run() {
                String terminalTime = (String) data.get("terminalTime");
                // Without limits the five arguments are -1, 0, 0, 0, 0. A given array must hold at
                // least five values, or indexing throws on the worker.
                int[] limits = data.get("limits") == null ? new int[]{-1, 0, 0, 0, 0} : (int[]) data.get("limits");
                // terminalTime goes in both as text and decoded. A missing time passes null for
                // the bytes instead of decoding, so HexCodec never sees null. enableDisplayText is
                // passed on uncast.
                new StartEmvWithDataTask(link, (EmvOption) data.get("emvOption"), (CheckCardMode) data.get("checkCardMode"), terminalTime,
                        (String) data.get("checkCardTimeout"), (String) data.get("setAmountTimeout"), (String) data.get("selectApplicationTimeout"),
                        (String) data.get("finalConfirmTimeout"), (String) data.get("onlineProcessTimeout"), (String) data.get("pinEntryTimeout"),
                        (String) data.get("orderID"), (String) data.get("randomNumber"), data.get("enableDisplayText"),
                        terminalTime == null ? null : HexCodec.decode(terminalTime), limits[0], limits[1], limits[2], limits[3], limits[4]).run();
            }
        });
    }

    /**
     * Keeps the amounts (decimal, up to two fraction digits), the 3-digit currency code and the type
     * for the next start-EMV; during an EMV session the reader gets them at once, and through
     * BBDeviceController they are also handed to its setAmount.
     */
    public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType) {
        try {
            // Each amount must parse as a decimal whose count of hundredths is a whole number that
            // fits a long. "12.3" gives 1230 and passes; "12.345" gives 1234.5, and longValueExact
            // throws. A null amount, a non-numeric string, extra fraction digits and overflow all
            // land in the RuntimeException catch.
            new BigDecimal(amount).movePointRight(2).longValueExact();
            new BigDecimal(cashbackAmount).movePointRight(2).longValueExact();
        } catch (RuntimeException e) {
            // Input errors go straight to the listener on the caller's thread, and nothing is
            // stored.
            link.listener.onError(Error.INPUT_INVALID, "");
            return;
        }
        // currencyCode must be exactly three ASCII digits: "123" passes, while "12" or "ABC" fail.
        // Amounts are checked before this, so a bad amount is reported first.
        if (transactionType == null || currencyCode == null || !currencyCode.matches("\\d{3}")) {
            link.listener.onError(Error.INPUT_INVALID, "");
            return;
        }
        // Stored in static DeviceLink fields before anything is posted, so the next start-EMV task
        // finds them whichever path is in use.
        DeviceLink.amount = amount;
        DeviceLink.cashbackAmount = cashbackAmount;
        DeviceLink.currencyCode = currencyCode;
        DeviceLink.setTransactionType(transactionType);
        if (DeviceLink.useBbDevice) {
            // The table is built here on the caller's thread. The bridge gets it later on the
            // worker, and only if the link is ready then.
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            data.put("amount", amount);
            data.put("cashbackAmount", cashbackAmount);
            data.put("currencyCode", currencyCode);
            data.put("transactionType", EnumConverter.convert(transactionType));
            link.post(new Runnable() {
                @Override
                public void run() {
                    if (link.isReady()) {
                        DeviceLink.bbDevice.setAmount(data);
                    }
                }
            });
        } else if (DeviceLink.inSession) {
            // Natively, outside an EMV session nothing is sent; the stored values wait for the
            // next start-EMV.
            link.post(new SendAmountTask(link));
        }
    }

    public void selectApplication(int index) {
        link.post(new SelectApplicationTask(link, index));
    }

    public void cancelSelectApplication() {
        link.post(new CancelSelectApplicationTask(link));
    }

    /** pin: the digits, one byte each. */
    public void sendPinEntryResult(String pin) {
        link.post(new SendPinEntryResultTask(link, pin));
    }

    public void bypassPinEntry() {
        link.post(new BypassPinEntryTask(link));
    }

    public void cancelPinEntry() {
        link.post(new CancelPinEntryTask(link));
    }

    /** Through BBDeviceController only. */
    public void startPinEntry(Hashtable<String, Object> data) {
        link.post(new StartPinEntryTask(link, data));
    }

    /** The PIN and PAN digits go out as BCD, each after its digit count. */
    public void encryptPin(String pin, String pan) {
        link.post(new Runnable() {
            @Override
            public void run() {
                // pan.length() and pin.length() run on the worker, so a null pin or pan throws
                // there rather than in the caller. The lengths are digit counts of the strings, so
                // a 4-digit PIN gives 4.
                new EncryptPinTask(link, pin, pan, pan.length(), pin.length()).run();
            }
        });
    }

    /** Keys pin and pan; through BBDeviceController the whole table is passed on. */
    public void encryptPin(Hashtable<String, String> data) {
        // A missing key gives length 0 instead of throwing, and the whole table still goes to the
        // task.
        String pan = data.get("pan");
        String pin = data.get("pin");
        link.post(new EncryptPinWithDataTask(link, data, pan, pin, pan == null ? 0 : pan.length(), pin == null ? 0 : pin.length()));
    }

    /** Through BBDeviceController only. */
    public void encryptData(Hashtable<String, Object> data) {
        link.post(new EncryptDataTask(link, data));
    }

    /** Through BBDeviceController only. */
    public void enableInputAmount(Hashtable<String, Object> data) {
        link.post(new EnableInputAmountTask(link, data));
    }

    /**
     * Sent whole when it fits one frame or goes through BBDeviceController, else in frames the
     * reader takes one by one.
     */
    public void sendOnlineProcessResult(String tlv) {
        // A 2000-character tlv is one 1000-byte frame and is sent whole; a 2001-character one is
        // split into frames of 2000 and 1 characters. A null tlv throws here, on the caller's
        // thread.
        if (DeviceLink.useBbDevice || tlv.length() <= 2 * CHUNK_SIZE) {
            link.post(new SendOnlineProcessResultTask(link, tlv));
        } else {
            // The frames and their index are static on DeviceLink and set before the task is
            // posted, so a later long result replaces them.
            DeviceLink.pendingHexData = split(tlv);
            DeviceLink.pendingHexIndex = 0;
            link.post(new SendOnlineProcessResultFrameTask(link));
        }
    }

    /** Long hex data, sent in frames the reader takes one by one. */
    public void sendHexPayload(String hex) {
        // All three are static and set on the caller's thread before the task is posted. The whole
        // string is kept next to its frames, and the index starts at the first frame.
        DeviceLink.hexPayload = hex;
        DeviceLink.hexValues = split(hex);
        DeviceLink.hexIndex = 0;
        link.post(new SendHexPayloadTask(link));
    }

    public void sendReferralResult(ReferralResult referralResult) {
        link.post(new SendReferralResultTask(link, referralResult));
    }

    public void cancelReferral() {
        link.post(new CancelReferralTask(link));
    }

    public void sendFinalConfirmResult(boolean isConfirmed) {
        link.post(new SendFinalConfirmResultTask(link, isConfirmed));
    }

    /** terminalTime: yyMMddHHmmss. */
    public void sendTerminalTime(String terminalTime) {
        link.post(new Runnable() {
            @Override
            public void run() {
                // Decoded on the worker like startEmv's terminalTime, so 12 digits become 6 bytes.
                new SendTerminalTimeTask(link, terminalTime, HexCodec.decode(terminalTime)).run();
            }
        });
    }

    // *************************** CARD AND READER *************************** //

    public void sendApdu(String apdu, int apduLength) {
        link.post(new SendApduTask(link, apdu, apduLength));
    }

    /** An extended-length APDU; over the reader's own link only. */
    public void sendApdu(String apdu) {
        link.post(new SendExtendedApduTask(link, apdu));
    }

    public void viposExchangeApdu(String apdu) {
        link.post(new ViposExchangeApduTask(link, apdu));
    }

    public void powerOnIcc() {
        link.post(new PowerOnIccTask(link));
    }

    public void powerOffIcc() {
        link.post(new PowerOffIccTask(link));
    }

    public void getKsn() {
        link.post(new GetKsnTask(link));
    }

    public void getEmvCardNumber() {
        link.post(new GetEmvCardNumberTask(link));
    }

    public void setDisplayEnabled(boolean enabled) {
        // Natively the flag behind isDisplayEnabled changes only after the task's send succeeds,
        // so reading it right after this call can still show the old value.
        link.post(enabled ? new EnableDisplayTask(link) : new DisableDisplayTask(link));
    }

    public boolean isDisplayEnabled() {
        // Only the native display tasks change this flag; through BBDeviceController it keeps its
        // last value.
        return DeviceLink.displayEnabled;
    }

    /** plainText is sent as 0 for true, 1 for false. */
    public void initSession(boolean plainText) {
        link.post(new InitSessionTask(link, plainText));
    }

    /**
     * The reader's own commands without a BBDeviceController twin, by code: 54, 70 and 72 (the
     * hex data after the header), 74 (the same, not sent during an EMV session) and 56 (the header
     * alone; hexData unused).
     */
    public void sendCommand(int code, String hexData) {
        switch (code) {
            case 54: link.post(new SendCommand54Task(link, hexData)); break;
            case 56: link.post(new SendCommand56Task(link)); break;
            case 70: link.post(new SendCommand70Task(link, hexData)); break;
            case 72: link.post(new SendCommand72Task(link, hexData)); break;
            // Only code 74 decodes its hex, on the worker; 54, 70 and 72 pass the string on as it
            // is.
            case 74: link.post(new Runnable() {
                @Override
                public void run() {
                    new SendCommand74Task(link, HexCodec.decode(hexData)).run();
                }
            }); break;
            // Any other code is reported to the listener on the caller's thread, and nothing is
            // posted.
            default: link.listener.onError(Error.INPUT_INVALID, "");
        }
    }

    /** Command 12, sent as 0 when enabled and 1 when not; over the reader's own link only. */
    public void sendOption(boolean enabled) {
        link.post(new SendOptionTask(link, enabled));
    }

    /** Command 58: a block of hex data after its 16-bit sequence number. */
    public void sendBlock(int sequence, String hexData) {
        link.post(new SendBlockTask(link, sequence, hexData));
    }

    private static String[] split(String hex) {
        // Ceiling division by 2000 hex characters: 4500 characters give (4500 + 1999) / 2000 = 3
        // chunks of 2000, 2000 and 500. An empty string gives none.
        String[] chunks = new String[(hex.length() + 2 * CHUNK_SIZE - 1) / (2 * CHUNK_SIZE)];
        for (int i = 0; i < chunks.length; i++) {
            // Math.min trims the last chunk to the string's end. Nothing here checks for hex
            // pairs, so an odd length leaves an odd-length last chunk.
            chunks[i] = hex.substring(2 * CHUNK_SIZE * i, Math.min(hex.length(), 2 * CHUNK_SIZE * (i + 1)));
        }
        return chunks;
    }
}
