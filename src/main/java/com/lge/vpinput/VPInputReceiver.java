/*
 * Starts or stops the input services in response to Bluetooth on/off broadcasts and boot
 * completion, acting only when VPInputConfig reports the feature enabled. Each case sends
 * SERVICE_RESTART first and then SERVICE_START, both addressed to this package. When Bluetooth
 * goes off, both intents carry EXTRA_FINISH; after boot, the adapter must also already be on.
 */
package com.lge.vpinput;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class VPInputReceiver extends BroadcastReceiver {

	private static final String TAG = "LGVPInputReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e(TAG, "onReceive - " + intent.getAction());
		String action = intent.getAction();
		if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			// Starts the restart service first so it is running to start the input service again
			// later, then starts the input service with EXTRA_WIFI false.
			if(state == BluetoothAdapter.STATE_ON){
				/** Bluetooth enabled - start service **/
				boolean enabled = VPInputConfig.getEnabledStatus(context);
				Log.d(TAG, "BT enabled - start service - " + enabled);
				if (enabled) {
					Intent i = new Intent("com.lge.vpinput.SERVICE_RESTART");
					i.setPackage("com.lge.vpinput");
					context.startService(i);
					
					i = new Intent("com.lge.vpinput.SERVICE_START");
					i.putExtra("com.lge.vpinput.EXTRA_WIFI", false);
					i.setPackage("com.lge.vpinput");
					context.startService(i);
				}
			}else if(state == BluetoothAdapter.STATE_OFF){
				/** Bluetooth disabled - stop service **/
				boolean started = VPInputConfig.getEnabledStatus(context);
				Log.d(TAG, "BT disabled - stop service " + started);
				if (started) {
					Intent i = new Intent("com.lge.vpinput.SERVICE_RESTART");
					i.putExtra("com.lge.vpinput.EXTRA_FINISH", true);
					i.setPackage("com.lge.vpinput");
					context.startService(i);
					i = new Intent("com.lge.vpinput.SERVICE_START");
					i.putExtra("com.lge.vpinput.EXTRA_FINISH", true);
					i.setPackage("com.lge.vpinput");
					context.startService(i);
				}
			}
		}
		else if(Intent.ACTION_BOOT_COMPLETED.equals(action)){
			/** After boot is completed, start service **/
			boolean started = VPInputConfig.getEnabledStatus(context);
			Log.d(TAG, "BOOT_COMPLETED - start service - " + started);
			if(started){
				// At boot Bluetooth may still be off; in that case nothing starts here, and if it
				// comes on later the STATE_ON case above starts the services.
				boolean enabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
				Log.d(TAG, "BOOT_COMPLETED - enabled : " + enabled);
				if(enabled){
					Intent i = new Intent("com.lge.vpinput.SERVICE_RESTART");
					i.setPackage("com.lge.vpinput");
					context.startService(i);
					
					i = new Intent("com.lge.vpinput.SERVICE_START");
					i.putExtra("com.lge.vpinput.EXTRA_WIFI", false);
					i.setPackage("com.lge.vpinput");
					context.startService(i);
				}
			}
		}
	}
}
