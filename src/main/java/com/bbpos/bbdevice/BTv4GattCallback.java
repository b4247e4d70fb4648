/*
 * Handles Android GATT callbacks for the BLE (BTv4) link of a shared BluetoothConnection. Setup is
 * a chain in which each callback triggers the next: the connection state change starts service
 * discovery, then discovery writes the notification descriptor, then the descriptor write callback
 * builds the pipes and calls onBTv4Connected. Every setup failure reports FAIL_TO_START_BTV4 and
 * disconnects, closes and nulls connection.gatt. Once connected, incoming notifications are
 * written into outputPipe for readers of inputPipe. Write completions release the shared writeLock
 * so a sender can issue its next write.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.IOException;

final class BTv4GattCallback extends BluetoothGattCallback {
    
    /**
     * Shared connection state. These callbacks set connectionState, the pipes, dataCharacteristic
     * and gatt on it.
     */
    private BluetoothConnection connection;
    
    BTv4GattCallback(BluetoothConnection bluetoothConnection) {
        connection = bluetoothConnection;
    }
    
    /**
     * Each notification payload is appended to outputPipe, which feeds the inputPipe handed to
     * onBTv4Connected. Write failures are dropped silently.
     */
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        try {
            connection.outputPipe.write(data, 0, data.length);
        }
        catch (IOException e) {
        }
    }
    
    /**
     * Wakes one thread waiting on writeLock, the same lock passed to onBTv4Connected.
     */
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        synchronized (BluetoothConnection.writeLock) {
            // The status is not checked, so a failed write releases the waiter just as a
            // successful one does.
            BluetoothConnection.writeLock.notify();
        }
    }
    
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // The state becomes CONNECTED_BTV4 before services are discovered.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            connection.connectionState = BluetoothConnection.ConnectionState.CONNECTED_BTV4;
            // The result of discoverServices is not checked; setup goes on only when
            // onServicesDiscovered is called back.
            gatt.discoverServices();
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED && connection.connectionState != BluetoothConnection.ConnectionState.IDLE) {
            connection.deviceCommands.disconnectBTv4();
        }
    }
    
    /**
     * This is the last setup step. The pipes are created fresh for each connection, and the write
     * status is not checked. On pipe failure the gatt is torn down and nulled.
     */
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        try {
            // New pipes replace whatever the fields held from an earlier connection.
            connection.outputPipe = new MyPipedOutputStream();
            connection.inputPipe = new MyPipedInputStream(connection.outputPipe);
        }
        catch (Exception e2) {
            // Pipe failure uses the same error and teardown as the discovery failures, so the
            // caller sees one error code for every BTv4 setup failure.
            connection.deviceCommands.onError(BBDeviceController.Error.FAIL_TO_START_BTV4, "");
            if (connection.gatt != null) {
                connection.gatt.disconnect();
                connection.gatt.close();
                connection.gatt = null;
            }
            return;
        }

        // The notify characteristic is looked up again by serviceUuid and notifyUuid rather than
        // read from connection.dataCharacteristic. Passing writeLock lets the sender wait on the
        // same lock that onCharacteristicWrite notifies.
        BluetoothGattCharacteristic notifyCharacteristic = gatt.getService(BluetoothConnection.serviceUuid).getCharacteristic(BluetoothConnection.notifyUuid);
        connection.deviceCommands.onBTv4Connected(gatt, notifyCharacteristic, connection.inputPipe, true, BluetoothConnection.writeLock);
    }
    
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Checks run in order: service, write characteristic, notify characteristic, then
        // descriptor. Any missing piece reports FAIL_TO_START_BTV4 and disconnects, closes and
        // nulls the gatt.
        BluetoothGattService service = gatt.getService(BluetoothConnection.serviceUuid);
        if (service == null) {
            connection.deviceCommands.onError(BBDeviceController.Error.FAIL_TO_START_BTV4, "");
            if (connection.gatt != null) {
                connection.gatt.disconnect();
                connection.gatt.close();
                connection.gatt = null;
            }
        }
        else {
            // The write characteristic is kept only in a local. It is used below to enable
            // notifications and to find the descriptor.
            BluetoothGattCharacteristic writeCharacteristic = service.getCharacteristic(BluetoothConnection.writeUuid);
            if (writeCharacteristic == null) {
                connection.deviceCommands.onError(BBDeviceController.Error.FAIL_TO_START_BTV4, "");
                if (connection.gatt != null) {
                    connection.gatt.disconnect();
                    connection.gatt.close();
                    connection.gatt = null;
                }
            }
            else {
                // The notify characteristic is stored on the shared connection; here only its
                // presence is checked.
                connection.dataCharacteristic = service.getCharacteristic(BluetoothConnection.notifyUuid);
                if (connection.dataCharacteristic == null) {
                    connection.deviceCommands.onError(BBDeviceController.Error.FAIL_TO_START_BTV4, "");
                    if (connection.gatt != null) {
                        connection.gatt.disconnect();
                        connection.gatt.close();
                        connection.gatt = null;
                    }
                }
                else {
                    // The descriptor is taken from the write characteristic, not from the notify
                    // characteristic stored above.
                    BluetoothGattDescriptor descriptor = writeCharacteristic.getDescriptor(BluetoothConnection.descriptorUuid);
                    if (descriptor == null) {
                        connection.deviceCommands.onError(BBDeviceController.Error.FAIL_TO_START_BTV4, "");
                        if (connection.gatt != null) {
                            connection.gatt.disconnect();
                            connection.gatt.close();
                            connection.gatt = null;
                        }
                    }
                    else {
                        // Setup continues in onDescriptorWrite only if writeDescriptor is accepted
                        // here. A false return is treated like a missing service.
                        gatt.setCharacteristicNotification(writeCharacteristic, true);
                        // ENABLE_NOTIFICATION_VALUE is the standard value that switches on
                        // notifications in a client characteristic configuration descriptor.
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        if (!gatt.writeDescriptor(descriptor)) {
                            connection.deviceCommands.onError(BBDeviceController.Error.FAIL_TO_START_BTV4, "");
                            if (connection.gatt != null) {
                                connection.gatt.disconnect();
                                connection.gatt.close();
                                connection.gatt = null;
                            }
                        }
                    }
                }
            }
        }
    }
}
