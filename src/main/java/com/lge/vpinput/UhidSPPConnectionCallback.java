/*
 * Keeps the connection status and the connected device in static fields shared across the process.
 * Each change is forwarded to the single registered instance in sCallback, if there is one. update
 * stores any status it is given, while connected also records the device and always sets
 * CONNECTED.
 */
package com.lge.vpinput;

import android.bluetooth.BluetoothDevice;

abstract class UhidSPPConnectionCallback {

    static final int CONNECTION_STATUS_IDLE = 1;
    static final int CONNECTION_STATUS_CONNECTING = 2;
    static final int CONNECTION_STATUS_CONNECTED = 3;
    static final int CONNECTION_STATUS_DISCONNECTED = 4;

    static int sConnectionStatus = CONNECTION_STATUS_IDLE;
    static BluetoothDevice sDevice = null;

    static UhidSPPConnectionCallback sCallback;

    static void update(int status) {
        sConnectionStatus = status;
        if (sCallback != null) {
            sCallback.updateConnectingStatus(status);
        }
    }

    static void connected(BluetoothDevice device) {
        sConnectionStatus = CONNECTION_STATUS_CONNECTED;
        sDevice = device;
        if (sCallback != null) {
            sCallback.onConnected();
        }
    }

    abstract void updateConnectingStatus(int status);
    abstract void onConnected();
}
