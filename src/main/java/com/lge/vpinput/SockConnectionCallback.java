/*
 * Base class for connection lifecycle events whose default handlers only log under a shared tag.
 * Subclasses override just the events they need, and onStart comes with or without a Bluetooth
 * device.
 */
package com.lge.vpinput;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

abstract class SockConnectionCallback {

    public static final String TAG = "LGVPInputSockCallback";

    public void onStop() {
        Log.d(TAG, "onStop");
    }

    public void onPause() {
        Log.d(TAG, "onPause");
    }

    public void onStart(BluetoothDevice device) {
        Log.d(TAG, "onStart - device : " + device);
    }

    public void onStart() {
        Log.d(TAG, "onStart");
    }

    public void onResume() {
        Log.d(TAG, "onResume");
    }

    public void onError() {
        Log.d(TAG, "onError");
    }
}
