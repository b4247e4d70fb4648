/*
 * Drives BBDeviceController.connectBTv4ThroughWisePad against GattStandIn reader sides. A split
 * device-info frame must be reassembled, and a WisePad amount request must be carried out over the
 * same GATT. An app disconnect must close the GATT. On a second link, a drop from the reader side
 * must end the session with exactly one connect and one disconnect callback per link.
 */
package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.bbpos.bbdevice.BBDeviceController.ConnectionMode;
import com.bbpos.bbdevice.BBDeviceController.CurrencyCharacter;
import com.bbpos.bbdevice.BBDeviceController.TransactionType;
import com.bbpos.wisepad.GattStandIn;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A WisePadController under a BBDeviceController carries its BLE session in passthrough; that
 * controller's events reach the BBDeviceController's listener once, and its server-connectivity
 * request is answered.
 */
@RunWith(RobolectricTestRunner.class)
public class WisePadBridgeTest {

    @Test
    @SuppressWarnings("unchecked")
    public void passthroughLinkThroughWisePad() throws Exception {
        EventLog log = new EventLog();
        BBDeviceController c = BBDeviceController.getInstance(RuntimeEnvironment.getApplication(), log.listener());
        BluetoothDevice device = GattStandIn.device();
        c.connectBTv4ThroughWisePad(RuntimeEnvironment.getApplication(), device);
        GattStandIn reader = new GattStandIn(device, true);
        reader.connect();
        // The connect call comes first; the reader side is then built and connects, and the test
        // waits for exactly one onBTv4Connected.
        assertTrue(GattStandIn.until(() -> log.count("onBTv4Connected") == 1));

        // Raw bytes, split anywhere, reach the session.
        byte[] info = new Packet(CommandCode.DEVICE_INFO, (byte) 0, (byte) 0, HexUtil.toBytes("D703312E30")).toFrame();
        c.getDeviceInfo();
        // Gives the request time to go out before the answer arrives.
        Thread.sleep(100);
        // The split after the third byte forces the frame to be put back together from two
        // notifications.
        reader.notify(Arrays.copyOf(info, 3));
        reader.notify(Arrays.copyOfRange(info, 3, info.length));
        assertEquals("1.0", ((Hashtable<String, String>) log.await("onReturnDeviceInfo")[0]).get("firmwareVersion"));

        // The WisePad controller asks for server connectivity; the bridge answers, and the amount goes out.
        reader.clearWritten();
        c.setAmountThroughWisePad("12.34", null, "840", TransactionType.GOODS, new CurrencyCharacter[] { CurrencyCharacter.U, CurrencyCharacter.S, CurrencyCharacter.D });
        assertTrue(GattStandIn.until(() -> HexUtil.toHex(reader.written()).contains("DF3203555344")));
        assertEquals(HexUtil.toHex(CommandCode.SET_AMOUNT), HexUtil.toHex(Arrays.copyOf(reader.written(), 2)));

        // The app ends the session: the link, whose bytes are no longer taken, goes down quietly.
        c.disconnectBTv4();
        // Bytes notified after the disconnect are not taken, and the GATT must still close.
        reader.notify(info);
        assertTrue(GattStandIn.until(() -> shadowOf(reader.gatt).isClosed()));

        // The reader drops a second link: the session ends through btv4Controller.disconnectBTv4().
        c.connectBTv4ThroughWisePad(RuntimeEnvironment.getApplication(), device);
        GattStandIn second = new GattStandIn(device, true);
        second.connect();
        assertTrue(GattStandIn.until(() -> log.count("onBTv4Connected") == 2));
        second.drop();
        assertTrue(GattStandIn.until(() -> log.count("onBTv4Disconnected") == 2));
        assertEquals(ConnectionMode.NONE, DeviceCommands.getConnectionMode());
        // Sleeping and then idling the main looper lets any deferred callback run; counts still at
        // 2 show each connect and disconnect reached the listener once.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, log.count("onBTv4Connected"));
        assertEquals(2, log.count("onBTv4Disconnected"));
    }
}
