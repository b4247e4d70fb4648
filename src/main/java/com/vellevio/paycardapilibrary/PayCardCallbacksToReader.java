/*
 * Receives the reader-side events: audio-jack plugging, Bluetooth connection, scan results and
 * timeout, and presence answers. Device info and errors have the same signatures as on the master
 * side, so the calling delegate decides which side hears them.
 */
package com.vellevio.paycardapilibrary;

import android.bluetooth.BluetoothDevice;

import com.bbpos.bbdevice.BBDeviceController;

import java.util.Hashtable;
import java.util.List;

/**
 * The app's reader-side callbacks: connection, scan and audio-jack events, plus device info and
 * errors while {@link PayCardListener#callingDelegate} does not name the master side.
 */
public interface PayCardCallbacksToReader {
    void doAudioDevicePlugged();

    void doAudioDeviceUnplugged();

    void doBTConnected(BluetoothDevice bluetoothDevice);

    void doBTDisconnected();

    void doBTReturnScanResults(List<BluetoothDevice> foundDevices);

    void doBTScanTimeout();

    void doReturnDeviceInfo(Hashtable<String, String> deviceInfoData);

    void doError(BBDeviceController.Error errorState, String errorMessage);

    void doDeviceHere(boolean isHere);
}
