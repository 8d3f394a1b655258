/*
 * Keeps the input service running. When a UhidRestart broadcast arrives, or the system recreates
 * this service with a null intent, it waits one second and then sends SERVICE_START if Bluetooth
 * is on. An intent carrying EXTRA_FINISH sets mFinished and stops the service, after which this
 * instance issues no restart. onDestroy drops pending restarts and unregisters the receiver
 * registered in onCreate.
 */
package com.lge.vpinput;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

public class VPInputRestartService extends Service {
	
	static final String TAG = "LGVPInputRestartService";
	static final int MESSAGE_RESTART = 1;
	/**
	 * Set only by an EXTRA_FINISH intent and never cleared, so it blocks restarts for the rest of
	 * this instance's life.
	 */
	boolean mFinished = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand " + intent);
		if(intent != null){
			if(intent.getBooleanExtra("com.lge.vpinput.EXTRA_FINISH", false)){
				Log.w(TAG, "finish service");
				mFinished = true;
				stopSelf();
			}
		}else if(!mFinished)
			mHandler.sendEmptyMessageDelayed(MESSAGE_RESTART, 1000);
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");
		
		IntentFilter filter = new IntentFilter("com.lge.vpinput.UhidRestart");
		registerReceiver(mReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		mHandler.removeMessages(MESSAGE_RESTART);
		unregisterReceiver(mReceiver);
	}
	
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive - " + intent.getAction());
			if("com.lge.vpinput.UhidRestart".equals(intent.getAction())) {
				mHandler.sendEmptyMessageDelayed(MESSAGE_RESTART, 1000);
			}
		}
	};
	
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			/** Restart the input service if bluetooth is on **/
			case MESSAGE_RESTART:
				Log.i(TAG, "MESSAGE RESTART - service finished : " + mFinished);
				if(!mFinished){
					BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
					if (bluetooth.isEnabled()) {
						Intent i = new Intent("com.lge.vpinput.SERVICE_START");
						i.setPackage("com.lge.vpinput");
						startService(i);
					}
				}
				break;
			}
		}
	};
}
