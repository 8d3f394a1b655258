/*
 * Static helpers that read and write one private SharedPreferences file named by PREF_NAME. Writes
 * go through apply(), so readers see new values at once while the disk write happens later. The
 * enable flag backs the activity's service switch and defaults to false. Missing string keys read
 * as an empty string.
 */
package com.lge.vpinput;

import android.content.Context;
import android.content.SharedPreferences;

public class VPInputConfig {
    public static final String PREF_SCREENSHOT_SHARE = "pref_screenshot_share";
    public static final String PREF_KEYPAD_SET = "pref_keypad_set";
	public static final String PREF_NAME = "preference_vpinput";
	static final boolean versionRelease = true;//set here, true: release
	
    public static final String PREF_SHORTCUT_MAX = "pref_shortcut_max";
    public static final String PREF_SHORTCUT_PACKAGE = "pref_shortcut_package";
    public static final String PREF_SHORTCUT_ACTIVITY = "pref_shortcut_activity";
    public static final int SHORTCUT_MAX = 3;
    public static final int MAXIMUM_SHORTCUT = 12;
    public static final String PREF_ENABLE = "pref_enable";

	/**
	 * Each call reopens the file by name, and no editor is kept between calls.
	 */
	public static final void savePref(final Context context, final String key, final String value){
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.apply();
	}
	public static final String getStringPref(final Context context, final String key) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getString(key, "");
	}
	public static final boolean getBooleanPref(Context mContext, String key, boolean defValue) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(key, defValue);
	}
	/**
	 * Generic form of saveEnableStatus: passing PREF_ENABLE here writes the same flag.
	 */
	public static final void setBooleanPref(Context mContext, String key, boolean value) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
	}
	/**
	 * Uses the same key as getEnabledStatus, which the activity reads in onResume to set the
	 * switch.
	 */
	public static final void saveEnableStatus(Context context, boolean value){
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREF_ENABLE, value);
        editor.apply();
	}
	public static final boolean getEnabledStatus(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(PREF_ENABLE, false);
	}
	
	/**
	 * Uses an inline key that is not among the constants, so both path-button methods must keep
	 * the same literal.
	 */
	public static final boolean getPathButtonStatus(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return pref.getBoolean("pref_pathbutton", false);
	}
	public static final void savePathButtonStatus(Context context, boolean value){
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("pref_pathbutton", value);
		editor.apply();
	}
}
