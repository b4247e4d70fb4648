package com.bbpos.bbdevice.ota;

import android.content.Context;

import com.bbpos.bbdevice.BBDeviceController;

import java.util.Hashtable;

/**
 * The app's entry to OTA, one per application. {@link #start} asks the reader for its device
 * info, then sends the app's OTA data to the reader; the reader's answer reaches the listener.
 * DeviceCommands hands the reader's OTA data to {@link #internalFunction1} and, after a start, its
 * device info to {@link #internalFunction2}.
 */
public class BBDeviceOTAController {

    public enum OTAResult {
        SUCCESS, DEVICE_COMM_ERROR
    }

    /** Hears the outcome of each OTA request, on the main thread. */
    public interface BBDeviceOTAControllerListener {
        /** SUCCESS carries the reader's answer as hex; DEVICE_COMM_ERROR a description. */
        void onReturnOTAResult(OTAResult result, String message);
    }

    private static BBDeviceOTAController instance;

    private volatile BBDeviceOTAControllerListener listener;
    private final OtaController otaController = new OtaController(this);

    private BBDeviceOTAController() {
    }

    /**
     * Returns the one OTA controller. The app's first call needs a context; a non-null listener
     * becomes the one that hears the results. DeviceCommands calls it with (null, null) to reach
     * the controller the app created, which fails if the app never created one.
     */
    public static synchronized BBDeviceOTAController getInstance(Context context, BBDeviceOTAControllerListener listener) {
        if (instance == null) {
            if (context == null) {
                throw new IllegalStateException("BBDeviceOTAController has not been created");
            }
            instance = new BBDeviceOTAController();
        }
        if (listener != null) {
            instance.listener = listener;
        }
        return instance;
    }

    /**
     * Sends otaData (hex) to the reader behind deviceController once the reader has answered with
     * its device info. In comm mode 1 the reader is polled: the data is resent every 200 ms until
     * the answer comes, and after 50 sends the listener hears DEVICE_COMM_ERROR.
     */
    public void start(BBDeviceController deviceController, int commMode, String otaData) {
        if (deviceController == null) {
            throw new IllegalArgumentException("BBDeviceController cannot be null");
        }
        otaController.start(new OtaController.Config(commMode), new OtaController.Communicator(deviceController), otaData);
    }

    /** The reader's answer as hex, which ends the wait for it; DeviceCommands passes outgoing as false. */
    public void internalFunction1(boolean outgoing, String data) {
        otaController.onAnswer(data);
    }

    /**
     * The reader's device info, asked for by {@link #start}. Its arrival shows the reader is
     * there; its content is not read.
     */
    public void internalFunction2(Hashtable<String, String> deviceInfo) {
        otaController.onDeviceInfo();
    }

    void onResult(OTAResult result, String message) {
        BBDeviceOTAControllerListener l = listener;
        if (l != null) {
            l.onReturnOTAResult(result, message);
        }
    }
}
