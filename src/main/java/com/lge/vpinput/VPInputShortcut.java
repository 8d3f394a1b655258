/*
 * Manages a settings screen's row of app shortcut slots, plus static helpers that read the same
 * slots back from shared preferences. addShortCut inflates one button per request code. A tap
 * opens the Home picker for a result, and onActivityResult stores the choice in the
 * PREF_SHORTCUT_PACKAGE/ACTIVITY prefs keyed by slot index, redraws the button and notifies
 * mNotifyCallback when a slot turns filled or empty. checkMissmatch redraws slots whose prefs
 * changed elsewhere. The static methods work from prefs alone: they validate slots against the
 * launcher activity list, compute occupancy bitmasks, start a slot's app and build a cached icon
 * array.
 */
package com.lge.vpinput;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lge.vpinput.shortcut.Home;

import java.util.HashMap;
import java.util.List;

/**
 * Instance state belongs to one preference screen. Slot indices keep counting from mShortcutCount,
 * so removePreviousShortcut must run before a screen's addShortCut calls are repeated.
 */
public class VPInputShortcut extends VPInputDataCallback {

	private static final String TAG = "VPInputShortcut";
	private static final String SHORTCUT_HOME_PACKAGE = "com.lge.vpinput";
	private static final String SHORTCUT_HOME_ACTIVITY = "com.lge.vpinput.Home";
	/**
	 * Maps the request code the picker is started with to its slot, so a result can be routed back
	 * to its button.
	 */
	private HashMap<Integer, Launcher> mIdToLauncher = new HashMap<Integer, Launcher>();
	/**
	 * Reverse map from a button to its request code, read by the click listener.
	 */
	private HashMap<ImageButton, Integer> mButtonToId = new HashMap<ImageButton, Integer>();
	/**
	 * Slot index to request code, in the order buttons were added; -1 marks a slot that has not
	 * been assigned.
	 */
	private int mShortCutIdOrder[] = new int[VPInputConfig.MAXIMUM_SHORTCUT];
	private PreferenceFragment mFragment;
	private Activity mActivity;
	private int mShortcutCount = 0;
	/**
	 * Bitmask of slots reloaded by the last checkMissmatch, sent along with shortcut change
	 * notifications.
	 */
	private int mShortcutFlag = 0;
	/**
	 * Sent as the first int argument of the shortcut changed message.
	 */
	public static final int HEADER_SHORTCUT = 7;
	public static final int HEADER_SHORTCUT_ICON = 8;
	public static final int HEADER_SCREEN_SHOT = 9;

	VPInputShortcut(PreferenceFragment fragment) {
		Log.i(TAG, "Created");
		mFragment = fragment;
		mActivity = mFragment.getActivity();
		for (int i = 0; i < mShortCutIdOrder.length; i++) {
			mShortCutIdOrder[i] = -1;
		}
	}

	int getShortcutCount() {
		return mShortcutCount;
	}

	/**
	 * One on-screen slot: its views, its slot index mOrder (also the suffix of its pref keys), and
	 * the package and activity it currently shows, with empty strings meaning none.
	 */
	private class Launcher {
		Launcher(ImageButton image, TextView title, int order) {
			mImage = image;
			mTitle = title;
			mOrder = order;
			mPackageName = "";
			mActivityName = "";
		}

		ImageButton mImage;
		TextView mTitle;
		int mOrder;
		String mPackageName;
		String mActivityName;
	}

	private View.OnClickListener shortCutListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only buttons registered through registerClickListener are in the map; the null check
			// avoids unboxing a missing entry.
			if (mButtonToId.get(v) != null) {
				int id = mButtonToId.get(v);
				Log.i(TAG, "Get launcher : " + id);
				// The picker's choice comes back to onActivityResult under the same request code,
				// which identifies the slot.
				Intent intent = new Intent(mActivity, Home.class);
				mFragment.startActivityForResult(intent, id);
			} else {
				Log.e(TAG, "View is not registered!");
			}
		}
	};

	private void registerClickListener(ImageButton btnShortcut,
			TextView titleShortcut, int requestCode, int index) {
		Log.i(TAG, "registerClickListener");
		// The alpha byte is zero, so the background is fully transparent and only the icon shows.
		btnShortcut.setBackgroundColor(0x00FFFFFF);
		// Registering the same request code again replaces the earlier slot in the map.
		mIdToLauncher.put(requestCode, new Launcher(btnShortcut, titleShortcut,
				index));
		mButtonToId.put(btnShortcut, requestCode);
		btnShortcut.setOnClickListener(shortCutListener);
	}

	/**
	 * Returns false when no launcher is registered for requestCode, and callers then skip saving
	 * prefs.
	 */
	private boolean setIcon(Drawable drawable, int requestCode, String title) {
		boolean result = true;
		Launcher launcher = mIdToLauncher.get(requestCode);
		if (launcher == null) {
			Log.e(TAG, "No launcher registered for Shortcut index!"
					+ requestCode + " of " + mIdToLauncher.size() + " counts");
			result = false;
		} else {
			ImageButton image = launcher.mImage;
			TextView text = launcher.mTitle;
			image.setImageDrawable(Home.getIcon(mActivity, drawable));
			text.setText(title);
		}
		return result;
	}

	/**
	 * Finds the first launcher entry whose activity and package names both match, and loads its
	 * icon and label. With pkgs null it queries all ACTION_MAIN/CATEGORY_LAUNCHER activities
	 * itself. With no match the result's fields keep ShortcutResult's defaults, and callers test
	 * mAppIndex or mDrawable.
	 */
	private static ShortcutResult getPackageResult(List<ResolveInfo> pkgs, Context context,
			String packageName, String activityName) {
		ShortcutResult res = new ShortcutResult();
		int count, i = 0;
		PackageManager pm = context.getPackageManager();
		if (pkgs == null) {
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			pkgs = pm.queryIntentActivities(mainIntent, 0);
		}
		count = pkgs.size();
		int appIndex = -1;
		for (i = 0; i < count; i++) {
			ResolveInfo info = pkgs.get(i);
			if (activityName.equals(info.activityInfo.name)
					&& packageName
							.equals(info.activityInfo.applicationInfo.packageName)) {
				appIndex = i;
				break;
			}
		}
		Log.i(TAG, "App index : " + appIndex);
		if (appIndex >= 0) {
			ResolveInfo info = pkgs.get(appIndex);
			res.mAppIndex = appIndex;
			res.mDrawable = info.activityInfo.loadIcon(pm);
			res.mTitle = (String) info.loadLabel(pm);
		}
		return res;
	}

	/**
	 * With null or empty names the slot is blanked and its prefs are cleared. The Home pair gets the
	 * built-in icon. Any other pair is looked up among pkgs, and its prefs are written only if the
	 * icon was set.
	 */
	private void setShortcutIcon(List<ResolveInfo> pkgs, int requestCode,
			String packageName, String activityName) {
		if (packageName == null || activityName == null
				|| packageName.equals("") || activityName.equals("")) {
			Log.i(TAG, "SetShortcut null - " + requestCode
					+ " package name : " + packageName + ", activity name : "
					+ activityName);
			// The blank slot shows the shortcut_bg placeholder with no title. setIcon's result is
			// not checked here because the map lookup below repeats the same test.
			setIcon(
					mActivity.getDrawable(R.drawable.shortcut_bg),
					requestCode, "");
			Launcher launcher = mIdToLauncher.get(requestCode);
			if (launcher != null) {
				launcher.mPackageName = "";
				launcher.mActivityName = "";
				VPInputConfig.savePref(mActivity, VPInputConfig.PREF_SHORTCUT_PACKAGE
						+ launcher.mOrder, "");
				VPInputConfig.savePref(mActivity, VPInputConfig.PREF_SHORTCUT_ACTIVITY
						+ launcher.mOrder, "");
				Log.d(TAG, "Remove from pref - " + launcher.mOrder);
			} else {
				Log.e(TAG, "error removing package - request code is "
						+ " not in map - " + requestCode);
			}
		} else {
			if (SHORTCUT_HOME_PACKAGE.equals(packageName)
					&& SHORTCUT_HOME_ACTIVITY.equals(activityName)) {
				Log.d(TAG, "Set shortcut icon Home");
				if (setIcon(
						mActivity
								.getDrawable(R.drawable.ic_launcher_home),
						requestCode, mActivity
								.getString(R.string.btn_shortcutHome))) {
					Launcher launcher = mIdToLauncher.get(requestCode);
					if (launcher != null) {
						launcher.mPackageName = packageName;
						launcher.mActivityName = activityName;
						VPInputConfig.savePref(mActivity,
								VPInputConfig.PREF_SHORTCUT_PACKAGE + launcher.mOrder,
								packageName);
						VPInputConfig.savePref(mActivity,
								VPInputConfig.PREF_SHORTCUT_ACTIVITY + launcher.mOrder,
								activityName);
					} else {
						Log.e(TAG, "error saving package - request code is "
								+ " not in map - " + requestCode);
					}
				}
			} else {
				Log.d(TAG, "SetShortcut");
				ShortcutResult res = getPackageResult(pkgs, mActivity,
						packageName, activityName);
				// A missing app, or an app without an icon, leaves the slot's previous icon and
				// prefs untouched.
				if (res.mAppIndex >= 0 && res.mDrawable != null) {
					if (setIcon(res.mDrawable, requestCode, (res.mTitle == null) ? "" : res.mTitle)) {
						Launcher launcher = mIdToLauncher.get(requestCode);
						if (launcher != null) {
							launcher.mPackageName = packageName;
							launcher.mActivityName = activityName;
							VPInputConfig.savePref(mActivity,
									VPInputConfig.PREF_SHORTCUT_PACKAGE + launcher.mOrder,
									packageName);
							VPInputConfig.savePref(mActivity,
									VPInputConfig.PREF_SHORTCUT_ACTIVITY + launcher.mOrder,
									activityName);
						} else {
							Log.e(TAG, "error saving package - request code is "
									+ " not in map - " + requestCode);
						}
					}
					// The loaded drawable's callback is cleared once Home.getIcon has converted it
					// for the button.
					res.mDrawable.setCallback(null);
				}
			}
		}
	}

	/**
	 * Reads the slot's old prefs, overwrites them with the new pair, and notifies only when the
	 * slot goes from empty to filled (added true) or from filled to empty (added false). Replacing
	 * one app with another writes prefs but sends nothing. Example: an empty slot and a picked app
	 * give added true and original false, so a notification is sent.
	 */
	private void saveAndNotifyOnNeeded(int requestCode, boolean added,
			String newPackage, String newActivity) {
		Launcher launcher = mIdToLauncher.get(requestCode);
		if (launcher == null) {
			Log.e(TAG,
					"error saving and notifying shortcut - request code is "
							+ " not in map : " + requestCode + " is added : "
							+ added);
			return;
		}
		// The old values must be read before the saves below overwrite them.
		String packageName = VPInputConfig.getStringPref(mActivity,
				VPInputConfig.PREF_SHORTCUT_PACKAGE + launcher.mOrder);
		String activityName = VPInputConfig.getStringPref(mActivity,
				VPInputConfig.PREF_SHORTCUT_ACTIVITY + launcher.mOrder);

		VPInputConfig.savePref(mActivity,
				VPInputConfig.PREF_SHORTCUT_PACKAGE + launcher.mOrder, newPackage);
		VPInputConfig.savePref(mActivity,
				VPInputConfig.PREF_SHORTCUT_ACTIVITY + launcher.mOrder, newActivity);

		boolean originalMarked = false;
		if (packageName != null && activityName != null
				&& !packageName.equals("") && !activityName.equals("")) {
			originalMarked = true;
		}

		if (added == false && originalMarked == true) {
			Log.i(TAG, "Remove shortcut - notify : " + launcher.mOrder);
		} else if (added == true && originalMarked == false) {
			Log.i(TAG, "Add shortcut - notify : " + launcher.mOrder);
		} else {
			Log.i(TAG, "shortcut - skip to notify : " + launcher.mOrder
					+ ", added : " + added + " original : " + originalMarked);
			return;
		}

		// mNotifyCallback comes from VPInputDataCallback. Without it the prefs are still saved,
		// and only the notification is dropped.
		if (mNotifyCallback == null) {
			Log.i(TAG, "shortcut - skip to notify - NotifyCallback is null");
		} else {
			// The message carries HEADER_SHORTCUT and the current mShortcutFlag, which still holds
			// the bitmask from the last checkMissmatch.
			mNotifyCallback.sendMessage(mNotifyCallback.obtainMessage(
					VPInputService.MESSAGE_SHORTCUT_CHANGED_CALLBACK, HEADER_SHORTCUT, mShortcutFlag));
		}

	}

	/**
	 * Handles the picker's answer for the slot identified by requestCode, and missing extras
	 * become empty strings. Each branch first updates prefs and notifies, then redraws the button.
	 * A non-OK result or null data changes nothing.
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null) {
			String packageName, activityName;
			packageName = data.getStringExtra("package");
			activityName = data.getStringExtra("activity");

			if (packageName == null)
				packageName = "";
			if (activityName == null)
				activityName = "";

			Log.i(TAG, "Request : " + requestCode + " Result : " + resultCode
					+ "\nPackage : " + packageName + "\nActivity : "
					+ activityName + "\nHome : "
					+ data.getBooleanExtra("home", false) + "\n cancel : "
					+ data.getBooleanExtra("cancel", false));

			// Cancel empties the slot. The prefs written by saveAndNotifyOnNeeded are then blanked
			// again by setShortcutIcon with null names.
			if (data.getBooleanExtra("cancel", false)) {
				saveAndNotifyOnNeeded(requestCode, false, packageName,
						activityName);
				setShortcutIcon(null, requestCode, null, null);
			} else if (data.getBooleanExtra("home", false)) {
				saveAndNotifyOnNeeded(requestCode, true, SHORTCUT_HOME_PACKAGE,
						SHORTCUT_HOME_ACTIVITY);
				setShortcutIcon(null, requestCode, SHORTCUT_HOME_PACKAGE,
						SHORTCUT_HOME_ACTIVITY);
			} else {
				saveAndNotifyOnNeeded(requestCode, true,
						packageName,
						activityName);
				// Passes the raw extras, so a missing extra reaches setShortcutIcon as null and
				// blanks the slot instead of looking up an empty name.
				setShortcutIcon(null, requestCode,
						data.getStringExtra("package"),
						data.getStringExtra("activity"));
			}
		}
	}
	
	/**
	 * Resets the slot count and both maps so a rebuilt screen starts again from slot 0. Entries in
	 * mShortCutIdOrder are overwritten by the next addShortCut calls.
	 */
	public void removePreviousShortcut() {
		Log.d(TAG, "Remove previously added shortcuts");
		mShortcutCount = 0;
		mIdToLauncher.clear();
		mButtonToId.clear();
	}

	/**
	 * Adds one slot per request code from start to end inclusive, numbering labels from
	 * keyValueSuffix. Slot indices continue from mShortcutCount, so separate calls share one
	 * numbering. Example: with two slots already added, start 3, end 5, prefix "K" and suffix 1
	 * give labels K1, K2 and K3 for request codes 3, 4 and 5 in slots 2, 3 and 4.
	 */
	public void addShortCut(ViewGroup shortcutLayout, int start, int end,
			String keyValuePrefix, int keyValueSuffix) {
		LayoutInflater inflater = mActivity.getLayoutInflater();
		Log.d(TAG, "add short cut - " + start + " ~ " + end);
		for (int i = start; i <= end; i++) {
			// Stops once MAXIMUM_SHORTCUT slots exist, since mShortCutIdOrder has that many
			// entries.
			if (mShortcutCount >= VPInputConfig.MAXIMUM_SHORTCUT) {
				Log.e(TAG, "Error shortcut count is over 12 + "
						+ keyValuePrefix + ", start : " + start + ", end : "
						+ end);
				break;
			}

			// The view is inflated without attaching it, and is added explicitly once its slot is
			// registered.
			View shortcutView = inflater.inflate(R.layout.shortcutitem,
					shortcutLayout, false);
			TextView textItem = shortcutView.findViewById(R.id.txt_keyvalue);
			textItem.setText(keyValuePrefix
					+ Integer.toString(keyValueSuffix++));

			// The slot index mShortcutCount becomes the launcher's mOrder, and so the suffix of
			// its pref keys.
			mShortCutIdOrder[mShortcutCount] = i;
			registerClickListener(
					shortcutView.findViewById(R.id.btn_shortcut),
					shortcutView.findViewById(R.id.title_shortcut),
					i, mShortcutCount);
			shortcutLayout.addView(shortcutView);
			mShortcutCount++;
		}
	}

	/**
	 * Reloads any slot whose stored prefs differ from what the launcher shows. An emptied pref
	 * differs from the launcher's name, so that slot reloads as blank. Bit i of mShortcutFlag is set
	 * for each reloaded slot, so reloading slots 0 and 2 gives 0b101 = 5.
	 */
	void checkMissmatch(List<ResolveInfo> pkgs) {
		Log.d(TAG, "check missmatch");
		mShortcutFlag = 0;
		// Pref keys use i directly. addShortCut gave slot i an mOrder of i, so these are the same
		// keys that setShortcutIcon writes.
		for (int i = 0; i < mShortcutCount; i++) {
			int requestCode = mShortCutIdOrder[i];
			Launcher launcher = mIdToLauncher.get(requestCode);
			String packageName = VPInputConfig.getStringPref(mActivity,
					VPInputConfig.PREF_SHORTCUT_PACKAGE + i);
			String activityName = VPInputConfig.getStringPref(mActivity,
					VPInputConfig.PREF_SHORTCUT_ACTIVITY + i);
			Log.d(TAG, "check missmatch - " + i + " previous package : "
					+ packageName + ", current package : "
					+ launcher.mPackageName);
			if (!launcher.mPackageName.equals(packageName)
					|| !launcher.mActivityName.equals(activityName)) {
				Log.i(TAG, "check missmatch - " + i
						+ " is not matched, reload from "
						+ launcher.mActivityName + " to " + activityName);
				// Passes the stored pair on, so a cleared pref blanks the slot and a changed one
				// reloads its icon. If pkgs is null, the launcher list is queried again for each
				// reloaded slot.
				setShortcutIcon(pkgs, requestCode, packageName, activityName);
				mShortcutFlag += (1 << i);
			}
		}
	}

	/**
	 * Reads the configured slot count from prefs and accepts only 1 to MAXIMUM_SHORTCUT. A
	 * missing, non-numeric or out-of-range value makes parseInt throw or fails the range test, so
	 * for example "0" or "abc" returns SHORTCUT_MAX.
	 */
	static int getShortcutMaxCount(Context context) {
		String value = VPInputConfig.getStringPref(context,
				VPInputConfig.PREF_SHORTCUT_MAX);
		try {
			int count = Integer.parseInt(value);
			if (count >= 1 && count <= VPInputConfig.MAXIMUM_SHORTCUT) {
				Log.w(TAG, "Shortcut max count : " + count);
				return count;
			}
		} catch (Exception e) {
		}
		return VPInputConfig.SHORTCUT_MAX;
	}

	/**
	 * Builds a bitmask with bit i set for each slot that holds Home or an app still listed as a
	 * launcher activity, and empties the prefs of slots whose app is gone. Example: Home in slot
	 * 1, a listed app in slot 3 and an uninstalled app in slot 0 give 0b1010 = 10, and slot 0 is
	 * cleared.
	 */
	static int updateShortcutFlag(Context context) {
		int flag = 0;
		int count = getShortcutMaxCount(context);
		Log.d(TAG, "getShortcutFlag - count : " + count);
		PackageManager pm = context.getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The launcher list is queried once here and reused for every slot through
		// checkPackageExist.
		List<ResolveInfo> pkgs = pm.queryIntentActivities(mainIntent, 0);

		for (int i = 0; i < count; i++) {
			String packageName = VPInputConfig.getStringPref(context,
					VPInputConfig.PREF_SHORTCUT_PACKAGE + i);
			String activityName = VPInputConfig.getStringPref(context,
					VPInputConfig.PREF_SHORTCUT_ACTIVITY + i);
			if (packageName == null || packageName.equals("")
					|| activityName == null || activityName.equals("")) {
				continue;
			}

			if (SHORTCUT_HOME_PACKAGE.equals(packageName)
					&& SHORTCUT_HOME_ACTIVITY.equals(activityName)) {
				flag += (1 << i);
			} else if (checkPackageExist(pkgs, context, packageName, activityName)) {
				flag += (1 << i);
			} else {
				Log.i(TAG, "updateShortcutFlag fail - index : " + i + "package : "
						+ packageName + "activity : " + activityName);
				VPInputConfig.savePref(context,
						VPInputConfig.PREF_SHORTCUT_PACKAGE + i, "");
				VPInputConfig.savePref(context,
						VPInputConfig.PREF_SHORTCUT_ACTIVITY + i, "");
			}
		}
		Log.d(TAG, "getShortcutFlag - flag : " + String.format("0x%x", flag));
		return flag;
	}

	/**
	 * Uses the same match rule as getPackageResult but only reports whether the pair is a launcher
	 * activity. Null or empty names return false.
	 */
	static boolean checkPackageExist(List<ResolveInfo> pkgs, Context context, String packageName, String activityName) {
		boolean result = false;
		int i, count;
		if (packageName == null || packageName.equals("") || activityName == null
				|| activityName.equals("")) {
			Log.w(TAG, "checkPackageExist - " + packageName + " is not exist");
			return result;
		}
		if (pkgs == null) {
			PackageManager pm = context.getPackageManager();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			pkgs = pm.queryIntentActivities(mainIntent, 0);
		}
		
		count = pkgs.size();
		
		for (i = 0; i < count; i++) {
			ResolveInfo info = pkgs.get(i);
			if (activityName.equals(info.activityInfo.name)
					&& packageName.equals(info.activityInfo.applicationInfo.packageName)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Starts the app stored in slot index, or the home screen for the Home entry. A negative
	 * index, an index not below getShortcutMaxCount, or an empty slot is ignored.
	 */
	static void launchApplication(Context context, int index) {
		Log.i(TAG, "launch app : " + index);
		if (index > VPInputConfig.MAXIMUM_SHORTCUT || index < 0) {
			Log.e(TAG, "Index out of shortcut. ignore command, return!" + index);
			return;
		}

		int maxCount = getShortcutMaxCount(context);
		if (maxCount - 1 < index) {
			Log.w(TAG, "Index out of max count. ignore command." + index);
			return;
		}

		String packageName = VPInputConfig.getStringPref(context,
				VPInputConfig.PREF_SHORTCUT_PACKAGE + index);
		String activityName = VPInputConfig.getStringPref(context,
				VPInputConfig.PREF_SHORTCUT_ACTIVITY + index);
		if (packageName == null || activityName == null
				|| packageName.equals("") || activityName.equals("")) {
			Log.e(TAG, "Error to launch application - pref is null "
					+ packageName + " " + activityName);
			return;
		}

		if (SHORTCUT_HOME_PACKAGE.equals(packageName)
				&& SHORTCUT_HOME_ACTIVITY.equals(activityName)) {
			Log.i(TAG, "launch Home");
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			// NEW_TASK lets the start work from a context that is not an Activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else {
			ActivityManager actManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procList = actManager
					.getRunningAppProcesses();
			// Only the first foreground process in the list is checked. If its process name equals
			// the target package, the launch is skipped; otherwise the loop stops and the app is
			// started.
			if (procList != null) {
				for (ActivityManager.RunningAppProcessInfo currentProc : procList) {
					if (currentProc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						Log.i(TAG, "foreground : " + currentProc.processName
								+ " launch : " + packageName);
						if (packageName.equals(currentProc.processName)) {
							// already running application
							return;
						} else {
							break;
						}
					}
				}
			}
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Targets the stored component explicitly. RESET_TASK_IF_NEEDED lets the system reset
			// an existing task of the app when it is brought forward.
			intent.setClassName(packageName, activityName);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			context.startActivity(intent);
		}
	}

	/**
	 * Static cache filled by onRequestIcons and kept until clearIcons. Entries for empty slots,
	 * and for slots whose app is no longer a launcher activity, stay null.
	 */
	static ShortcutResult results[] = null;
	static final int BITMAP_PAYLOAD_SIZE = 10240;
	
	/**
	 * Drops the cache so the next onRequestIcons rebuilds it from prefs.
	 */
	static void clearIcons() {
		results = null;
	}
	/**
	 * Builds the cache once, sized by getShortcutMaxCount, and returns the same array until
	 * clearIcons, so pref changes made in between are not seen. The launcher list is queried at
	 * most once, and only if some slot is non-empty.
	 */
	static ShortcutResult[] onRequestIcons(Context context) {
		if (results == null) {
			int count = getShortcutMaxCount(context);
			results = new ShortcutResult[count];
			List<ResolveInfo> pkgs = null;
			for (int i = 0; i < count; i++) {
				results[i] = null;
				String packageName = VPInputConfig.getStringPref(context,
						VPInputConfig.PREF_SHORTCUT_PACKAGE + i);
				String activityName = VPInputConfig.getStringPref(context,
						VPInputConfig.PREF_SHORTCUT_ACTIVITY + i);
				Log.d(TAG, "Request icons - " + i + " previous package : "
						+ packageName + ", activity : " + activityName);
				if (packageName != null && !packageName.equals("")
						&& activityName != null && !activityName.equals("")) {
					if (pkgs == null) {
						PackageManager pm = context.getPackageManager();
						Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
						mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						pkgs = pm.queryIntentActivities(mainIntent, 0);
					}
					if (SHORTCUT_HOME_PACKAGE.equals(packageName)
							&& SHORTCUT_HOME_ACTIVITY.equals(activityName)) {
						results[i] = new ShortcutResult();
						results[i].mTitle = context	.getString(R.string.btn_shortcutHome);
						results[i].mBitmap = Home.getIcon(context,
								context.getDrawable(R.drawable.ic_launcher_home));
					} else {
						// A slot whose app is not found, or has no icon, stays null.
						results[i] = getPackageResult(pkgs, context, packageName, activityName);
						if (results[i].mDrawable == null) {
							results[i] = null;
							continue;
						}
						// Only the converted icon is kept. The loaded drawable is detached and
						// dropped.
						results[i].mBitmap = Home.getIcon(context, results[i].mDrawable);
						results[i].mDrawable.setCallback(null);
						results[i].mDrawable = null;
					}
					// parseBitmap runs on every filled entry, Home included.
					results[i].parseBitmap();
				}
			}
			return results;
		}
		return results;
	}
}
