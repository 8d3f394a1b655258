/*
 * A base preference row using the header item layout; after the framework binds the row view,
 * onBindView passes it to each subclass's onBindViewCallback.
 */
package com.lge.vpinput;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

abstract class VPInputPreference extends Preference {
	CompoundButton.OnCheckedChangeListener mListener;
	Switch mSwitch;
	
	public VPInputPreference(Context context) {
		super(context);
		setLayoutResource(R.layout.preference_header_item);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		onBindViewCallback(view);
	}
	
	abstract void onBindViewCallback(View view);
}
