/*
 * Sets up and tears down the Bluetooth link to the reader in one of two ways. connectBTv2 records
 * the device and state and leaves the RFCOMM connect to a worker thread. connectBTv4 opens a GATT
 * connection whose callback object gets this instance. State, socket, gatt and characteristic live
 * in package fields that those helpers fill and the disconnect methods reset. A bond-state
 * receiver wakes any thread waiting on bondLock.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.UUID;

/**
 * Bluetooth transport setup: RFCOMM (BTv2) through BTv2Connector on a worker thread, and
 * GATT (BTv4) through the BTv4GattCallback. Both hand the result to the controller.
 */
final class BluetoothConnection {

    /**
     * Within this class only IDLE and CONNECTING_BTV2 are assigned, and both disconnects return to
     * IDLE.
     */
    enum ConnectionState { IDLE, CONNECTING_BTV2, CONNECTED_BTV2, CONNECTED_BTV4 }

    /** Notified when a bond attempt ends, releasing the RFCOMM connect waiting for it. */
    static final Object bondLock = new Object();
    /** Notified by onCharacteristicWrite; the BTv4 sender waits on it after each chunk. */
    static final Object writeLock = new Object();

    /** Serial Port Profile. */
    static final UUID rfcommUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** The reader's data service. */
    static final UUID serviceUuid = UUID.fromString("0616d92f-f1ae-4661-8e0b-117475732ecf");
    /** Characteristic the reader writes its frames to; the phone subscribes to its notifications. */
    static final UUID writeUuid = UUID.fromString("1e4c1840-0bfc-497b-8046-617282c1473c");
    /** Characteristic the reader is notified through; the phone writes its frames to it. */
    static final UUID notifyUuid = UUID.fromString("8ac5af8c-455f-402a-8722-4eef34605804");
    /** Client Characteristic Configuration descriptor, written to enable notifications. */
    static final UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    BluetoothDevice device;
    /**
     * Kept apart from device, the last requested target: disconnectBTv2 clears this field but
     * leaves device set.
     */
    BluetoothDevice connectedDevice;
    BluetoothSocket connectedSocket;
    /**
     * Volatile because the connect worker runs on its own thread and must see a disconnect's
     * change to IDLE.
     */
    volatile ConnectionState connectionState = ConnectionState.IDLE;
    /** The controller; named after the commands it ends up driving. */
    BBDeviceController deviceCommands;
    MyPipedOutputStream outputPipe;
    MyPipedInputStream inputPipe;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic dataCharacteristic;

    BluetoothConnection(Context context, BBDeviceController controller) {
        this.context = context;
        deviceCommands = controller;
        // On the application context, which outlives the one given (an Activity, say).
        Context app = context.getApplicationContext();
        (app != null ? app : context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only a finished attempt (bonded, or back to none) ends the wait.
                if (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE) != BluetoothDevice.BOND_BONDING) {
                    // notifyAll needs bondLock's monitor held, and it wakes every waiter, not just
                    // one.
                    synchronized (bondLock) {
                        bondLock.notifyAll();
                    }
                }
            }
        }, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    void connectBTv2(BluetoothDevice d) {
        device = d;
        // Set before the worker starts, so the state is already in place when the worker runs.
        connectionState = ConnectionState.CONNECTING_BTV2;
        new Thread(new BTv2Connector(this)).start();
    }

    /** A gatt left from an earlier connect is closed first, so it does not leak. */
    void connectBTv4(BluetoothDevice d) {
        if (gatt != null) {
            gatt.close();
        }
        device = d;
        // With autoConnect false the stack makes one direct attempt instead of waiting for the
        // device to appear. The returned gatt is kept for the later disconnect and close.
        gatt = d.connectGatt(context, false, new BTv4GattCallback(this));
    }

    /** Also makes a connect still in progress drop its socket (see BTv2Connector). */
    void disconnectBTv2() {
        // The state changes before the socket closes, so a connect worker already sees IDLE when
        // its socket fails.
        connectionState = ConnectionState.IDLE;
        if (connectedSocket != null) {
            try {
                connectedSocket.close();
            } catch (Exception e) {
            }
            connectedSocket = null;
        }
        connectedDevice = null;
    }

    /**
     * Leaves {@code gatt} set: when the disconnect callback comes inside BTv4GattCallback's own
     * gatt.disconnect() (a failed setup), this runs nested and BTv4GattCallback then closes the
     * gatt through the field. A second disconnect or close of a closed gatt does nothing.
     */
    void disconnectBTv4() {
        connectionState = ConnectionState.IDLE;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }
}
