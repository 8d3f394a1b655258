/*
 * Drives VPInputActivity as started by startSettings and checks what the fragment shows, through
 * helpers that find rows by title in the preference ListView. The picker runs as a real Home
 * activity whose result pick hands back to the screen, and tests that also connect a Bluetooth
 * peer check the shortcut flag packet the peer gets after each change. Saved preferences, the
 * action bar switch and the started services are read back directly.
 */
package com.lge.vpinput;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.lge.vpinput.shortcut.Home;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.function.Consumer;

/** The settings screen: service switch, link status, shortcut slots and app list changes. */
public class SettingsScreenTest extends SessionTestBase {

	@Test
	public void launcherIntentShowsSwitchStatusScreenshotShareAndSlots() {
		// Settings are saved before the screen starts, so it reads them when it is created.
		VPInputConfig.saveEnableStatus(app, true);
		VPInputConfig.setBooleanPref(app, VPInputConfig.PREF_SCREENSHOT_SHARE, true);
		setShortcut(1, "com.lge.vpinput", "com.lge.vpinput.Home");
		VPInputActivity activity = startSettings();

		// The action bar's custom view is the service switch, checked from the saved enable
		// status.
		assertTrue(((Switch) activity.getActionBar().getCustomView()).isChecked());
		assertStatus(activity, "Ready", 0xFF008800);
		Switch share = (Switch) row(activity, R.string.title_screen_capture).findViewById(R.id.switchWidget);
		assertTrue(share.isChecked());
		// Turning the switch off is saved at once; the read's default of true shows that a false
		// was stored.
		share.setChecked(false);
		assertFalse(VPInputConfig.getBooleanPref(app, VPInputConfig.PREF_SCREENSHOT_SHARE, true));

		ViewGroup slots = slots(activity);
		// Three slots; each shows its slot number plus one, and an empty slot has an empty title.
		assertEquals(3, slots.getChildCount());
		assertEquals("2", ((TextView) slots.getChildAt(1).findViewById(R.id.txt_keyvalue)).getText().toString());
		assertEquals("Home", title(slots, 1));
		assertEquals("", title(slots, 0));
	}

	@Test
	public void serviceSwitchStartsAndFinishesBothServices() {
		VPInputActivity activity = startSettings();
		Switch serviceSwitch = (Switch) activity.getActionBar().getCustomView();
		assertStatus(activity, "Idle", 0xFF000000);

		serviceSwitch.setChecked(true);
		assertTrue(VPInputConfig.getEnabledStatus(app));
		// Enabling starts SERVICE_START before SERVICE_RESTART, the reverse of the receiver's
		// order.
		assertEquals("com.lge.vpinput.SERVICE_START", shadowOf(app).getNextStartedService().getAction());
		assertEquals("com.lge.vpinput.SERVICE_RESTART", shadowOf(app).getNextStartedService().getAction());
		assertStatus(activity, "Ready", 0xFF008800);

		serviceSwitch.setChecked(false);
		assertFalse(VPInputConfig.getEnabledStatus(app));
		// Disabling sends both actions again, this time with EXTRA_FINISH.
		for (String action : new String[] { "com.lge.vpinput.SERVICE_START", "com.lge.vpinput.SERVICE_RESTART" }) {
			Intent finish = shadowOf(app).getNextStartedService();
			assertEquals(action, finish.getAction());
			assertTrue(finish.getBooleanExtra("com.lge.vpinput.EXTRA_FINISH", false));
		}

		// With Bluetooth off the switch only saves the setting.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		serviceSwitch.setChecked(true);
		assertTrue(VPInputConfig.getEnabledStatus(app));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void statusFollowsTheLinkWhileResumed() throws Exception {
		VPInputActivity activity = startSettings();
		// Statuses 2 and 4 give the texts and colors asserted here; the looper is idled before
		// each check so the update has reached the screen.
		UhidSPPConnectionCallback.update(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertStatus(activity, "Preparing connection", 0xFF0000FF);
		UhidSPPConnectionCallback.update(4);
		shadowOf(Looper.getMainLooper()).idle();
		assertStatus(activity, "Waiting for connection", 0xFF0000FF);

		// With an empty name and no alias the text is just Connected; once an alias is set the
		// device is named.
		shadowOf(device).setName("");
		UhidSPPConnectionCallback.connected(device);
		shadowOf(Looper.getMainLooper()).idle();
		assertStatus(activity, "Connected", 0xFFFF0000);
		shadowOf(device).setAlias("Office PC");
		UhidSPPConnectionCallback.connected(device);
		shadowOf(Looper.getMainLooper()).idle();
		assertStatus(activity, "Connected to Office PC", 0xFFFF0000);

		// A paused screen hears nothing; it reads the status again when resumed.
		activityController.pause();
		UhidSPPConnectionCallback.update(4);
		shadowOf(Looper.getMainLooper()).idle();
		assertStatus(activity, "Connected to Office PC", 0xFFFF0000);
		activityController.resume();
		assertStatus(activity, "Waiting for connection", 0xFF0000FF);
	}

	@Test
	public void shortcutSlotTakesThePickersChoice() throws Exception {
		VPInputActivity activity = startSettings();
		connectBluetoothPeer();
		// No slot is saved, so the first flag byte is 0; it then reads 1, 3 and 2 as slot 0 fills,
		// slot 1 fills and slot 0 empties, one bit per slot.
		assertArrayEquals(new byte[] { 0, 0, 0, 0 }, peer.readPacket(7));
		ViewGroup slots = slots(activity);

		pick(activity, slots, 0, home -> {
			GridView apps = (GridView) home.findViewById(R.id.all_apps);
			// Clicks the grid item labelled VPInput, which is this app's launcher activity.
			for (int i = 0; i < apps.getCount(); i++) {
				View item = apps.getAdapter().getView(i, null, apps);
				if ("VPInput".equals(((TextView) item.findViewById(R.id.label)).getText().toString())) {
					apps.performItemClick(item, i, i);
				}
			}
		});
		assertEquals("com.lge.vpinput.VPInputActivity", VPInputConfig.getStringPref(app, "pref_shortcut_activity0"));
		assertEquals("VPInput", title(slots, 0));
		// The slot button shows a BitmapDrawable for the chosen app.
		assertTrue(((ImageButton) slots.getChildAt(0).findViewById(R.id.btn_shortcut)).getDrawable() instanceof BitmapDrawable);
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, peer.readPacket(7));

		pick(activity, slots, 1, home -> click(home, "Home"));
		assertEquals("com.lge.vpinput.Home", VPInputConfig.getStringPref(app, "pref_shortcut_activity1"));
		assertEquals("Home", title(slots, 1));
		assertArrayEquals(new byte[] { 3, 0, 0, 0 }, peer.readPacket(7));

		// Remove clears the saved package to an empty string.
		pick(activity, slots, 0, home -> click(home, "Remove"));
		assertEquals("", VPInputConfig.getStringPref(app, "pref_shortcut_package0"));
		assertEquals("", title(slots, 0));
		assertArrayEquals(new byte[] { 2, 0, 0, 0 }, peer.readPacket(7));

		// Back from the picker leaves the slot as it is.
		pick(activity, slots, 1, home -> home.onBackPressed());
		assertEquals("Home", title(slots, 1));
		// No flag packet follows a cancelled pick.
		peer.assertQuiet();
	}

	@Test
	public void removedAppLeavesItsSlot() throws Exception {
		installNotesApp();
		setShortcut(0, NOTES.getPackageName(), NOTES.getClassName());
		VPInputActivity activity = startSettings();
		connectBluetoothPeer();
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, peer.readPacket(7));
		ViewGroup slots = slots(activity);
		assertFalse(title(slots, 0).isEmpty());

		// The app is removed from the package manager before the broadcast, so the screen finds it
		// gone.
		shadowOf(app.getPackageManager()).clearIntentFilterForActivity(NOTES);
		shadowOf(app.getPackageManager()).removePackage(NOTES.getPackageName());
		// PACKAGE_REMOVED with a package URI empties the slot, clears its pref and sends the peer
		// flags of 0.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + NOTES.getPackageName())));
		assertArrayEquals(new byte[] { 0, 0, 0, 0 }, peer.readPacket(7));
		assertEquals("", VPInputConfig.getStringPref(app, "pref_shortcut_package0"));
		assertEquals("", title(slots, 0));
	}

	private static void assertStatus(VPInputActivity activity, String text, int color) {
		// The fragment is found at android.R.id.content, and the summary's first
		// ForegroundColorSpan gives the color.
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
		Spanned summary = (Spanned) fragment.findPreference("connection_status").getSummary();
		assertEquals(text, summary.toString());
		assertEquals(color, summary.getSpans(0, summary.length(), ForegroundColorSpan.class)[0].getForegroundColor());
	}

	private static View row(Activity activity, int titleId) {
		// Only rows laid out as ListView children are searched; a missing row fails the test.
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(android.R.id.title);
			if (title != null && activity.getString(titleId).contentEquals(title.getText())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + activity.getString(titleId));
	}

	private static ViewGroup slots(Activity activity) {
		return (ViewGroup) row(activity, R.string.title_shortcut).findViewById(R.id.shortcut_items);
	}

	private static String title(ViewGroup slots, int slot) {
		return ((TextView) slots.getChildAt(slot).findViewById(R.id.title_shortcut)).getText().toString();
	}

	private static void click(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		// Clicks the first view whose text matches, such as the picker's Home or Remove button.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** Taps the slot, runs the picker it starts and hands its result back to the screen. */
	private static void pick(VPInputActivity activity, ViewGroup slots, int slot, Consumer<Home> choice) {
		// The slot button starts the picker for a result, which the shadow records.
		slots.getChildAt(slot).findViewById(R.id.btn_shortcut).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Home home = Robolectric.buildActivity(Home.class, started.intent).setup().get();
		choice.accept(home);
		// Every choice, Back included, must finish the picker before its result is delivered.
		assertTrue(home.isFinishing());
		// receiveResult passes the result code and Intent back to the screen as if the picker had
		// returned; the idle then lets any follow-up work run.
		shadowOf(activity).receiveResult(started.intent, shadowOf(home).getResultCode(), shadowOf(home).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}
}
