/*
 * Drives the broadcast receiver with Bluetooth state and boot intents, then reads back, in start
 * order, the services it asks for; it also runs VPInputRestartService through Robolectric to time
 * its delayed restarts. Start checks go through the shadow application's queue of started
 * services, so each assertStarted consumes one entry and assertNull shows the queue is empty.
 */
package com.lge.vpinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** Automatic start and stop by VPInputReceiver, and restarts by VPInputRestartService. */
public class AutoStartTest extends SessionTestBase {

	/**
	 * Takes the oldest start not yet checked; a missing EXTRA_FINISH counts as false.
	 */
	private void assertStarted(String action, boolean finish) {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(action, started.getAction());
		assertEquals(finish, started.getBooleanExtra("com.lge.vpinput.EXTRA_FINISH", false));
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Idling the main looper lets the receiver run before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bluetoothAndBootStartOrFinishBothServicesWhenEnabled() {
		Intent on = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
		Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// With no enable status saved, neither Bluetooth coming on nor boot starts anything.
		broadcast(on);
		broadcast(boot);
		assertNull(shadowOf(app).getNextStartedService());

		VPInputConfig.saveEnableStatus(app, true);
		broadcast(on);
		// The restart service is started before the input service.
		assertStarted("com.lge.vpinput.SERVICE_RESTART", false);
		assertStarted("com.lge.vpinput.SERVICE_START", false);
		// In-between states such as STATE_TURNING_ON start nothing.
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
		assertNull(shadowOf(app).getNextStartedService());
		// STATE_OFF sends the same two actions with EXTRA_FINISH set, so the services shut down
		// instead of starting.
		broadcast(off);
		assertStarted("com.lge.vpinput.SERVICE_RESTART", true);
		assertStarted("com.lge.vpinput.SERVICE_START", true);

		broadcast(boot);
		assertStarted("com.lge.vpinput.SERVICE_RESTART", false);
		assertStarted("com.lge.vpinput.SERVICE_START", false);
		// Boot with Bluetooth disabled starts neither service, even while the service is enabled.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		broadcast(boot);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void uhidRestartStartsTheInputServiceASecondLaterUntilFinished() {
		// The restart service must be running, since it is the one that reacts to UhidRestart.
		ServiceController<VPInputRestartService> restart = Robolectric.buildService(VPInputRestartService.class,
				new Intent("com.lge.vpinput.SERVICE_RESTART")).create().startCommand(0, 1);
		broadcast(new Intent("com.lge.vpinput.UhidRestart"));
		// Nothing has started 999 ms after the broadcast and the next millisecond brings
		// SERVICE_START, so the delay is exactly 1000 ms of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		assertNull(shadowOf(app).getNextStartedService());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertStarted("com.lge.vpinput.SERVICE_START", false);

		// With Bluetooth off the delayed start does not happen at all.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		broadcast(new Intent("com.lge.vpinput.UhidRestart"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		broadcast(new Intent("com.lge.vpinput.UhidRestart"));
		// A finish intent arriving inside the delay stops the service and drops the pending start.
		restart.withIntent(new Intent("com.lge.vpinput.SERVICE_RESTART").putExtra("com.lge.vpinput.EXTRA_FINISH", true))
				.startCommand(0, 2);
		assertTrue(shadowOf(restart.get()).isStoppedBySelf());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(app).getNextStartedService());
		// Destroying the service leaves no receiver registered for UhidRestart.
		restart.destroy();
		assertFalse(shadowOf(app).getRegisteredReceivers().stream()
				.anyMatch(wrapper -> wrapper.intentFilter.hasAction("com.lge.vpinput.UhidRestart")));
	}
}
