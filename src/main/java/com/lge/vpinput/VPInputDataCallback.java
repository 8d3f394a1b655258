/*
 * Holds one static Handler slot, replaced by each setNotifyCallback call.
 */
package com.lge.vpinput;

import android.os.Handler;

class VPInputDataCallback {
	static Handler mNotifyCallback = null;

	static void setNotifyCallback(Handler callback) {
		mNotifyCallback = callback;
	}
}
