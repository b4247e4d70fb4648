/*
 * Names the Bluetooth classic path, the only value handleBluetoothConnected can receive.
 */
package com.bbpos.wisepad;

/** How a Bluetooth connection reached WisePadController.handleBluetoothConnected; BLE has its own handler. */
enum ConnectedBluetoothMode {
    CLASSIC
}
