/*
 * Plays the reader's side of a BLE link on top of Robolectric's shadow GATT. The constructor takes
 * the GATT the link opened most recently, installs itself as that GATT's callback and publishes a
 * service for discovery; connect, drop and notify then call the link's own callback directly.
 * Discovery and descriptor callbacks pass straight through, while each characteristic write is
 * recorded, counted toward overlaps and longest, copied to relay, and confirmed to the link 5 ms
 * later from a new thread. It must be built after the link has opened its GATT, and connect called
 * after that.
 */
package com.bbpos.wisepad;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

/**
 * Test support: the reader's side of a BLE link. It stands between the shadow GATT and the link's
 * callback: it serves the reader's service, delivers write completions a moment later on another
 * thread (as Android does), records what is written, and sends notifications and disconnects.
 */
public final class GattStandIn extends BluetoothGattCallback {
    public final BluetoothGatt gatt;
    /** The link's own callback. */
    public final BluetoothGattCallback link;
    private final BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Guarded by this: the write callback appends to it while written and clearWritten read or
     * reset it from the test thread.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /** If set, also gets everything written. */
    public OutputStream relay;
    /** Writes issued before the previous one completed, and the longest write. */
    public volatile int overlaps, longest;
    /**
     * True from a write until its delayed completion; a write that arrives while it is still true
     * counts as an overlap.
     */
    private volatile boolean pending;

    public static BluetoothDevice device() {
        // Grants the connect and scan permissions before handing out the device at a fixed
        // address.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    }

    /** A WisePad reader; without its service it serves another one. */
    public GattStandIn(BluetoothDevice device, boolean readerService) {
        // Without the reader service a random UUID is served, so discovery finds no WisePad
        // service.
        this(device, readerService ? BtV4Connection.SERVICE_UUID : UUID.randomUUID(), BtV4Connection.NOTIFY_CHARACTERISTIC_UUID,
                BtV4Connection.CLIENT_CONFIG_DESCRIPTOR_UUID, BtV4Connection.TX_CHARACTERISTIC_UUID);
    }

    /**
     * Takes over the GATT the link opened last, serving a service with a notify characteristic (with
     * its config descriptor) and, unless tx is null, a write one; with none, the notify one takes writes too.
     */
    public GattStandIn(BluetoothDevice device, UUID service, UUID notify, UUID descriptor, UUID tx) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The last GATT in the shadow's list is the one the link opened most recently.
        gatt = gatts.get(gatts.size() - 1);
        link = shadowOf(gatt).getGattCallback();
        // From here the shadow reports to this object, which forwards to the link.
        shadowOf(gatt).setGattCallback(this);
        BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(notify, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | (tx == null ? BluetoothGattCharacteristic.PROPERTY_WRITE : 0), 0);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(descriptor, 0));
        s.addCharacteristic(notifyCharacteristic);
        if (tx != null) s.addCharacteristic(new BluetoothGattCharacteristic(tx, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadowOf(gatt).addDiscoverableService(s);
    }

    /** The reader accepts the connection; service discovery and setup follow. */
    public void connect() {
        // Status 0 and new state 2 are GATT success and connected; drop passes 0, disconnected.
        link.onConnectionStateChange(gatt, 0, 2);
    }

    public void drop() {
        link.onConnectionStateChange(gatt, 0, 0);
    }

    public void notify(byte[] value) {
        // The value is set on the characteristic first, since the callback receives the
        // characteristic rather than the bytes.
        notifyCharacteristic.setValue(value);
        link.onCharacteristicChanged(gatt, notifyCharacteristic);
    }

    /** Everything written so far. */
    public synchronized byte[] written() {
        return written.toByteArray();
    }

    public synchronized void clearWritten() {
        written.reset();
    }

    /** Runs the main looper (queued events) until the check holds or 5 s pass. */
    public static boolean until(java.util.function.BooleanSupplier check) throws InterruptedException {
        // Sleeps 20 ms and drains the main looper each round so events posted there run; gives
        // false after 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (!check.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        link.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        link.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        link.onDescriptorWrite(g, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue();
        // Checked before pending is set, so the first write of a run never counts.
        if (pending) overlaps++;
        pending = true;
        longest = Math.max(longest, value.length);
        synchronized (this) {
            written.write(value, 0, value.length);
        }
        try {
            if (relay != null) relay.write(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The completion comes from a new thread after 5 ms, so the link sees it asynchronously;
        // an interrupt drops that completion entirely.
        new Thread(() -> {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
            pending = false;
            link.onCharacteristicWrite(g, characteristic, status);
        }).start();
    }
}
