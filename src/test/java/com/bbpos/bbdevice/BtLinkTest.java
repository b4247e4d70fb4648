/*
 * Exercises the Bluetooth links of BBDeviceController under Robolectric's Bluetooth shadows, with
 * ReaderStandIn on the far side. The BTv2 tests wire the shadow RFCOMM socket's streams to the
 * reader. The BTv4 tests build a GattStandIn whose writes are relayed to the reader and whose
 * notifications are fed from the reader's output. Assertions read the EventLog callbacks, the
 * static DeviceCommands.getConnectionMode and the controller's private connectionState, read by
 * reflection. tearDown closes whichever link is open, so the static mode does not carry into the
 * next test.
 */
package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothSocket;

import com.bbpos.bbdevice.BBDeviceController.ConnectionMode;
import com.bbpos.wisepad.GattStandIn;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** BTv2 (RFCOMM socket) and BTv4 (GATT) links from the public calls, under the Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BtLinkTest {
    /**
     * The device-info payload the reader returns in deviceInfo(); the assertion there expects its
     * firmwareVersion to come out as 9.01.
     */
    private static final String INFO = "D704392E3031";
    /**
     * All listeners made by log.listener() record into this one log, so forwarding listeners can
     * still be awaited through it.
     */
    private final EventLog log = new EventLog();
    private BBDeviceController controller;
    private ReaderStandIn reader;
    private BluetoothDevice device;

    @Before
    public void setUp() {
        // Grants BLUETOOTH_CONNECT to the application under Robolectric so the Bluetooth calls
        // below are permitted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        reader = ReaderStandIn.attach();
        controller = BBDeviceController.getInstance(RuntimeEnvironment.getApplication(), log.listener());
    }

    @After
    public void tearDown() {
        // Only the disconnect for the mode in use is called, because the other one is refused with
        // INVALID_FUNCTION_IN_CURRENT_MODE (see
        // btv2DeviceInfoAfterARefusedDisconnectOfAnotherLink).
        if (DeviceCommands.getConnectionMode() == ConnectionMode.BTV2) controller.disconnectBTv2();
        if (DeviceCommands.getConnectionMode() == ConnectionMode.BTV4) controller.disconnectBTv4();
        ReaderStandIn.detach();
    }

    /**
     * Reads the private bluetoothConnection field by reflection to reach its connectionState,
     * which no public call reports.
     */
    private BluetoothConnection.ConnectionState state() throws Exception {
        Field f = BBDeviceController.class.getDeclaredField("bluetoothConnection");
        f.setAccessible(true);
        return ((BluetoothConnection) f.get(controller)).connectionState;
    }

    /** Copies everything from in to out on its own thread, handing each read over through the sink. */
    private static void pump(InputStream in, Sink sink) {
        Thread t = new Thread(() -> {
            // With 20 bytes per chunk, each read becomes one sink call, so on the GATT path no
            // notification carries more than 20 bytes.
            byte[] buf = new byte[20];
            try {
                // Loops until read returns -1 at end of stream; Arrays.copyOf trims the buffer to
                // the n bytes actually read.
                for (int n; (n = in.read(buf)) >= 0; ) sink.accept(Arrays.copyOf(buf, n));
            } catch (IOException e) {
                // Link closed.
            }
        });
        // Daemon, so a pump blocked on a pipe that is never closed does not keep the test JVM
        // alive.
        t.setDaemon(true);
        t.start();
    }

    private interface Sink {
        void accept(byte[] b) throws IOException;
    }

    @SuppressWarnings("unchecked")
    private void deviceInfo() throws InterruptedException {
        // The answer is registered before the request, so it is in place when getDeviceInfo's
        // CARD_TRANSACTION frame reaches the reader.
        reader.answer(CommandCode.CARD_TRANSACTION, CommandCode.DEVICE_INFO, INFO);
        controller.getDeviceInfo();
        assertEquals("9.01", ((Hashtable<String, String>) log.await("onReturnDeviceInfo")[0]).get("firmwareVersion"));
    }

    // ---- BTv2

    /** The socket the shadow device hands out (one per test), wired to the reader stand-in. */
    private BluetoothSocket readerSocket() throws IOException {
        // This socket uses the same rfcommUuid as the library and is made before the library
        // connects, so the library is handed this socket and its shadow streams.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothConnection.rfcommUuid);
        ShadowBluetoothSocket s = shadowOf(socket);
        // The library's writes on the socket go to the reader's input; the cast is there because
        // the shadow takes only a PipedOutputStream.
        s.setOutputStream((PipedOutputStream) reader.libraryOutput());
        PipedOutputStream feeder = s.getInputStreamFeeder();
        // Reader output is copied into the socket's input feeder on the pump thread; flushing each
        // chunk wakes a library read that is blocked on the pipe.
        pump(reader.libraryInput(), b -> {
            feeder.write(b);
            feeder.flush();
        });
        return socket;
    }

    private BluetoothSocket connectBTv2() throws Exception {
        BluetoothSocket socket = readerSocket();
        controller.connectBTv2(device);
        log.await("onBTv2Connected");
        return socket;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void scanListsFoundReadersUntilTheTimeout() throws Exception {
        // A 5-second scan; the timeout fires only when the main looper clock is moved forward 5 s
        // below.
        controller.startBTScan(5);
        RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling the main looper delivers the ACTION_FOUND broadcast to the scan's receiver.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The found device is reported twice, through the BTv2 callback and the generic one, each
        // time as a one-element list.
        assertEquals(Arrays.asList(device), log.await("onBTv2DeviceListRefresh")[0]);
        assertEquals(Arrays.asList(device), log.await("onBTReturnScanResults")[0]);
        // Moves the paused main looper clock forward by the scan timeout, so both timeout
        // callbacks run without real waiting.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        log.await("onBTv2ScanTimeout");
        log.await("onBTScanTimeout");
        controller.stopBTScan();
        // Once the scan has timed out, stopBTScan must not report onBTScanStopped.
        assertEquals(0, log.count("onBTScanStopped"));
    }

    @Test
    public void btv2ConnectsOnItsOwnThread() throws Exception {
        Thread caller = Thread.currentThread();
        BluetoothSocket socket = readerSocket();
        final Thread[] connector = new Thread[1];
        // Swaps in a listener that records which thread onBTv2Connected runs on and forwards both
        // callbacks to the log, so log.await still sees them.
        controller = BBDeviceController.getInstance(RuntimeEnvironment.getApplication(), new BBDeviceController.BBDeviceControllerListener() {
            @Override
            public void onBTv2Connected() {
                connector[0] = Thread.currentThread();
                log.listener().onBTv2Connected();
            }

            @Override
            public void onBTConnected(BluetoothDevice d) {
                log.listener().onBTConnected(d);
            }
        });
        controller.connectBTv2(device);
        log.await("onBTv2Connected");
        // The connect callback must come from a thread other than the test thread that called
        // connectBTv2.
        assertTrue(connector[0] != caller);
        assertEquals(device, log.await("onBTConnected")[0]);
        assertTrue(socket.isConnected());
        assertEquals(ConnectionMode.BTV2, DeviceCommands.getConnectionMode());
        assertEquals(BluetoothConnection.ConnectionState.CONNECTED_BTV2, state());
    }

    @Test
    public void btv2FailedConnect() throws Exception {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothConnection.rfcommUuid);
        // The socket the library will get fails its connect with an IOException, which drives the
        // FAIL_TO_START_BTV2 path.
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        controller.connectBTv2(device);
        assertEquals(BBDeviceController.Error.FAIL_TO_START_BTV2, log.await("onError")[0]);
        assertEquals(BluetoothConnection.ConnectionState.IDLE, state());
        assertEquals(0, log.count("onBTv2Connected"));
        assertEquals(ConnectionMode.NONE, DeviceCommands.getConnectionMode());
    }

    @Test
    public void btv2Disconnect() throws Exception {
        BluetoothSocket socket = connectBTv2();
        controller.disconnectBTv2();
        log.await("onBTv2Disconnected");
        log.await("onBTDisconnected");
        assertFalse(socket.isConnected());
        assertEquals(ConnectionMode.NONE, DeviceCommands.getConnectionMode());
        assertEquals(BluetoothConnection.ConnectionState.IDLE, state());
    }

    @Test
    public void btv2DeviceInfoAfterARefusedDisconnectOfAnotherLink() throws Exception {
        connectBTv2();
        // Asking to disconnect BTv4 while the link is BTv2 is refused with
        // INVALID_FUNCTION_IN_CURRENT_MODE.
        controller.disconnectBTv4();
        assertEquals(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_MODE, log.await("onError")[0]);
        // The BTv2 link must still carry a full device-info exchange afterwards, with no
        // disconnect callback of either kind.
        deviceInfo();
        assertEquals(0, log.count("onBTv4Disconnected") + log.count("onBTDisconnected"));
    }

    // ---- BTv4

    /** The reader's side of the GATT, with or without the notify characteristic, wired to the reader stand-in; connects. */
    private GattStandIn gatt(boolean withCharacteristic) {
        // A null notify UUID leaves the notify characteristic out of the service, which
        // btv4MissingCharacteristic relies on.
        GattStandIn g = new GattStandIn(device, BluetoothConnection.serviceUuid, BluetoothConnection.writeUuid,
                BluetoothConnection.descriptorUuid, withCharacteristic ? BluetoothConnection.notifyUuid : null);
        g.relay = reader.libraryOutput();
        // Reader output reaches the library as notifications of at most 20 bytes, the chunk size
        // pump reads.
        pump(reader.libraryInput(), g::notify);
        shadowOf(g.gatt).notifyConnection(device.getAddress());
        return g;
    }

    private GattStandIn connectBTv4() throws InterruptedException {
        // The connect call comes first; the GATT side is built afterwards and reports the
        // connection.
        controller.connectBTv4(device);
        GattStandIn g = gatt(true);
        log.await("onBTv4Connected");
        return g;
    }

    @Test
    public void btv4ConnectsOnceTheDescriptorIsWritten() throws Exception {
        GattStandIn g = connectBTv4();
        assertEquals(device, log.await("onBTConnected")[0]);
        // The last write on the GATT is ENABLE_NOTIFICATION_VALUE, so notifications were switched
        // on through the descriptor by the time onBTv4Connected arrived.
        assertTrue(Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(g.gatt).getLatestWrittenBytes()));
        assertEquals(ConnectionMode.BTV4, DeviceCommands.getConnectionMode());
        assertEquals(BluetoothConnection.ConnectionState.CONNECTED_BTV4, state());
    }

    @Test
    public void btv4DeviceInfoPacedByWriteLock() throws Exception {
        GattStandIn g = connectBTv4();
        long start = System.currentTimeMillis();
        deviceInfo();
        assertTrue("too slow: " + (System.currentTimeMillis() - start), System.currentTimeMillis() - start < 3000);
        // GattStandIn's counters: the longest write must be exactly 20 bytes and its overlaps
        // count must stay 0.
        assertEquals(20, g.longest);
        assertEquals(0, g.overlaps);
    }

    @Test
    public void btv4MissingCharacteristic() throws Exception {
        controller.connectBTv4(device);
        GattStandIn g = gatt(false);
        // Without the notify characteristic the connect ends in FAIL_TO_START_BTV4, the GATT is
        // closed and the mode stays NONE.
        assertEquals(BBDeviceController.Error.FAIL_TO_START_BTV4, log.await("onError")[0]);
        assertTrue(shadowOf(g.gatt).isClosed());
        assertEquals(0, log.count("onBTv4Connected"));
        assertEquals(ConnectionMode.NONE, DeviceCommands.getConnectionMode());
    }

    @Test
    public void btv4RemoteDisconnectEndsTheSession() throws Exception {
        GattStandIn g = connectBTv4();
        // The reader side drops the link; the library has to close the GATT and return to IDLE by
        // itself.
        shadowOf(g.gatt).notifyDisconnection(device.getAddress());
        log.await("onBTv4Disconnected");
        assertTrue(shadowOf(g.gatt).isClosed());
        assertEquals(ConnectionMode.NONE, DeviceCommands.getConnectionMode());
        assertEquals(BluetoothConnection.ConnectionState.IDLE, state());
        // find with a 200 ms limit returns null only if no onError arrives in that time, so the
        // disconnect must be quiet.
        assertNull(log.find("onError", 200));
    }
}
