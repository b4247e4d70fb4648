/*
 * Runs one blocking Bluetooth classic (RFCOMM) connection attempt, reading and writing the fields
 * of a shared BluetoothConnection. On a listed set of phones it first starts bonding and then
 * waits on the shared bondLock until another thread calls notify on it. It then opens the socket
 * and, only if connectionState is still CONNECTING_BTV2, publishes the device and socket and
 * reports success through deviceCommands. The caller must set device and CONNECTING_BTV2 before
 * running it, because any other state makes a finished socket be closed.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.lang.reflect.Method;

final class BTv2Connector implements Runnable {
    
    /**
     * Shared connection whose device, state, socket and deviceCommands fields this runner uses.
     */
    private BluetoothConnection connection;
    
    BTv2Connector(BluetoothConnection bluetoothConnection) {
        connection = bluetoothConnection;
    }
    
    @Override
    public final void run() {
        try {
            // These devices need an explicit bond before the RFCOMM socket can connect
            if(Build.MANUFACTURER.equalsIgnoreCase("samsung") || Build.MODEL.equalsIgnoreCase("Lenovo A830") || Build.MODEL.equalsIgnoreCase("7260A") || Build.MODEL.equalsIgnoreCase("HTC T528t") || Build.MODEL.equalsIgnoreCase("RAINBOW_T") || Build.MODEL.equalsIgnoreCase("Coolpad 8017")) {
                try {
                    // Only BOND_NONE and BOND_BONDING start bonding; an already bonded device goes
                    // straight to the socket.
                    int bondState = connection.device.getBondState();
                    if (bondState == BluetoothDevice.BOND_NONE || bondState == BluetoothDevice.BOND_BONDING) {
                        // createBond is called through reflection. Any failure in this bonding
                        // block is ignored, and the socket connect below is still attempted.
                        Method m = connection.device.getClass().getMethod("createBond", (Class[]) null);
                        m.invoke(connection.device, (Object[]) null);
                        synchronized (BluetoothConnection.bondLock) {
                            try {
                                // Blocks until another thread notifies bondLock. An interrupt
                                // simply ends the wait, and connecting goes ahead.
                                BluetoothConnection.bondLock.wait();
                            }
                            catch (InterruptedException e) {
                            }
                        }
                    }
                }
                catch (Exception e) {
                }
            }
            
            // The socket is created and connected on the calling thread, so run() blocks for the
            // whole connect.
            BluetoothSocket temp = connection.device.createRfcommSocketToServiceRecord(BluetoothConnection.rfcommUuid);
            temp.connect();
            // connect() can block for a long time. The socket is published only if the state is
            // still CONNECTING_BTV2; otherwise it is closed and dropped.
            if (connection.connectionState == BluetoothConnection.ConnectionState.CONNECTING_BTV2) {
                // The state, device and socket are all set before onBTv2Connected is called, so
                // the listener sees a fully published connection.
                connection.connectionState = BluetoothConnection.ConnectionState.CONNECTED_BTV2;
                connection.connectedDevice = connection.device;
                connection.connectedSocket = temp;
                connection.deviceCommands.onBTv2Connected(temp, true);
            }
            else {
                try {
                    // Closing here releases the link when the state was changed elsewhere while
                    // connect() was blocking.
                    temp.close();
                }
                catch (Exception e2) {
                }
            }
        }
        catch (Exception e) {
            // Any exception from socket creation or connect resets the state to IDLE and reports
            // FAIL_TO_START_BTV2.
            connection.connectionState = BluetoothConnection.ConnectionState.IDLE;
            connection.deviceCommands.onError(BBDeviceController.Error.FAIL_TO_START_BTV2, "");
        }
    }
}
