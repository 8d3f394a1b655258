/*
 * Runs an Android service that bridges a socket link (Bluetooth or Wi-Fi, as server or client) to
 * a UHID virtual input device and clipboard sharing. onCreate builds the keypad and keyguard
 * managers and registers receivers. The first onStartCommand after onCreate creates an
 * SPPPacketManager and starts its server or client. The socket callback then moves the service to
 * the foreground, starts the clipboard and reports the connection; a socket error tears this down
 * and stops the service. Once onUhidCreateCallback opens the device, onUhidDataCallback writes
 * reports to it, and a Handler serializes shortcut-flag updates sent to the packet manager.
 */
package com.lge.vpinput;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.example.spptest.SPPDataInput;

public class VPInputService extends Service implements UhidDataCallback {

	private static final String TAG = "LGVPInputService";
	
	static final String SHOW_IME_WITH_HARD_KEYBOARD = "show_ime_with_hard_keyboard";
	
	static VPInputLogManager sLogger = null;
	
	VPinputKeypadManager mKeypadManager = null;
	VPinputKeyguardManager mKeyguardManager = null;
	
	boolean mFinished = false;
	private boolean mUhidOpenned = false;
	private boolean mClient = false;
	private boolean mWifi = false;
	
	private boolean mServiceCreated = false;
	
	private int mShortcutFlag = 0;

	private VPInputClipboard mClipboard = new VPInputClipboard(this);

	private BluetoothDevice mDevice = null;

	private SPPDataInput mDataInput;
	private SPPPacketManager mPacketmanager;
	
	final static int MESSAGE_SEND_TEST_COMMAND = 1;	
	private final static int MESSAGE_SHORTCUT_UPDATE = 2;
	private final static int MESSAGE_PACKAGE_CHANGED = 3;
	
	final static int MESSAGE_SHORTCUT_CHANGED_CALLBACK = 7;
	
	/**
	 * Report index 1 followed by eight zero bytes; inputCleanUp writes it through
	 * onUhidDataCallback, so it is only written while the device is open.
	 */
	byte[] mKeyToCleanUp = {
		0x01, //report index
		0, 0, 0, 0, 0, 0, 0, 0
	};
	
	/**
	 * Report index 2 followed by five zero bytes, written by inputCleanUp right after the key
	 * report.
	 */
	byte[] mMouseToCleanUp = {
		0x02, // report index
		0, 0, 0, 0, 0
	};
	
	/**
	 * Created without a Looper argument, so it binds to the thread that constructs the service and
	 * runs these messages one at a time there.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			Log.d(TAG, "handle message " + msg.what);
			
			switch (msg.what) {
			case MESSAGE_SEND_TEST_COMMAND:
				mPacketmanager.sendTestCommand();
				break;
				
			case MESSAGE_SHORTCUT_UPDATE:
			case MESSAGE_PACKAGE_CHANGED:
			case MESSAGE_SHORTCUT_CHANGED_CALLBACK:
				// The flag is recomputed for all three messages. MESSAGE_SHORTCUT_UPDATE always
				// resends it, while the others send only on a change. mShortcutFlag is stored only
				// while connected, so a change made while disconnected still counts as a change
				// later.
				int flag = VPInputShortcut.updateShortcutFlag(VPInputService.this);
				
				if (msg.what == MESSAGE_SHORTCUT_UPDATE ||
						flag != mShortcutFlag) {
					if (UhidSPPConnectionCallback.sConnectionStatus
							== UhidSPPConnectionCallback.CONNECTION_STATUS_CONNECTED) {
						Log.i(TAG, "shortcut changed - from : " + mShortcutFlag + " to : " + flag);
						mShortcutFlag = flag;
						mPacketmanager.mHandler.sendMessage(
								mPacketmanager.mHandler.obtainMessage(SPPPacketManager.MESSAGE_SEND_INT,
										SPPPacketManager.HEADER_SHORTCUT, mShortcutFlag));
					}
				}
				
				// Package changes also notify the activity's callback, whatever the connection
				// state.
				if (MESSAGE_PACKAGE_CHANGED == msg.what) {
					Log.d(TAG, "update on package changed");
					VPInputActivity.PackageChangedCallback.onChagned();
				}
				break;
			}
			
		}
	};
	
	BroadcastReceiver mReceiver = new  BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "On receive - " + intent.getAction());
			String action = intent.getAction();
			if ("com.lge.iftttmanager.intent.ifttt.client".equals(action)) {
				// Without a data extra there is no URI to parse, so the broadcast is ignored.
				if (intent.getStringExtra("data") == null) return;
				VPInputScreenShotManager.onScreenShotSaved(context, Uri.parse(intent.getStringExtra("data")), mDevice);
			} else if (Intent.ACTION_PACKAGE_CHANGED.equals(action) ||
					Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				mHandler.sendEmptyMessage(MESSAGE_PACKAGE_CHANGED);
			}
		}
	};
	
	SockConnectionCallback mSockCallback = new SockConnectionCallback() {

		@Override
		public void onStart(BluetoothDevice device) {
			// The device is stored before delegating, so connected() and the screenshot receiver
			// see it.
			mDevice = device;
			onStart();
		}
		
		@Override
		public void onStart() {
			super.onStart();
			Log.i(SockConnectionCallback.TAG, "sock callback - on start");
			// Late socket events after onDestroy, which sets mFinished, are ignored.
			if (mFinished == true) {
				Log.w(SockConnectionCallback.TAG, "sock callback on start while service finished");
				return;
			}
			Log.i(SockConnectionCallback.TAG, "on start bluetooth connection - client : " + mClient);
			
			// Both command and clipboard paths are switched to Bluetooth before the clipboard
			// starts using them.
			setPriorityToBt(PathPriority.CMD_PATH);
			setPriorityToBt(PathPriority.CB_PATH);	
			
			mClipboard.start();
			startForegroundService();
			VPInputDataCallback.setNotifyCallback(mHandler);
			// Forces one unconditional shortcut send so the peer gets the current flag on every
			// connect.
			mHandler.sendEmptyMessage(MESSAGE_SHORTCUT_UPDATE);
			UhidSPPConnectionCallback.connected(mDevice);
		}

		@Override
		public void onError() {
			super.onError();
			Log.w(SockConnectionCallback.TAG, "sock callback - on error");
			if (mFinished == true) {
				Log.w(SockConnectionCallback.TAG, "sock callback on error while service finished");
				return;
			}
			uhidCleanUp();
			stopForegroundService();
			UhidSPPConnectionCallback.update(UhidSPPConnectionCallback.CONNECTION_STATUS_DISCONNECTED);
			
			mDevice = null;
			// Cleared along with the device so a restarted instance starts from a clean state.
			mServiceCreated = false;
			
			stopSelf();
		}
	};
	
	private final int PRINT_DATA_LEN = 20;
	
	boolean mFinishService = false;
	
	/**
	 * Skipped once the service is finishing, so a late onStart cannot put a destroyed service back
	 * in the foreground.
	 */
	synchronized void startForegroundService() {
		Log.d(TAG, "updateNotification - "+mFinished);
		if (mFinished) {
			return;
		}
		Intent i = new Intent();
		i.setClassName(getPackageName(), VPInputActivity.class.getName());
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
		startForeground(DUEMODE_NOTI_ID, 
				new Notification.Builder(this)
		.setSmallIcon(R.drawable.vpinput_notification_bar_icon)
		.setContentTitle("LG VPInput")
		.setContentText("Input Device & Clipboard Share")
		.setTicker("Input Device & Clipboard Share")
		.setOngoing(true)
		.setContentIntent(pi)
		.setShowWhen(false)
		.build());			
	}	
	
	synchronized void stopForegroundService() {
		stopForeground(true);
	}
	
	static final int DUEMODE_NOTI_ID = 1100011;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.w(TAG, "onDestroy");
		mDevice = null;
		// Set before anything is released so socket callbacks arriving during teardown return
		// early.
		mFinished = true;
		VPInputScreenShotManager.onServiceStateChanged(false);
		mKeypadManager.release();
		mKeyguardManager.release();
		mDataInput.uhidDestroy();
		if (mPacketmanager != null)
			mPacketmanager.finishSession();
		
		UhidSPPConnectionCallback.update(UhidSPPConnectionCallback.CONNECTION_STATUS_IDLE);
		
		mClipboard.cleanUp();
		// Asks for a restart unless onStartCommand received the finish extra.
		if (mFinishService == false)
			sendBroadcast(new Intent("com.lge.vpinput.UhidRestart"));
		VPInputDataCallback.setNotifyCallback(null);
		VPInputShortcut.results = null; 
		
		unregisterReceiver(mReceiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * PathPriority.paths is indexed by the path constant, for example CMD_PATH or CB_PATH.
	 */
	void setPriorityToBt(int path) {
		PathPriority.paths[path] = PathPriority.PATH_BT;
	}

	@Override
	public void onClipboardReceived() {
		mClipboard.notifyClipboardDataIn();
	}

	@Override
	public Buffer onClipboardBuffeRequest(boolean in) {
		return mClipboard.getBuffer(in);
	}
	
	/**
	 * Does nothing unless the UHID device was opened successfully.
	 */
	void inputCleanUp() {
		if (mUhidOpenned == true) {
			onUhidDataCallback(mKeyToCleanUp, 0, mKeyToCleanUp.length);
			onUhidDataCallback(mMouseToCleanUp, 0, mMouseToCleanUp.length);
		}
	}
	
	void onInputMode(boolean inputMode) {
		if (inputMode) {
			mKeyguardManager.checkKeyguardAndRelease();
		}
	}
	
	void uhidCleanUp() {
		mClipboard.cleanUp();
	}
	

	/**
	 * Unpacks two 12-bit signed values and only logs them. x takes data[2] as its low byte and the
	 * low nibble of data[3] as bits 8–11; y takes data[4] as bits 4–11 and the high nibble of
	 * data[3] as bits 0–3. Bit 0x800 marks a negative value: data[2]=0xFF, data[3]=0x0F gives
	 * x=0xFFF, then (0xFFF|0xF000)-65536 = -1.
	 */
	void parseToXY(byte[] data) {
		int x = (data[2] & 0xFF) + (data[3] & 0x0F) * 256;
		int y = (data[4] & 0xFF) * 16 + ((data[3] & 0xF0)/ 16 );
		
		if ((x & 0x800) != 0x00) {
			x = (x | 0xF000) - (1<<16);
		}
		if ((y & 0x800) != 0x00) {
			y = (y | 0xF000) - (1<<16);
		}
		String datas = String.format("0x%02x 0x%02x 0x%02x", data[2], data[3], data[4]);
		Log.w(TAG, "datas : " + datas);
		Log.w(TAG, "parseToXY - x : " + x + ", y : " + y);
		int button = (data[1] & 0xFF);
		Log.w(TAG, "button : " + String.format("0x%02x", button));
		int wheel = (data[5] & 0xFF);
		Log.w(TAG, "wheel : " + String.format("0x%02x", wheel));
	
	}
	

	@Override
	public void onUhidDataCallback(byte[] data, int start, int len) {
		// Reports are dropped until openUhid has succeeded.
		if (mUhidOpenned == false) return;
		// Every report is written the same way. Without a logger its bytes are formatted to
		// logcat; with one, the packet goes to sLogger instead.
		if (sLogger == null) {
			mDataInput.writeDataNative(data, start, len);
			String out = "data :";
			for (int i =0 ; i < len ; i++) {
				out+=String.format(" 0x%02x", data[start + i]);
			}
			Log.d(TAG, out);
		} else {
			mDataInput.writeDataNative(data, start, len);
			sLogger.onPacket(data, start, len);
		}
	}
	
	@Override
	public void onUhidCreateCallback(byte[] data, int start, int len) {
		Log.i(TAG, "Fd received  : " + len + "bytes");
		Log.d(TAG, "============ Print FD data [s] =============");
		
		// Logs full rows of 20 bytes, then the remainder as a final row reusing i. For example,
		// len 45 logs rows 0 and 1 of 20 bytes and row 2 with 5 bytes.
		int index = len / PRINT_DATA_LEN;
		int i;
		for (i = 0 ; i < index ; i++) {
			String datas = "";
			for (int j = 0 ; j < PRINT_DATA_LEN ; j++) {
				datas += String.format(" 0x%02x", data[i * PRINT_DATA_LEN + j + start]); 
			}
			Log.d(TAG, "data [" + i + "] : " + datas);
		}
		
		index = len % PRINT_DATA_LEN;
		String datas = "";
		for (int j = 0 ; j < index ; j++) {
			datas += String.format(" 0x%02x", data[i * PRINT_DATA_LEN + j + start]); 
		}
		
		if ("".equals(datas) == false) {
			Log.d(TAG, "data [" + i + "] : " + datas);
		}
		
		Log.d(TAG, "============ Print FD data [e] =============");
		// A negative result from openUhid means the device could not be created.
		if (mDataInput.openUhid(data, start, len) < 0) {
			mUhidOpenned = false;
		} else {
			mUhidOpenned = true;
			// The stored preference makes the keypad prompt appear only the first time a device is
			// ever opened.
			if (VPInputConfig.getBooleanPref(this, VPInputConfig.PREF_KEYPAD_SET, false) == false) {
				VPInputConfig.setBooleanPref(this, VPInputConfig.PREF_KEYPAD_SET, true);
				mKeypadManager.showKeypad();
			}
			// Lets the packet manager know input mode is released now that the device exists.
			mPacketmanager.mHandler.sendEmptyMessage(SPPPacketManager.MESSAGE_INPUT_MODE_RELEASED);
		}
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        mDataInput = new SPPDataInput();
        // Paths are reset here; the socket onStart later moves the command and clipboard paths to
        // Bluetooth.
        PathPriority.init();
        mServiceCreated = true;
        
        mKeypadManager = new VPinputKeypadManager(this);
        mKeyguardManager = new VPinputKeyguardManager(this);

        mKeyguardManager.start();
        VPInputScreenShotManager.onServiceStateChanged(true);
        
        IntentFilter f = new IntentFilter("com.lge.iftttmanager.intent.ifttt.client");
		IntentFilter f2 = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
		f2.addAction(Intent.ACTION_PACKAGE_CHANGED);
		f2.addDataScheme("package");
		// One receiver serves both filters: package changes need the "package" data scheme, the
		// IFTTT action does not.
		registerReceiver(mReceiver, f2);
        registerReceiver(mReceiver, f);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand " + mServiceCreated);
        
        if (intent != null) {
        	if (intent.getBooleanExtra("com.lge.vpinput.EXTRA_CLIENT", false)) {
        		Log.e(TAG, "run as cliet");
        		mClient = true;
        	}
        	// Finishing clears mServiceCreated, so no packet manager is created below.
        	if (intent.getBooleanExtra("com.lge.vpinput.EXTRA_FINISH", false)) {
        		Log.w(TAG, "finish service");
        		mServiceCreated = false;
        		mFinishService = true;
        		stopSelf();
        	}
        	if (intent.getBooleanExtra("com.lge.vpinput.EXTRA_WIFI", false)) {
        		mWifi = true;
        	}
        }
        
        // Only the first start after onCreate gets here, since mServiceCreated is cleared at the
        // end of every call.
        if (mServiceCreated == true) {
        	Log.i(TAG, "Service created - server : " + !mClient + " wifi : " + mWifi);
        	UhidSPPConnectionCallback.update(UhidSPPConnectionCallback.CONNECTION_STATUS_CONNECTING);
	        
	        mPacketmanager = new SPPPacketManager(this, mSockCallback);
	        if (mClient == false) {
	        	if (mWifi) {
	        		mPacketmanager.startWifiServer();
	        	} else {
	        		mPacketmanager.startServer();
	        	}
	        } else {
	        	// In client mode only the Wi-Fi branch starts a connection, using the address
	        	// extra.
	        	if (mWifi) {
	        		mPacketmanager.startWifiClient(intent.getStringExtra("com.lge.vpinput.EXTRA_ADDRESS"));
	        	}
	        }
        }
        
        // Cleared so repeated start commands do not create another packet manager.
        mServiceCreated = false;
        
        return START_NOT_STICKY;
    }

}
