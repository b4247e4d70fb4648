/*
 * Connects EmvSwipeController to one reader, either through bbDevice or over a stream pair.
 * Callers post command tasks, which a single worker thread runs in order. In stream mode each task
 * writes one frame with sendCommand, which marks Protocol.active until a reader frame with the
 * same code comes back. The reading thread routes that frame to onAnswer and every other frame to
 * onRequest, and both call the listener. A keepAlive Watchdog and the ResponseWaiter run on a
 * shared timer and end exchanges the reader leaves unanswered. Transaction fields, long-payload
 * progress and the session flag live in static fields that the tasks share.
 */
package com.bbpos.emvswipe;

import com.bbpos.a.EmvSwipeTypes;
import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.EmvSwipeBridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The reader link of EmvSwipeController: its worker runs the command tasks one at a
 * time, its reading thread takes the reader's frames (see Protocol) and answers the listener. The
 * state the commands share is static, as there is one reader.
 */
final class DeviceLink {
    /** How long the reader may stay quiet while the host waits for it. */
    static final long KEEP_ALIVE_MS = 10000;
    /**
     * ResponseWaiter's deadline for the device information. readDeviceInfo waits this plus 1000
     * ms, 6000 ms in all, for the worker to finish.
     */
    static final long RESPONSE_TIMEOUT_MS = 5000;
    /**
     * Sending either code opens inSession. A later reader frame with the same code, arriving
     * outside an exchange, carries the transaction result.
     */
    static final byte START_EMV = (byte) 0x86;
    static final byte START_EMV_WITH_DATA = (byte) 0x87;

    /**
     * One daemon thread runs every Watchdog and ResponseWaiter task in turn, so a slow expiry
     * action delays the others.
     */
    private static final Timer TIMERS = new Timer("DeviceLink", true);

    /** Whether the commands run through bbDevice (BBDeviceController) instead of this link. */
    static volatile boolean useBbDevice;
    /**
     * When useBbDevice is set, isReady checks this instead of the output stream.
     */
    static volatile EmvSwipeBridge bbDevice;
    /** Restarted when the host starts a command and by every reader frame; see readerQuiet. */
    static Watchdog keepAlive;
    /**
     * keepAlive and responseWaiter are static but set by each constructor, so the newest
     * DeviceLink's instances serve all tasks.
     */
    static ResponseWaiter responseWaiter;
    /**
     * The monitor that ReadDeviceInfoTask waits on; ResponseWaiter's poll notifies it.
     */
    static final Object responseLock = new Object();
    /** The reader's device information (1-byte tag, 1-byte length TLVs); null until it answers. */
    static volatile byte[] tlvData;

    /** The transaction fields, kept until a start-EMV or set-amount frame carries them. */
    static volatile String amount = "0";
    static volatile String cashbackAmount = "0";
    static volatile String currencyCode = "";
    static volatile EmvSwipeController.TransactionType transactionType;
    /** Cleared with the other fields once they went out. */
    static volatile boolean adminPinCleared;

    /** Long data of sendHexPayload: whole for bbDevice, in frames for this link. */
    static volatile String hexPayload;
    static volatile String[] hexValues;
    static volatile int hexIndex;
    /** Online process result frames not yet sent. */
    static volatile String[] pendingHexData;
    static volatile int pendingHexIndex;

    /** True from a start-EMV frame until the reader reports the transaction result. */
    static volatile boolean inSession;
    static volatile boolean displayEnabled = true;
    static volatile boolean extendedApdu;
    /** The terminal time to answer the reader's next request for it with. */
    static volatile byte[] terminalTime;

    /**
     * Volatile because the worker, the reading thread and timer tasks all call the listener.
     */
    volatile EmvSwipeController.EmvSwipeControllerListener listener;
    /** The commands posted and not yet run, in order. */
    private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
    /**
     * Guards Protocol.active and pending as one pair, so the reading thread never matches a frame
     * against a command whose flag is not yet set.
     */
    private final Object sendLock = new Object();
    private volatile InputStream input;
    private volatile OutputStream output;
    /**
     * The last command sent; read() consults it only while Protocol.active is true.
     */
    private DeviceCommand pending;
    /**
     * Set on the worker before ReadDeviceInfoTask runs; setResult writes the outcome into it.
     */
    private volatile Boolean[] result;

    DeviceLink(EmvSwipeController.EmvSwipeControllerListener listener) {
        this.listener = listener;
        // The watchdog is not armed here; the first reset starts it.
        keepAlive = new Watchdog(KEEP_ALIVE_MS, new Runnable() {
            @Override
            public void run() {
                readerQuiet();
            }
        });
        responseWaiter = new ResponseWaiter();
        // The worker loops for the life of the process, and its daemon flag lets the process end
        // without it.
        daemon(new Runnable() {
            @Override
            public void run() {
                work();
            }
        }).start();
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "DeviceLink");
        t.setDaemon(true);
        return t;
    }

    // *************************** LINK *************************** //

    void open(InputStream input, OutputStream output) {
        // Closing first releases any open exchange and ends the session of an earlier stream pair.
        close();
        useBbDevice = false;
        this.input = input;
        this.output = output;
        Thread reader = daemon(new Runnable() {
            @Override
            public void run() {
                // The reading thread holds the stream it was started with, not the field, so a
                // later open or close does not redirect it.
                read(input);
            }
        });
        reader.start();
        // Queued behind any commands already posted, since the worker runs them in order.
        post(new InitProtocolTask(this));
    }

    void close() {
        InputStream in = input;
        OutputStream out = output;
        // The fields are cleared before closing, so isReady and sendCommand treat the link as down
        // from here on.
        input = null;
        output = null;
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            // Already closed.
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            // Already closed.
        }
        Protocol.release();
        inSession = false;
    }

    /** Runs a command on the worker; one that fails on its input reports INPUT_INVALID. */
    void post(Runnable command) {
        synchronized (queue) {
            queue.add(command);
            // A single notify is enough because only the worker waits on the queue.
            queue.notify();
        }
    }

    /** The worker: runs the posted commands one at a time, in order. */
    private void work() {
        while (true) {
            Runnable command;
            synchronized (queue) {
                while (queue.isEmpty()) {
                    try {
                        // An interrupt is ignored and the loop checks the queue again.
                        queue.wait();
                    } catch (InterruptedException e) {}
                }
                command = queue.removeFirst();
            }
            try {
                // A task that throws, for instance with NumberFormatException or
                // ArithmeticException from minorUnits, becomes INPUT_INVALID, and the worker moves
                // on to the next command.
                command.run();
            } catch (RuntimeException e) {
                try {
                    notifyError(EmvSwipeController.Error.INPUT_INVALID);
                } catch (RuntimeException listenerFault) {
                    // A listener that throws must not end the worker.
                }
            }
        }
    }

    /** Whether a reader is there to take commands; if not, the listener hears onNoDeviceDetected. */
    boolean isReady() {
        // In stream mode the link is ready while an output stream is open; in bbDevice mode it is
        // ready while bbDevice is set.
        if (useBbDevice ? bbDevice != null : output != null) {
            return true;
        }
        // Tasks return silently after a false result, because the listener has already heard of it
        // here.
        listener.onNoDeviceDetected();
        return false;
    }

    /** Sends the frame and opens its exchange; false if the channel is held or the link is down. */
    boolean sendCommand(DeviceCommand command) {
        // A local copy, so a close() on another thread between the check and the write cannot make
        // the write hit null.
        OutputStream out = output;
        synchronized (sendLock) {
            // One exchange at a time: while the reader has not yet answered the previous command,
            // this returns false and the task reports DEVICE_BUSY.
            if (out == null || Protocol.active) {
                return false;
            }
            Protocol.active = true;
            pending = command;
        }
        // The session opens before the write, so a fast result frame, which clears inSession,
        // cannot be overtaken by this assignment.
        if (command.code == START_EMV || command.code == START_EMV_WITH_DATA) {
            inSession = true;
        }
        try {
            out.write(Protocol.encode(command));
            out.flush();
            return true;
        } catch (IOException e) {
            // A failed write releases the channel, so the next command is not refused because of
            // it.
            Protocol.release();
            return false;
        }
    }

    void notifyError(EmvSwipeController.Error error) {
        listener.onError(error, "");
    }

    /** Ends readDeviceInfo with the outcome of ReadDeviceInfoTask. */
    void setResult(boolean success) {
        // finish stops the waiter's notifications, and the runnable in readDeviceInfo wakes the
        // caller once the task returns. result is null before the first readDeviceInfo, so a call
        // made then throws.
        responseWaiter.finish();
        result[0] = success;
    }

    /** False too when the worker did not finish it within the response timeout and a margin. */
    boolean readDeviceInfo() {
        // null means not finished yet; the caller and the worker both lock on this array.
        final Boolean[] outcome = new Boolean[1];
        post(new Runnable() {
            @Override
            public void run() {
                result = outcome;
                // Old device information is dropped, so ResponseWaiter waits for a fresh answer.
                tlvData = null;
                new ReadDeviceInfoTask(DeviceLink.this).run();
                synchronized (outcome) {
                    // A task that returned without calling setResult, such as one stopped by
                    // isReady, counts as failed.
                    if (outcome[0] == null) {
                        outcome[0] = false;
                    }
                    outcome.notifyAll();
                }
            }
        });
        long end = System.currentTimeMillis() + RESPONSE_TIMEOUT_MS + 1000;
        synchronized (outcome) {
            // left is recomputed from the fixed end after each wake-up, so spurious wakeups never
            // extend the wait: woken after 2000 ms, it waits 4000 ms more.
            for (long left = RESPONSE_TIMEOUT_MS + 1000; outcome[0] == null && left > 0; left = end - System.currentTimeMillis()) {
                try {
                    outcome.wait(left);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored for the caller.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            // A null outcome means the time ran out; a result the worker gives later still lands
            // in outcome, but this call has already returned.
            return outcome[0] != null && outcome[0];
        }
    }

    /** With an exchange or EMV session open, the reader's silence ends them with TIMEOUT. */
    private void readerQuiet() {
        // Runs on the timer thread when no frame or command has restarted keepAlive for
        // KEEP_ALIVE_MS. With nothing open, silence is not an error.
        if (Protocol.active || inSession) {
            Protocol.release();
            inSession = false;
            notifyError(EmvSwipeController.Error.TIMEOUT);
        }
    }

    // *************************** READER FRAMES *************************** //

    private void read(InputStream in) {
        try {
            while (true) {
                DeviceCommand frame = Protocol.read(in);
                // Every frame, even one that fails to parse, shows the reader is alive.
                keepAlive.reset();
                // A rejected frame is reported and skipped; an open exchange stays open until a
                // matching frame or the watchdog ends it.
                if (frame == null) {
                    notifyError(EmvSwipeController.Error.CRC_ERROR);
                    continue;
                }
                DeviceCommand answered = null;
                synchronized (sendLock) {
                    // Frames match the pending command by code alone. Releasing before dispatch
                    // lets a handler post the next command, which can then send.
                    if (Protocol.active && pending.code == frame.code) {
                        answered = pending;
                        Protocol.release();
                    }
                }
                try {
                    if (answered != null) {
                        onAnswer(answered, frame.payload);
                    } else {
                        onRequest(frame.code, frame.payload);
                    }
                } catch (RuntimeException e) {
                    // A frame that does not parse, or a listener that throws, must not end the link.
                    notifyError(EmvSwipeController.Error.UNKNOWN);
                }
            }
        } catch (IOException e) {
            // The link was closed.
        }
    }

    /** The reader's answer to the host's command. */
    private void onAnswer(DeviceCommand command, byte[] data) {
        switch (command.code) {
            case 80:
                tlvData = data;
                // stop makes ResponseWaiter's next poll wake ReadDeviceInfoTask on responseLock.
                responseWaiter.stop();
                break;
            case 118:
                // The second payload byte of the sent frame names the container of the long data.
                nextChunk(command.payload[1]);
                break;
            case 120:
                listener.onReturnApduResult(true, HexCodec.encode(data, 0), data.length);
                break;
            case 64:
                listener.onReturnEncryptPinResult(BBDeviceController.decodeTlv(HexCodec.encode(data, 0)));
                break;
            case 126:
                listener.onReturnKsn(BBDeviceController.decodeTlv(HexCodec.encode(data, 0)));
                break;
            case 8:
                listener.onReturnCancelCheckCardResult(true);
                break;
            case 18:
                listener.onReturnViposExchangeApduResult(HexCodec.encode(data, 0));
                break;
            case 38:
                listener.onReturnPowerOnIccResult(true, "", HexCodec.encode(data, 0), data.length);
                break;
            case 40:
                listener.onReturnPowerOffIccResult(true);
                break;
            case 42:
                listener.onReturnEmvCardNumber(new String(data, StandardCharsets.US_ASCII));
                break;
            default:
                // A plain acknowledgement.
        }
    }

    /** The next frame of the long data the reader has just taken a frame of, if any. */
    private void nextChunk(byte container) {
        // 0x1b chains online process result frames and 0x21 chains the frames of sendHexPayload;
        // any other container ends here. Only the 0x21 branch advances its index here: with 3
        // frames, the answer to frame 2 raises hexIndex to 3 and clears hexValues.
        if (container == 0x1b && pendingHexData != null) {
            if (pendingHexIndex < pendingHexData.length) {
                post(new SendOnlineProcessResultFrameTask(this));
            } else {
                pendingHexData = null;
            }
        } else if (container == 0x21 && hexValues != null) {
            if (++hexIndex < hexValues.length) {
                post(new SendHexPayloadTask(this));
            } else {
                hexValues = null;
            }
        }
    }

    /**
     * A frame the reader sends of its own. It asks for what the host's command of the same code
     * sends, or, under the code of check card (122) and start EMV, reports that command's outcome:
     * a result byte (the position in EmvSwipeTypes.CheckCardResult or
     * EmvSwipeTypes.TransactionResult) and TLV data.
     */
    private void onRequest(byte code, byte[] data) {
        switch (code) {
            case 4:
                listener.onRequestSetAmount();
                break;
            case 6:
                // The names are NUL-separated ASCII. "A\0B\0" gives [A, B], because split drops
                // trailing empty strings.
                listener.onRequestSelectApplication(new ArrayList<String>(Arrays.asList(new String(data, StandardCharsets.US_ASCII).split("\0"))));
                break;
            case 10:
                listener.onRequestPinEntry();
                break;
            case 28:
                listener.onRequestVerifyID(HexCodec.encode(data, 0));
                break;
            case 36:
                listener.onRequestFinalConfirm();
                break;
            case 118:
                listener.onRequestOnlineProcess(HexCodec.encode(data, 0));
                break;
            // 0x80 as a byte is -128, so this is not the code 80 of the device information answer.
            case (byte) 0x80:
                // On the worker, after a start-EMV command that stores the time once it has sent
                // its frame (StartEmvWithTimeTask).
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The time is taken and cleared, so a stored time answers one request
                        // only; the next request goes to the listener.
                        byte[] time = terminalTime;
                        terminalTime = null;
                        if (time != null) {
                            new SendTerminalTimeTask(DeviceLink.this, null, time).run();
                        } else {
                            listener.onRequestTerminalTime();
                        }
                    }
                });
                break;
            case 122:
                // Masking reads the result byte as 0 to 255. A byte past the enum's end, or a
                // frame with no bytes, is reported as UNKNOWN instead of indexing out of range.
                if (data.length > 0 && (data[0] & 0xFF) < EmvSwipeTypes.CheckCardResult.values().length) {
                    // Encoding from offset 1 skips the result byte and leaves the TLV data.
                    listener.onReturnCheckCardResult(EmvSwipeTypes.CheckCardResult.values()[data[0]], BBDeviceController.decodeTlv(HexCodec.encode(data, 1)));
                    break;
                }
                notifyError(EmvSwipeController.Error.UNKNOWN);
                break;
            case START_EMV:
            case START_EMV_WITH_DATA:
                // Any result frame ends the session, even one that does not parse.
                inSession = false;
                if (data.length > 0 && (data[0] & 0xFF) < EmvSwipeTypes.TransactionResult.values().length) {
                    listener.onReturnTransactionResult(EmvSwipeTypes.TransactionResult.values()[data[0]], BBDeviceController.decodeTlv(HexCodec.encode(data, 1)));
                    break;
                }
                notifyError(EmvSwipeController.Error.UNKNOWN);
                break;
            default:
                notifyError(EmvSwipeController.Error.UNKNOWN);
        }
    }

    // *************************** SHARED STATE *************************** //

    /**
     * The transaction fields as the reader takes them: the type's position in TransactionType,
     * amount and cashback in minor units as 6-byte BCD, and the currency code as 2-byte BCD.
     */
    static byte[] getTransactionData() {
        // Example: type at position 0, amount "12.34", cashback "0" and currency "840" give "00",
        // "000000001234", "000000000000" and " 840". The space becomes 0, and the string decodes
        // to 14 bytes. A null transactionType throws, which the worker reports as INPUT_INVALID.
        return HexCodec.decode(String.format(Locale.ROOT, "%02X%012d%012d%4s", transactionType.ordinal(), minorUnits(amount), minorUnits(cashbackAmount),
                currencyCode).replace(' ', '0'));
    }

    private static long minorUnits(String amount) {
        // Two decimal places move into the integer: "12.34" gives 1234 and "5" gives 500. "1.005"
        // leaves a fraction, so longValueExact throws ArithmeticException.
        return new BigDecimal(amount).movePointRight(2).longValueExact();
    }

    static void setTransactionType(EmvSwipeController.TransactionType type) {
        transactionType = type;
    }

    static void setAdminPinCleared(boolean cleared) {
        adminPinCleared = cleared;
    }

    /** Clears the transaction fields once a frame or BBDeviceController call carried them. */
    static void clearTransactionFields() {
        amount = "0";
        cashbackAmount = "0";
        setTransactionType(null);
        currencyCode = "";
        setAdminPinCleared(false);
    }

    static void addTerminalTime(byte[] time) {
        terminalTime = time;
    }

    /**
     * Where data holds the firmware version given as pattern or a later one of the same line
     * (same length and first byte, not lower byte by byte): the offset of that TLV value, else
     * -1. Later firmware takes the frames of earlier firmware.
     */
    static int findTlv(byte[] data, byte[] pattern) {
        // Walks elements of a 1-byte tag and a 1-byte length, stepping 2 plus the length. It stops
        // when a header no longer fits, and null data gives -1.
        for (int i = 0; data != null && i + 2 <= data.length; i += 2 + (data[i + 1] & 0xFF)) {
            int length = data[i + 1] & 0xFF;
            // The value must fit inside data, so a truncated last element is never read.
            if (length == pattern.length && i + 2 + length <= data.length && data[i + 2] == pattern[0]) {
                int k = 0;
                while (k < length && data[i + 2 + k] == pattern[k]) {
                    k++;
                }
                // k reaching length means the values are equal; otherwise the first differing byte
                // decides. Pattern 01 02 03 matches value 01 02 05 (5 > 3) but not 01 01 09 (1 <
                // 2).
                if (k == length || (data[i + 2 + k] & 0xFF) > (pattern[k] & 0xFF)) {
                    return i + 2;
                }
            }
        }
        return -1;
    }

    /** A restartable timer that runs its action once, when not restarted in time. */
    static final class Watchdog {
        private final long timeoutMs;
        private final Runnable onExpiry;
        private TimerTask timer;

        Watchdog(long timeoutMs, Runnable onExpiry) {
            this.timeoutMs = timeoutMs;
            this.onExpiry = onExpiry;
        }

        /**
         * Synchronized because the worker and the reading thread both reset it.
         */
        synchronized void reset() {
            if (timer != null) {
                // Cancelling the previous task means the action fires only after timeoutMs with no
                // reset.
                timer.cancel();
            }
            // A new TimerTask each time, because a cancelled TimerTask cannot be scheduled again.
            timer = new TimerTask() {
                @Override
                public void run() {
                    try {
                        onExpiry.run();
                    } catch (RuntimeException e) {
                        // A listener that throws must not end the timers.
                    }
                }
            };
            TIMERS.schedule(timer, timeoutMs);
        }
    }

    /**
     * Ends the wait of ReadDeviceInfoTask on responseLock once the device information came, stop()
     * was called or RESPONSE_TIMEOUT_MS passed (which drops the exchange). It notifies every 10 ms
     * until setResult, so a notify that comes before the wait began is not lost.
     */
    static final class ResponseWaiter {
        private TimerTask poller;
        private volatile boolean stopped;
        private long deadline;

        synchronized void start() {
            // Calls finish first, so at most one poller runs.
            finish();
            stopped = false;
            deadline = System.currentTimeMillis() + RESPONSE_TIMEOUT_MS;
            poller = new TimerTask() {
                @Override
                public void run() {
                    poll();
                }
            };
            // The first run comes after 10 ms, then one every 10 ms.
            TIMERS.schedule(poller, 10, 10);
        }

        void stop() {
            stopped = true;
        }

        synchronized void finish() {
            if (poller != null) {
                poller.cancel();
                poller = null;
            }
        }

        private void poll() {
            // While not stopped, with no data and before the deadline, a tick does nothing. After
            // that, every tick notifies until finish cancels the poller.
            if (!stopped && tlvData == null) {
                if (System.currentTimeMillis() < deadline) {
                    return;
                }
                // At the deadline the exchange is dropped so the next command can be sent, and
                // tlvData stays null.
                stopped = true;
                Protocol.release();
            }
            synchronized (responseLock) {
                responseLock.notifyAll();
            }
        }
    }
}
