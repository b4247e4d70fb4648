/*
 * Drives one OTA exchange with the reader at a time. start clears the previous session and asks
 * for device info, onDeviceInfo then sends the held request, and onAnswer or a later reportResult
 * gives the owner one outcome. Every step that start, onDeviceInfo and onAnswer take is posted to
 * the main-looper handler, so request, config and communicator change on that one thread, in the
 * order the calls arrived. sendNow chooses the path by comm mode: mode 1 hands the data to the
 * ResponsePoller, and any other mode sends it once through the Communicator. The waiting flag
 * links the two ends: sendNow sets it when data goes out, and the first reported result clears it.
 */
package com.bbpos.bbdevice.ota;

import android.os.Handler;
import android.os.Looper;

import com.bbpos.bbdevice.BBDeviceController;

/**
 * Runs the OTA requests of one {@link BBDeviceOTAController}. Everything happens on
 * {@link #handler}'s main thread, so the poller's resends and the reader's answer never overlap.
 */
class OtaController {

    /** Settings of the session; comm mode 1 means the reader must be polled. */
    static final class Config {
        /**
         * Only the value 1 changes behaviour: sendNow then uses the poller, and every other value
         * sends once.
         */
        private final int commMode;

        Config(int commMode) {
            this.commMode = commMode;
        }

        int getCommMode() {
            return commMode;
        }
    }

    /** Reaches the reader through the app's BBDeviceController. */
    static final class Communicator {
        private final BBDeviceController deviceController;

        Communicator(BBDeviceController deviceController) {
            this.deviceController = deviceController;
        }

        /** The answer comes back through BBDeviceOTAController.internalFunction2. */
        void requestDeviceInfo() {
            deviceController.getDeviceInfoForOTA();
        }

        void send(String data) {
            deviceController.sendOTAData(data);
        }
    }

    /**
     * removeCallbacks(poller) in start, sendNow and reportResult cancels only runs of the poller
     * that are queued on this handler.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    private final ResponsePoller poller = new ResponsePoller(this);
    private final BBDeviceOTAController owner;
    /**
     * Null until the first start runs. sendNow reads config, but it is reached only after start
     * has stored it, because request is null before that.
     */
    private Config config;
    private Communicator communicator;
    /** Data that goes out once the device info arrives; null when none. */
    private String request;
    /** True while sent data waits for the reader's answer. */
    private boolean waiting;

    OtaController(BBDeviceOTAController owner) {
        this.owner = owner;
    }

    Config getConfig() {
        return config;
    }

    Communicator getCommunicator() {
        return communicator;
    }

    /** A new session replaces the previous one, whose poll stops unanswered and unreported. */
    void start(final Config config, final Communicator communicator, final String request) {
        handler.post(new Runnable() {
            public void run() {
                // Cancelling the poller and clearing waiting first keeps the old session from
                // resending or reporting once the new one begins.
                handler.removeCallbacks(poller);
                waiting = false;
                OtaController.this.config = config;
                OtaController.this.communicator = communicator;
                OtaController.this.request = request;
                communicator.requestDeviceInfo();
            }
        });
    }

    /** The reader answered with its device info, so it is there: the data waiting for it goes out. */
    void onDeviceInfo() {
        handler.post(new Runnable() {
            public void run() {
                // The request is cleared after sending, so a second device-info answer in the same
                // session sends nothing.
                if (request != null) {
                    sendNow(request);
                    request = null;
                }
            }
        });
    }

    void onAnswer(final String data) {
        handler.post(new Runnable() {
            public void run() {
                // Goes through reportResult, so an answer that arrives with nothing waiting, or
                // after another outcome, is dropped.
                reportResult(BBDeviceOTAController.OTAResult.SUCCESS, data);
            }
        });
    }

    private void sendNow(String data) {
        // waiting is set before anything goes out, so even an immediate answer finds it set.
        waiting = true;
        if (config.getCommMode() == 1) {
            // The poller sends at once and then every 200 ms.
            handler.removeCallbacks(poller);
            // The data is stored before the first run, which sends it.
            poller.setPendingData(data);
            poller.run();
        } else {
            communicator.send(data);
        }
    }

    /** Ends the wait; only the first outcome of a request reaches the listener. */
    void reportResult(BBDeviceOTAController.OTAResult result, String message) {
        if (!waiting) {
            return;
        }
        waiting = false;
        // Stops further resends once an outcome is known.
        handler.removeCallbacks(poller);
        owner.onResult(result, message);
    }
}
