/*
 * Launches the package's launcher activity inside Robolectric and prints its title, the on/off
 * state of the action-bar switch and the whole preference tree. It then draws the window into a
 * PNG. The test performs these steps in order, and print walks nested preference groups
 * recursively.
 */
package com.lge.vpinput;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android's launcher would, with Robolectric as the host: prints what the
 * settings screen shows and saves a picture of it as target/vpinput-screen.png.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Resolves the launcher entry the way a home screen would, so the test follows the
		// manifest rather than naming an activity class.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup() drives the activity through create, start and resume, so views are laid out
		// before being read and drawn.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();

		System.out.println("Title: " + activity.getTitle());
		// The cast requires the action bar's custom view to be a Switch.
		Switch serviceSwitch = (Switch) activity.getActionBar().getCustomView();
		System.out.println("Service switch: " + (serviceSwitch.isChecked() ? "on" : "off"));
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
				.findFragmentById(android.R.id.content);
		print(fragment.getPreferenceScreen(), "");

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes its size from the laid-out decor view, so drawing must come after
		// setup().
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, which Maven sets to the module
		// root.
		File png = new File("target/vpinput-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved: " + png.getAbsolutePath());
	}

	/**
	 * Depth-first, so each group's children follow it, indented two more spaces; a null summary
	 * prints the title alone.
	 */
	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			System.out.println(indent + preference.getTitle()
					+ (preference.getSummary() == null ? "" : " - " + preference.getSummary()));
			if (preference instanceof PreferenceGroup) {
				print((PreferenceGroup) preference, indent + "  ");
			}
		}
	}
}
