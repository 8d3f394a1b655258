/*
 * A KeyguardLock made by start() is disabled by checkKeyguardAndRelease only when the keyguard is
 * locked, and mDisabled records that, so release() re-enables it once and only after such a
 * disable. start() must come before checkKeyguardAndRelease, which uses mKeyguardLock.
 */
package com.lge.vpinput;

import android.app.KeyguardManager;
import android.content.Context;
import android.util.Log;

/**
 * Disables a locked keyguard when the peer enters input mode, and re-enables it on release.
 */
class VPinputKeyguardManager {
	private static final String TAG = "VPinputKeyguardManager";

	private KeyguardManager mKeyguardManager;
	KeyguardManager.KeyguardLock mKeyguardLock;
	private boolean mDisabled = false;

	VPinputKeyguardManager(Context context) {
		mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
	}

	void start() {
		mKeyguardLock = mKeyguardManager.newKeyguardLock(TAG);
	}

	void checkKeyguardAndRelease() {
		if (mKeyguardManager.isKeyguardLocked()) {
			Log.i(TAG, "keyguard locked - release");
			mKeyguardLock.disableKeyguard();
			mDisabled = true;
		}
	}

	void release() {
		if (mDisabled) {
			mKeyguardLock.reenableKeyguard();
			mDisabled = false;
		}
	}
}
