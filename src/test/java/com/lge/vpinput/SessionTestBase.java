/*
 * Each test starts parts through Robolectric controllers kept in fields, so tearDownParts can
 * close whatever a test left open. Work on the main looper only runs when a test idles it, so
 * every wait goes through waitFor, which idles, checks and sleeps in turn. Peer speaks the packet
 * framing over a pair of streams, from either a shadow Bluetooth socket or a TCP socket;
 * connectBluetoothPeer gets one by reaching into the service's private socket objects.
 */
package com.lge.vpinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/**
 * Starts the app's parts as Android does and plays the peer PC's end of a link.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SessionTestBase {
	static final String PEER_ADDRESS = "00:11:22:33:44:55";

	Application app;
	ServiceController<VPInputService> serviceController;
	ActivityController<VPInputActivity> activityController;
	VPInputService service;
	BluetoothDevice device;
	Peer peer;

	@Before
	public void setUpBluetooth() {
		app = RuntimeEnvironment.getApplication();
		// Bluetooth is on at the start of every test, until a test turns it off.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEER_ADDRESS);
	}

	@After
	public void tearDownParts() throws Exception {
		if (activityController != null) {
			activityController.pause().stop().destroy();
		}
		// The service is destroyed only while its private mFinished flag is false.
		if (serviceController != null && !ReflectionHelpers.<Boolean>getField(service, "mFinished")) {
			serviceController.destroy();
		}
	}

	VPInputActivity startSettings() {
		// The launch intent resolves to the package's launcher activity, so the test enters the
		// screen the way the launcher would.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup runs create, start, postCreate and resume, and makes the activity visible.
		activityController = Robolectric.buildActivity(VPInputActivity.class, launch).setup();
		return activityController.get();
	}

	VPInputService startService(Intent intent) {
		// Creates the service and delivers one start with flags 0 and start id 1.
		serviceController = Robolectric.buildService(VPInputService.class, intent).create().startCommand(0, 1);
		service = serviceController.get();
		return service;
	}

	/** Starts the service as a Bluetooth server and connects the peer to it. */
	Peer connectBluetoothPeer() throws Exception {
		startService(new Intent("com.lge.vpinput.SERVICE_START"));
		// ReflectionHelpers reads the private chain service.mPacketmanager.mSockManager.
		Object sockManager = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mPacketmanager"), "mSockManager");
		// Polls until the server thread exists and holds its listening socket, since only then can
		// a device connect.
		BluetoothServerSocket server = waitFor(() -> {
			Object thread = ReflectionHelpers.getField(sockManager, "mBTServerThread");
			return thread == null ? null : ReflectionHelpers.<BluetoothServerSocket>getField(thread, "mServerSocket");
		});
		// deviceConnected hands the listening socket an incoming connection from the peer device.
		BluetoothSocket socket = shadowOf(server).deviceConnected(device);
		peer = new Peer(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
		// Returns only after connection status 3, so callers can send at once.
		waitFor(() -> UhidSPPConnectionCallback.sConnectionStatus == 3 ? true : null);
		return peer;
	}

	/** Runs the main looper until the call gives a value, for 10 s at most. */
	static <T> T waitFor(Callable<T> check) throws Exception {
		// The 10 s limit is wall-clock time; the looper is idled on each turn because posted work
		// runs only when it is idled.
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = check.call();
			// Callbacks return null for not yet, hence the cond ? true : null pattern in the
			// tests.
			if (value != null) {
				return value;
			}
			Thread.sleep(10);
		}
		// fail throws, so the return after it is never reached.
		fail("timed out");
		return null;
	}

	static void waitForLog(String tag, String text) throws Exception {
		waitFor(() -> ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text)) ? true : null);
	}

	static String uhidLines() throws IOException {
		// Reads the file named by the UHID_STANDIN environment variable, which holds the lines the
		// tests check as uhid output; before the file exists the text is empty.
		Path file = Paths.get(System.getenv("UHID_STANDIN"));
		return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.US_ASCII) : "";
	}

	static void setShortcut(int slot, String packageName, String activityName) {
		// One key per slot: the slot number is appended to each prefix.
		VPInputConfig.savePref(RuntimeEnvironment.getApplication(), VPInputConfig.PREF_SHORTCUT_PACKAGE + slot, packageName);
		VPInputConfig.savePref(RuntimeEnvironment.getApplication(), VPInputConfig.PREF_SHORTCUT_ACTIVITY + slot, activityName);
	}

	static final ComponentName NOTES = new ComponentName("com.example.notes", "com.example.notes.NotesActivity");

	static void installNotesApp() throws Exception {
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Registering the activity with a MAIN/LAUNCHER filter makes it show up in launcher
		// queries, such as the picker's grid.
		packageManager.addActivityIfNotPresent(NOTES);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(NOTES, launcher);
	}

	/** The PC's end of a link: packets are a header byte, a little-endian length and the payload. */
	static class Peer {
		final InputStream mFromPhone;
		final OutputStream mToPhone;

		Peer(InputStream fromPhone, OutputStream toPhone) {
			mFromPhone = fromPhone;
			mToPhone = toPhone;
		}

		void send(int header, int... payload) throws IOException {
			mToPhone.write(header);
			// The length goes low byte first: send(3, 0x68, 0x69) writes 3, 2, 0, 0x68, 0x69, and
			// lengths up to 65535 fit the two bytes.
			mToPhone.write(payload.length & 0xff);
			mToPhone.write(payload.length >> 8);
			for (int b : payload) {
				mToPhone.write(b);
			}
			mToPhone.flush();
		}

		byte[] read(int count) throws Exception {
			byte[] buf = new byte[count];
			int[] got = { 0 };
			// Reads only what is available, so the test thread never blocks and keeps idling the
			// looper; got is an array because the lambda must change it.
			waitFor(() -> {
				int available = mFromPhone.available();
				if (available > 0) {
					// Math.min stops the read at count and leaves later bytes for the next call.
					got[0] += mFromPhone.read(buf, got[0], Math.min(available, count - got[0]));
				}
				return got[0] == count ? true : null;
			});
			return buf;
		}

		/** Reads one packet and checks its header; returns the payload. */
		byte[] readPacket(int header) throws Exception {
			byte[] head = read(3);
			assertEquals(header, head[0]);
			// Little-endian length: header bytes 7, 4, 0 give a 4-byte payload and 7, 0, 1 give
			// 256.
			return read((head[1] & 0xff) + (head[2] & 0xff) * 256);
		}

		void assertQuiet() throws Exception {
			// About 300 ms of idling and sleeping gives the phone time to send anything pending.
			for (int i = 0; i < 30; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertTrue("the phone sent more", mFromPhone.available() == 0);
		}
	}
}
