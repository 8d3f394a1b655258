/*
 * Application subclass that logs process start and applies a fixed theme.
 */
package com.lge.vpinput;

import android.app.Application;
import android.util.Log;

public class VPInputApp extends Application {
	private final static String TAG = "VPInputApp";
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d (TAG, "App onCreate");
		setTheme(com.lge.internal.R.style.Theme_LGE_White);
	}
	
}
