/*
 * Runs one device-info round trip. A scripted reader is given its answer, the controller opens
 * serial and asks for device info, and the listener prints each entry in key order and releases a
 * latch. The test thread waits on that latch for up to five seconds. It then stops serial and
 * detaches the reader, whether or not an answer came.
 */
package com.bbpos.example;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CommandCode;
import com.bbpos.bbdevice.ReaderStandIn;

import java.util.Hashtable;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README example: an app gets the controller, opens the serial link (here to the card
 * reader stand-in), asks for the device information and prints what its listener hears.
 * Robolectric is the Android host, so it runs as a JUnit class:
 * {@code mvn -q test -Dtest=DeviceInfoExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoExample {

    @Test
    public void run() throws InterruptedException {
        // What the reader answers to the device-info request: firmware (D7), hardware (DF12)
        // and battery level (DF8239) as text, the EMV KSN (DF06) and the charging flag (DA).
        ReaderStandIn reader = ReaderStandIn.attach();
        // Each length byte after a tag is the byte count of the text that follows. "1.2.3" is 5
        // bytes, so D7 gets 05; "H1" gives 02 and "3.91" gives 04. Changing a value means changing
        // its length as well.
        reader.answer(CommandCode.CARD_TRANSACTION, CommandCode.DEVICE_INFO,
                "D705" + hex("1.2.3") + "DF1202" + hex("H1") + "DF823904" + hex("3.91")
                        + "DF060AFFFF9876543210E00001" + "DA0101");

        // The listener counts this down when device info arrives, which lets run() stop waiting
        // before the timeout.
        final CountDownLatch answered = new CountDownLatch(1);
        BBDeviceController controller = BBDeviceController.getInstance(RuntimeEnvironment.getApplication(),
                new BBDeviceController.BBDeviceControllerListener() {
                    @Override
                    public void onSerialConnected() {
                        System.out.println("serial connected");
                    }

                    @Override
                    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
                        // Copying into a TreeMap sorts the entries by key, so the printed order
                        // does not depend on the Hashtable's internal order.
                        for (java.util.Map.Entry<String, String> entry : new TreeMap<String, String>(deviceInfo).entrySet()) {
                            System.out.println("  " + entry.getKey() + " = " + entry.getValue());
                        }
                        answered.countDown();
                    }

                    @Override
                    public void onSerialDisconnected() {
                        System.out.println("serial disconnected");
                    }
                });
        controller.startSerial();
        controller.getDeviceInfo();
        // await returns false after five seconds with no answer. In that case the method only
        // prints a note and goes on to clean up, without failing the test.
        if (!answered.await(5, TimeUnit.SECONDS)) {
            System.out.println("no device info");
        }
        // The order matters here: serial is stopped first, then the reader is detached, on both
        // the answered and unanswered paths.
        controller.stopSerial();
        ReaderStandIn.detach();
    }

    /**
     * Gives two upper-case hex digits per byte of the text in the platform default charset. For
     * example, "H1" becomes "4831".
     */
    private static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes()) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
