/*
 * Settings screen that turns the input service on and off from an action-bar switch and shows the
 * Bluetooth connection state. The switch saves the enable flag through VPInputConfig and sends
 * start or finish intents to the service. Connection and package-change events arrive through
 * static hooks that are set in onResume and cleared in onPause. These hooks only post messages to
 * mHandler, whose handleMessage calls updateStatus. updateStatus reads the static connection state
 * and pushes text and a color into the fragment.
 */
package com.lge.vpinput;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.Switch;

public class VPInputActivity extends Activity {
	private static final String TAG = "VPInputActivity";
	/**
	 * Message codes handled by UhidHandler: 4 refreshes only the status text, 5 also refreshes the
	 * fragment content.
	 */
	private static final int MESSAGE_UPDATE_STATUS = 4;
	private static final int MESSAGE_UPDATE_PACKAGE = 5;
	
	static boolean s337OK = false;
	private int mConnectionStatus = UhidSPPConnectionCallback.CONNECTION_STATUS_IDLE;
	private boolean mEnabled;
	private Switch mServiceSwitch;
	private VPinputFragment mMainFragment;
	
	/**
	 * Registered as the static connection callback only between onResume and onPause. Both methods
	 * record a status and post a message, so the fragment is touched on the handler's thread.
	 * updateStatus then reloads mConnectionStatus from the static sConnectionStatus, so the value
	 * stored here is overwritten.
	 */
	UhidSPPConnectionCallback mCallback = new UhidSPPConnectionCallback() {
		@Override
		public void updateConnectingStatus(int status) {
			mConnectionStatus = status;
			mHandler.sendEmptyMessage(MESSAGE_UPDATE_STATUS);
		}

		@Override
		void onConnected() {
			mConnectionStatus = CONNECTION_STATUS_CONNECTED;
			mHandler.sendEmptyMessage(MESSAGE_UPDATE_STATUS);
		}
	};
	
	/**
	 * Created while the activity is constructed, so its messages run on that thread's looper. It
	 * also serves as the log printer handed to VPInputService.
	 */
	UhidHandler mHandler = new UhidHandler();

	private void setupSwitch () {
		mServiceSwitch = new Switch(this);
		mServiceSwitch.setFocusable(false);
		final int padding = getResources().getDimensionPixelSize(
				R.dimen.action_bar_switch_padding);
		mServiceSwitch.setPaddingRelative(0, 0, padding, 0);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(mServiceSwitch,
				new ActionBar.LayoutParams(
						ActionBar.LayoutParams.WRAP_CONTENT,
						ActionBar.LayoutParams.WRAP_CONTENT,
						Gravity.CENTER_VERTICAL | Gravity.END));
		mServiceSwitch.setOnCheckedChangeListener(mSwitchListener);
	}

	private CompoundButton.OnCheckedChangeListener mSwitchListener =
			new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Log.v (TAG, "onCheckedChanged - " + mEnabled + " to " + isChecked);
			mEnabled = isChecked;
			// Only the action-bar switch leads to service intents.
			if ( buttonView.equals(mServiceSwitch) == true ) {
				Log.d (TAG, "Service enable : " + mEnabled);
				VPInputConfig.saveEnableStatus(VPInputActivity.this, mEnabled);
				if ( mEnabled == true ) {
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					// services are only started while bluetooth is on
					if ( adapter.isEnabled() == true ) {
						Intent service = new Intent("com.lge.vpinput.SERVICE_START");
						service.setPackage("com.lge.vpinput");
						startService (service);
						Intent resumeIntent = new Intent("com.lge.vpinput.SERVICE_RESTART");
						resumeIntent.setPackage("com.lge.vpinput");
						startService (resumeIntent);
					}
				}
				else {
					// Disabling sends both intents with the finish extra whether or not Bluetooth
					// is on.
					Intent service = new Intent("com.lge.vpinput.SERVICE_START");
					service.putExtra("com.lge.vpinput.EXTRA_FINISH", true);
					service.setPackage("com.lge.vpinput");
					startService (service);
					Intent resumeIntent = new Intent("com.lge.vpinput.SERVICE_RESTART");
					resumeIntent.putExtra("com.lge.vpinput.EXTRA_FINISH", true);
					resumeIntent.setPackage("com.lge.vpinput");
					startService (resumeIntent);
				}
				// Passing true also refreshes the fragment's content.
				updateStatus (true);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.w (TAG, "onCreate " + this);
		s337OK = false;
		VPInputService.sLogger = new VPInputLogManager(mHandler);
		setTheme(com.lge.internal.R.style.Theme_LGE_White);
		
		setupSwitch();
		Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
		// After a recreation the system restores the fragment into the content view, so it is
		// reused instead of adding a second one.
		if ( fragment instanceof VPinputFragment == false ) {
			Log.d (TAG, "create new fragment");
			mMainFragment = new VPinputFragment();
			startPreferenceFragment(mMainFragment);
		}
		else {
			mMainFragment = (VPinputFragment) fragment;
			Log.d (TAG, "Fragment already created");
		}
	}
	
	public void startPreferenceFragment (Fragment fragment) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(android.R.id.content, fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// State loss is tolerated, so the replace does not throw if it is issued after state was
		// saved.
		ft.commitAllowingStateLoss();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.w (TAG, "onDestroy");
		s337OK = false; 
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i (TAG, "onresume " + this);

		mEnabled = VPInputConfig.getEnabledStatus(this);
		// setChecked fires mSwitchListener only when the value changes. For example, the first
		// resume with a saved true flag saves it again and re-sends the start intents.
		mServiceSwitch.setChecked(mEnabled);
		updateStatus (false);
		
		// While paused these hooks are null, so events post nothing; the screen catches up through
		// updateStatus(false) above on the next resume.
		UhidSPPConnectionCallback.sCallback = mCallback;
		PackageChangedCallback.sCallback = mHandler;
		Log.i (TAG, "onResume E" );
	}
	
	@Override
	protected void onPause() {
		UhidSPPConnectionCallback.sCallback = null;
		PackageChangedCallback.sCallback = null;
		super.onPause();
	}
		
	private void updateStatus (boolean updateList) {
		String disp_status = null;
		// Each handled case sets both text and color. Idle shows ready in dark green when enabled,
		// or idle in black when not. Connecting and listening are blue, and connected is red.
		int color = Color.RED;
		// The shared static state decides the display, not the value the callback stored.
		mConnectionStatus = UhidSPPConnectionCallback.sConnectionStatus;
		Log.i (TAG, "update status - " + mConnectionStatus );
		switch ( mConnectionStatus ){
		case UhidSPPConnectionCallback.CONNECTION_STATUS_IDLE:
			if (mEnabled == true) { 
				disp_status = getString (R.string.app_ready);
				color = 0xFF008800;
			}
			else {
				disp_status = getString (R.string.app_idle);
				color = 0xFF000000;
			}
			break;
		case UhidSPPConnectionCallback.CONNECTION_STATUS_CONNECTING: // initialising
			disp_status = getString (R.string.summary_connection_ready);
			color = 0xFF0000FF;
			break;
		case UhidSPPConnectionCallback.CONNECTION_STATUS_DISCONNECTED: // listening
			disp_status = getString (R.string.app_listen);
			color = 0xFF0000FF;
			break;
		case UhidSPPConnectionCallback.CONNECTION_STATUS_CONNECTED:
		
			BluetoothDevice dev = UhidSPPConnectionCallback.sDevice;
			String devName = null;
			if ( dev != null ){
				devName = dev.getAlias();
				// The name falls back from alias to device name, and an empty result becomes null.
				// For example, an empty alias and an empty name give the generic connected text.
				if ( devName == null || "".equals(devName) == true ) devName = dev.getName();  
				if("".equals(devName) == true ) devName = null;
			}
			Log.d (TAG, "Connected : "  + devName);
			if ( devName != null )
				disp_status = getString(R.string.app_connected_to, devName);
			else
				disp_status = getString (R.string.app_connected);
			color = 0xFFFF0000;
			break;
		default:
			break;
		}
		// unknown states leave the displayed status as it is
		if ( disp_status != null )
			mMainFragment.updateConnectionStatus(disp_status, color);
		if ( updateList == true ) 
			mMainFragment.updateContent();		
	}
	
    /**
     * Runs status refreshes on its looper thread; the log printer hook ignores every update.
     */
    class UhidHandler extends Handler implements UhidLogPrinter {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
            case MESSAGE_UPDATE_STATUS:
            	updateStatus (false);
            	break;
            case MESSAGE_UPDATE_PACKAGE:
            	updateStatus (true);
            	break;
            }
        }
        @Override
        public void onLogchanged (StringBuilder builder){
        	
        }
    }
    
    /**
     * Static relay for package changes: onChagned posts MESSAGE_UPDATE_PACKAGE only while a
     * resumed activity has set sCallback, and otherwise the event is dropped.
     */
    static class PackageChangedCallback {
    	private static Handler sCallback;
		static void onChagned (){
			if ( sCallback != null )
				sCallback.sendEmptyMessage(MESSAGE_UPDATE_PACKAGE);
		}
    }
	
}
