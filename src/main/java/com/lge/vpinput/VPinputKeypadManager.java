package com.lge.vpinput;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
 * Keeps the on-screen keypad showing while the peer's keyboard is attached as a hardware
 * keyboard.
 */
class VPinputKeypadManager {
	private static final String TAG = "VPinputKeypadManager";

	private Context mContext;

	VPinputKeypadManager(Context context) {
		mContext = context;
	}

	void showKeypad() {
		Log.i(TAG, "show keypad with hard keyboard");
		Settings.Secure.putInt(mContext.getContentResolver(),
				VPInputService.SHOW_IME_WITH_HARD_KEYBOARD, 1);
	}

	void release() {
		mContext = null;
	}
}
