/*
 * Builds the settings list from R.xml.vpinput_main, kept in the VPInputConfig.PREF_NAME
 * preferences file, then appends two rows made in code to the setting category: a switch tied to
 * PREF_SCREENSHOT_SHARE and a row whose bind callback rebuilds the shortcut slots through
 * mShortcut. The owning screen pushes state in through updateConnectionStatus and updateContent,
 * and activity results are passed on to mShortcut. onCreate must run before either update method,
 * since both use fields it sets.
 */
package com.lge.vpinput;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

/**
 * Settings content: the connection status, the screenshot-share switch and the shortcut slots.
 */
public class VPinputFragment extends PreferenceFragment {
	private static final String KEY_CONNECTION_STATUS = "connection_status";
	private static final String KEY_CATEGORY_SETTING = "category_setting";

	private Preference mStatusPreference;
	private VPInputPreference mScreenShotPreference;
	private VPInputShortcut mShortcut;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before addPreferencesFromResource so the inflated preferences read and write the
		// PREF_NAME file instead of the default shared preferences.
		getPreferenceManager().setSharedPreferencesName(VPInputConfig.PREF_NAME);
		addPreferencesFromResource(R.xml.vpinput_main);
		// Kept so updateConnectionStatus can restyle its summary later.
		mStatusPreference = findPreference(KEY_CONNECTION_STATUS);
		mShortcut = new VPInputShortcut(this);

		mScreenShotPreference = new VPInputPreference(getActivity()) {
			@Override
			void onBindViewCallback(View view) {
				// Hides the shortcut part of the shared row layout, so this row shows only the
				// switch.
				view.findViewById(R.id.shortcut_layout).setVisibility(View.GONE);
				mSwitch = view.findViewById(R.id.switchWidget);
				mSwitch.setVisibility(View.VISIBLE);
				// The listener is detached while the saved value is applied, so setChecked does
				// not fire it and write the same value back; it is attached again right after.
				mSwitch.setOnCheckedChangeListener(null);
				mSwitch.setChecked(VPInputConfig.getBooleanPref(getContext(),
						VPInputConfig.PREF_SCREENSHOT_SHARE, false));
				mSwitch.setOnCheckedChangeListener(mListener);
			}
		};
		// Each toggle is saved straight to PREF_SCREENSHOT_SHARE, which the bind callback and
		// updateContent read back.
		mScreenShotPreference.mListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				VPInputConfig.setBooleanPref(getActivity(), VPInputConfig.PREF_SCREENSHOT_SHARE, isChecked);
			}
		};
		mScreenShotPreference.setTitle(R.string.title_screen_capture);
		mScreenShotPreference.setSummary(R.string.summary_screen_capture);

		VPInputPreference shortcutPreference = new VPInputPreference(getActivity()) {
			@Override
			void onBindViewCallback(View view) {
				view.findViewById(R.id.switchWidget).setVisibility(View.GONE);
				view.findViewById(R.id.shortcut_layout).setVisibility(View.VISIBLE);
				ViewGroup items = view.findViewById(R.id.shortcut_items);
				// The container is emptied first so each bind lays the slots out afresh instead of
				// adding a second set beside the old ones.
				items.removeAllViews();
				mShortcut.removePreviousShortcut();
				mShortcut.addShortCut(items, 0, VPInputShortcut.getShortcutMaxCount(getContext()) - 1, "", 1);
				mShortcut.checkMissmatch(null);
			}
		};
		shortcutPreference.setTitle(R.string.title_shortcut);
		shortcutPreference.setSummary(R.string.summary_shortcut);

		// The cast needs category_setting to be a PreferenceCategory in the XML; both rows made in
		// code go after whatever it already holds.
		PreferenceCategory category = (PreferenceCategory) findPreference(KEY_CATEGORY_SETTING);
		category.addPreference(mScreenShotPreference);
		category.addPreference(shortcutPreference);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed on to mShortcut, whatever its request code.
		mShortcut.onActivityResult(requestCode, resultCode, data);
	}

	void updateConnectionStatus(String status, int color) {
		SpannableString summary = new SpannableString(status);
		// The span covers the whole text, so a status such as Ready is drawn entirely in the given
		// color.
		summary.setSpan(new ForegroundColorSpan(color), 0, summary.length(), 0);
		mStatusPreference.setSummary(summary);
	}

	void updateContent() {
		// mSwitch is set only once the screenshot row has been bound; before that there is nothing
		// to refresh, and the bind itself reads the pref.
		if (mScreenShotPreference.mSwitch != null) {
			mScreenShotPreference.mSwitch.setChecked(VPInputConfig.getBooleanPref(getActivity(),
					VPInputConfig.PREF_SCREENSHOT_SHARE, false));
		}
		mShortcut.checkMissmatch(null);
	}
}
