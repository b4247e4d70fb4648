/*
 * Runs EmvSwipeController.encryptPin(Hashtable) on the worker. Through BBDeviceController only the
 * caller's table is used. Natively, pan and pin, which the controller took from that table, are
 * decoded and framed as command 64 after their digit-count tags, and a failed send is reported as
 * DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Works like EncryptPinTask, but the bbDevice path takes a caller-built parameter table. pan, pin
 * and both tags are used only on the native path.
 */
final class EncryptPinWithDataTask implements Runnable {
    private DeviceLink link;
    /**
     * Handed to the bridge as given, so any keys besides pin and pan reach it too.
     */
    private final Hashtable parameters;
    private final String pan;
    private final String pin;
    /**
     * 0 when the table had no pan. Otherwise it is the hex digit count, so 12 digits give 12 ahead
     * of 6 bytes.
     */
    private final int panLengthTag;
    private final int pinLengthTag;

    EncryptPinWithDataTask(DeviceLink link, Hashtable parameters, String pan, String pin, int panLengthTag, int pinLengthTag) {
        this.link = link;
        this.parameters = parameters;
        this.pan = pan;
        this.pin = pin;
        this.panLengthTag = panLengthTag;
        this.pinLengthTag = pinLengthTag;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        }
        else if (DeviceLink.useBbDevice) {
            DeviceLink.bbDevice.encryptPin(parameters);
        }
        else {
            byte[] pan = HexCodec.decode(this.pan);
            // Both strings are decoded before the keep-alive reset, so bad hex throws before
            // anything is written or sent.
            byte[] pinBlock = HexCodec.decode(this.pin);
            DeviceLink.keepAlive.reset();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(Protocol.HEADER);
            // Uses the same layout as EncryptPinTask: header, PAN tag, PAN, PIN tag, PIN block. The
            // tags keep only their low 8 bits.
            output.write(panLengthTag);
            output.write(pan, 0, pan.length);
            output.write(pinLengthTag);
            output.write(pinBlock, 0, pinBlock.length);
            boolean success = link.sendCommand(new DeviceCommand((byte) 64, output.toByteArray()));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
