/*
 * Asks the reader to encrypt a PIN, on the worker. Through BBDeviceController the pin and pan
 * strings reach the bridge in a table. Natively both hex strings are decoded and written after the
 * header with their length tags into one command-64 frame, and a failed send is reported as
 * DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Sends a PAN and a PIN block as command 64.
 */
final class EncryptPinTask implements Runnable {
    private DeviceLink link;
    private final String pin;
    private final String pan;
    /**
     * EmvSwipeController passes pan.length(), the count of hex digits, so a 16-digit PAN sends a
     * tag of 16 while 8 decoded bytes follow; a 4-digit PIN sends 4 before 2 bytes.
     */
    private final int panLengthTag;
    private final int pinLengthTag;

    EncryptPinTask(DeviceLink link, String pin, String pan, int panLengthTag, int pinLengthTag) {
        this.link = link;
        this.pin = pin;
        this.pan = pan;
        this.panLengthTag = panLengthTag;
        this.pinLengthTag = pinLengthTag;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        }
        else if (DeviceLink.useBbDevice) {
            // pin and pan go in as given. Hashtable throws on a null value, so both must be set
            // here.
            Hashtable<String, String> parameters = new Hashtable<String, String>();
            parameters.put("pin", pin);
            parameters.put("pan", pan);
            DeviceLink.bbDevice.encryptPin(parameters);
        }
        else {
            // Decoding comes before the keep-alive reset and before any byte is written, so an
            // odd-length or non-hex string throws here and nothing is sent.
            byte[] pan = HexCodec.decode(this.pan);
            byte[] pinBlock = HexCodec.decode(this.pin);
            DeviceLink.keepAlive.reset();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(Protocol.HEADER);
            // The layout is: header, PAN length tag, PAN bytes, PIN length tag, PIN block. Each
            // tag is one byte, so only its low 8 bits are sent.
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
