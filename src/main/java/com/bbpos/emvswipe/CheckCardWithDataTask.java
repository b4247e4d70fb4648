/*
 * Starts a card check that carries a sequence number, an order ID and a random number. On the
 * bbDevice path the fields that are set go to checkCard as named parameters; otherwise they are
 * packed into one command-122 frame. A run with no reader does nothing beyond the notice from
 * isReady, and an exchange that is already open gives DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class CheckCardWithDataTask implements Runnable {
    private DeviceLink link;
    private final com.bbpos.bbdevice.EmvSwipeBridge.CheckCardMode checkCardMode;
    private final String checkCardTimeout;
    private final String orderId;
    private final String randomNumber;
    /**
     * Only its low 16 bits go out: 70000 (0x11170) is sent as 0x11 0x70.
     */
    private final int sequence;

    CheckCardWithDataTask(DeviceLink link, com.bbpos.bbdevice.EmvSwipeBridge.CheckCardMode checkCardMode, String checkCardTimeout, String orderId, String randomNumber, int sequence) {
        this.link = link;
        this.checkCardMode = checkCardMode;
        this.checkCardTimeout = checkCardTimeout;
        this.orderId = orderId;
        this.randomNumber = randomNumber;
        this.sequence = sequence;
    }

    @Override
    public final void run() {
        if (!link.isReady()) {
            return;
        }
        else if (DeviceLink.useBbDevice) {
            // Hashtable rejects null values, so each optional field is added only when it is set.
            Hashtable<String, Object> parameters = new Hashtable<String, Object>();
            if (checkCardMode != null) {
                parameters.put("checkCardMode", checkCardMode);
            }
            if (checkCardTimeout != null) {
                parameters.put("checkCardTimeout", checkCardTimeout);
            }
            if (orderId != null) {
                parameters.put("orderID", orderId);
            }
            if (randomNumber != null) {
                parameters.put("randomNumber", randomNumber);
            }
            DeviceLink.bbDevice.checkCard(parameters);
        }
        else {
            // checkCardMode and checkCardTimeout are used only on the bbDevice path. The native
            // frame ignores them.
            DeviceLink.keepAlive.reset();
            // With sequence 1, no order ID and randomNumber "AB", the payload is HEADER, 0x00
            // 0x01, 0x00, then 0x01 0xAB.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(Protocol.HEADER);
            // The sequence is sent as two big-endian bytes; 258 gives 0x01 0x02.
            output.write((byte)(sequence >> 8));
            output.write((byte)sequence);
            // Each optional field is a one-byte length followed by its bytes. A null field is a
            // single 0 length byte.
            if (orderId != null) {
                byte[] orderId = HexCodec.decode(this.orderId);
                // write(int) keeps only the low 8 bits, so the decoded length must stay under 256.
                output.write(orderId.length);
                // Example: orderId "0A1B" decodes to two bytes and is written as 0x02 0x0A 0x1B.
                output.write(orderId, 0, orderId.length);
            }
            else {
                output.write(0);
            }
            if (randomNumber != null) {
                byte[] randomNumber = HexCodec.decode(this.randomNumber);
                output.write(randomNumber.length);
                output.write(randomNumber, 0, randomNumber.length);
            }
            else {
                output.write(0);
            }
            // The first reader frame with code 122 that arrives while this exchange is open counts
            // as its acknowledgement. The card result comes in a later 122 frame, which
            // DeviceLink.onRequest handles.
            boolean success = link.sendCommand(new DeviceCommand((byte) 122, output.toByteArray()));
            if (!success) {
                link.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
            }
        }
    }
}
