/*
 * Decides whether a saved screenshot is handed over to the Bluetooth device that asked for it.
 * onKeyScreenShort records when the capture key arrived, and onServiceStateChanged tracks whether
 * the service is running. onScreenShotSaved broadcasts a handover-send intent with the image URI
 * and device only when sharing is enabled, the service is running, both arguments are present and
 * the save came less than five seconds after the key.
 */
package com.lge.vpinput;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * ScreenShot Manager
 *
 */
public class VPInputScreenShotManager{
	
	private static final String TAG = "VPInputScreenShot";
	
	static private boolean mServiceStarted = false;
	static private final long CAPTURE_CALLBACK_DELAY_MAX = 5000; 
	/**
	 * Also set when the class loads, so a save within five seconds of first use passes the time
	 * check even with no key press. For example, with a key at 0 ms, a save at 3000 ms is sent and
	 * a save at 6000 ms is dropped.
	 */
	static private long lastScreenShort = System.currentTimeMillis();
	
	/** Service Callback **/
	
	/**
	 * Screenshot service start/stop
	 * @param started
	 */
	static void onServiceStateChanged(boolean started){
		mServiceStarted = started;
		Log.d(TAG, "Service Started - " + mServiceStarted );
	}
	
	/**
	 * ScreenShot saved, send handover callback.
	 * @param uri
	 * @param device
	 */
	static void onScreenShotSaved(Context context, Uri uri, BluetoothDevice device){
		boolean enabled = VPInputConfig.getBooleanPref(context, VPInputConfig.PREF_SCREENSHOT_SHARE, false);
		if(!enabled){
			Log.w(TAG, "ScreenShot share is disabled");
			return;
		}
		Log.i(TAG, "on screenshot saved - " + uri + ", service started ? " + mServiceStarted + ", device : " + device);
		if( !mServiceStarted || uri == null || device == null ) {
			Log.w(TAG, "screen shot saved - but no callback, maybe finished." );
			return;
		}
		long timDiff = System.currentTimeMillis() - lastScreenShort;
		Log.d(TAG, "Time diff : " + timDiff);
		if(timDiff < CAPTURE_CALLBACK_DELAY_MAX){
			Intent intent = new Intent("android.nfc.handover.intent.action.HANDOVER_SEND");
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
			context.sendBroadcast(intent);
			Log.i(TAG, "screen shot handover start");
		}
	}
	
	/**
	 * ScreenShot callback delay
	 */
	static void onKeyScreenShort(){
		lastScreenShort = System.currentTimeMillis();
		Log.d(TAG, "on screen shot " + lastScreenShort);
	}
	
}
