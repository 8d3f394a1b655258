/*
 * Each test connects a peer through connectBluetoothPeer, takes the phone's opening packet 7, then
 * sends packets by header: 1 and 2 reach the uhid device, 3 the clipboard, 4 zeroes the reports
 * and handles the keyguard, 7 launches a slot, 8 asks for icons and 9 watches for screenshots.
 * Results are read from the uhid log file, the logs, secure settings, the clipboard, and the
 * started activities or broadcasts.
 */
package com.lge.vpinput;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/** A peer connected to the Bluetooth server: input, clipboard, shortcuts and screenshots. */
public class BluetoothSessionTest extends SessionTestBase {

	@Test
	public void peerConnectsGetsShortcutFlagsAndDrops() throws Exception {
		setShortcut(1, "com.lge.vpinput", "com.lge.vpinput.Home");
		connectBluetoothPeer();
		// Only slot 1 holds a shortcut and the first payload byte of the opening packet is 2; the
		// service also runs in the foreground with DUEMODE_NOTI_ID.
		assertArrayEquals(new byte[] { 2, 0, 0, 0 }, peer.readPacket(7));
		assertEquals(VPInputService.DUEMODE_NOTI_ID, shadowOf(service).getLastForegroundNotificationId());

		// Closing the peer's stream ends the session: the service stops itself, the status becomes
		// 4, and destroying it broadcasts UhidRestart.
		peer.mToPhone.close();
		waitFor(() -> shadowOf(service).isStoppedBySelf() ? true : null);
		assertEquals(4, UhidSPPConnectionCallback.sConnectionStatus);
		serviceController.destroy();
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(intent -> "com.lge.vpinput.UhidRestart".equals(intent.getAction())));
	}

	@Test
	public void peerDroppingMidPacketEndsTheSession() throws Exception {
		// Cut in a clipboard packet's length, in a report's payload and in a type 5 payload.
		for (byte[] cut : new byte[][] { { 3, 4 }, { 2, 4, 0, 1 }, { 5, 4, 0, 1 } }) {
			connectBluetoothPeer();
			peer.readPacket(7);
			// Writes a header and too few bytes, then closes, so the phone's read ends in the
			// middle of a packet.
			peer.mToPhone.write(cut);
			peer.mToPhone.close();
			waitFor(() -> shadowOf(service).isStoppedBySelf() ? true : null);
			serviceController.destroy();
		}
	}

	@Test
	public void peerKeyboardAndMouseDriveTheUhidDevice() throws Exception {
		startSettings();
		connectBluetoothPeer();
		peer.readPacket(7);
		// Only text after this offset belongs to this test, since the uhid log file can hold
		// earlier lines.
		int logged = uhidLines().length();

		// Header 1 carries a descriptor: it is logged as create with its bytes and turns
		// SHOW_IME_WITH_HARD_KEYBOARD on.
		peer.send(1, 0x05, 0x01, 0x09, 0x06);
		waitFor(() -> Settings.Secure.getInt(app.getContentResolver(), VPInputService.SHOW_IME_WITH_HARD_KEYBOARD, 0) == 1 ? true : null);
		assertTrue(uhidLines().substring(logged).startsWith("create 05 01 09 06\n"));

		// Header 2 payloads reach the device unchanged: a 9-byte report, a 6-byte report and a
		// 5-byte one, which is still written although the decoder logs a length error for it.
		peer.send(2, 0x01, 0x02, 0x00, 0x04, 0x05, 0x00, 0x00, 0x00, 0x00);
		peer.send(2, 0x02, 0x01, 0x05, 0x00, 0x00, 0x00);
		peer.send(2, 0x02, 0x01, 0x05, 0x00, 0x00);
		waitFor(() -> uhidLines().substring(logged).contains("input 02 01 05 00 00\n") ? true : null);
		assertTrue(uhidLines().substring(logged).contains(
				"input 01 02 00 04 05 00 00 00 00\ninput 02 01 05 00 00 00\ninput 02 01 05 00 00\n"));
		// LGVPInputLoger gets one entry per report in send order, so index 2 belongs to the 5-byte
		// report.
		List<String> log = ShadowLog.getLogsForTag("LGVPInputLoger").stream().map(item -> item.msg)
				.collect(Collectors.toList());
		assertTrue(log.get(0).contains("LeftShift        : Y") && log.get(0).contains("Key pressed   : a , b"));
		assertTrue(log.get(1).contains("Button1  : Y") && log.get(1).contains("x        :  5"));
		assertEquals("error - mouse length is not matched", log.get(2));

		// A second descriptor leaves the keypad setting alone: it is turned on only once.
		Settings.Secure.putInt(app.getContentResolver(), VPInputService.SHOW_IME_WITH_HARD_KEYBOARD, 0);
		// The log line shows the 2-byte descriptor was read before the reset is sent.
		peer.send(1, 0x05, 0x01);
		waitForLog("LGVPInputService", "Fd received  : 2bytes");
		// Header 4 with 0 writes an all-zero 9-byte report and an all-zero 6-byte report.
		peer.send(4, 0);
		waitFor(() -> uhidLines().substring(logged).contains("input 01 00 00 00 00 00 00 00 00\ninput 02 00 00 00 00 00\n") ? true : null);
		assertEquals(0, Settings.Secure.getInt(app.getContentResolver(), VPInputService.SHOW_IME_WITH_HARD_KEYBOARD, 0));

		// With the keyguard locked, header 4 with 1 disables the service's KeyguardLock;
		// destroying the service enables it again and ends the uhid log with destroy.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
		peer.send(4, 1);
		waitFor(() -> shadowOf(service.mKeyguardManager.mKeyguardLock).isEnabled() ? null : true);
		serviceController.destroy();
		assertTrue(shadowOf(service.mKeyguardManager.mKeyguardLock).isEnabled());
		assertTrue(uhidLines().endsWith("destroy\n"));
	}

	@Test
	public void clipboardIsSharedBothWays() throws Exception {
		connectBluetoothPeer();
		peer.readPacket(7);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

		// 0x68 and 0x69 are the ASCII bytes of hi; text set from the peer is not sent back to it.
		peer.send(3, 0x68, 0x69);
		waitFor(() -> clipboard.hasPrimaryClip() ? true : null);
		assertEquals("hi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		peer.assertQuiet();

		clipboard.setPrimaryClip(ClipData.newPlainText("note", "from phone"));
		// A clip set on the phone reaches the peer as a header 3 packet of UTF-8 bytes.
		assertArrayEquals("from phone".getBytes(StandardCharsets.UTF_8), peer.readPacket(3));
	}

	@Test
	public void peerLaunchesShortcutSlots() throws Exception {
		installNotesApp();
		setShortcut(0, NOTES.getPackageName(), NOTES.getClassName());
		setShortcut(1, "com.lge.vpinput", "com.lge.vpinput.Home");
		connectBluetoothPeer();
		peer.readPacket(7);

		// Header 7 carries a slot index: slot 0 starts the saved component, and slot 1, holding
		// Home, starts an intent with the home category.
		peer.send(7, 0);
		Intent app0 = waitFor(() -> shadowOf(app).getNextStartedActivity());
		assertEquals(NOTES, app0.getComponent());
		peer.send(7, 1);
		Intent home = waitFor(() -> shadowOf(app).getNextStartedActivity());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

		// Slot 2 has nothing saved and slot 3 lies past the slot count; both are only logged and
		// start nothing.
		peer.send(7, 2);
		waitForLog("VPInputShortcut", "pref is null");
		peer.send(7, 3);
		waitForLog("VPInputShortcut", "Index out of max count");
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void peerGetsShortcutIcons() throws Exception {
		installNotesApp();
		setShortcut(0, "com.lge.vpinput", "com.lge.vpinput.Home");
		setShortcut(1, NOTES.getPackageName(), NOTES.getClassName());
		setShortcut(2, "com.lge.vpinput", "com.lge.vpinput.VPInputActivity");
		connectBluetoothPeer();
		peer.readPacket(7);
		// Disabled while connected: the icons are asked for before the app list change is handled.
		app.getPackageManager().setComponentEnabledSetting(NOTES, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

		// Header 8 with an empty payload asks for icons; the reply's payload 2, 0 matches the two
		// entries that follow, slots 0 and 2, since slot 1's app is disabled.
		peer.send(8);
		assertArrayEquals(new byte[] { 2, 0 }, peer.readPacket(8));
		for (int slot : new int[] { 0, 2 }) {
			// Each entry is the slot byte, an 8-byte size block and then the pixels.
			assertEquals(slot, peer.read(1)[0]);
			byte[] size = peer.read(8);
			// Bytes 0 to 2 hold the pixel byte count little-endian, bytes 4 and 5 the width and 6
			// and 7 the height, and byte 3 is not read; at three bytes a pixel a 48 by 48 icon
			// gives 6912.
			int length = (size[0] & 0xff) | (size[1] & 0xff) << 8 | (size[2] & 0xff) << 16;
			int width = (size[4] & 0xff) | (size[5] & 0xff) << 8;
			int height = (size[6] & 0xff) | (size[7] & 0xff) << 8;
			assertEquals(width * height * 3, length);
			byte[] pixels = peer.read(length);
			if (slot == 0) {
				// ic_launcher_home is a blue disc: blue in the middle, white where it is transparent.
				int middle = ((height / 2) * width + width / 2) * 3;
				assertArrayEquals(new byte[] { (byte) 0xC0, 0x65, 0x15 }, new byte[] { pixels[middle], pixels[middle + 1], pixels[middle + 2] });
				assertArrayEquals(new byte[] { -1, -1, -1 }, new byte[] { pixels[0], pixels[1], pixels[2] });
			}
		}
		peer.assertQuiet();
	}

	@Test
	public void screenshotIsHandedOverOnlyWhileSharingIsOn() throws Exception {
		connectBluetoothPeer();
		peer.readPacket(7);
		Intent saved = new Intent("com.lge.iftttmanager.intent.ifttt.client")
				.putExtra("data", "content://media/external/images/media/7");

		// Header 9 makes the service watch for a saved screenshot; the client broadcast below
		// carries the saved image's content URI.
		peer.send(9);
		waitForLog("VPInputScreenShot", "on screen shot");
		app.sendBroadcast(saved);
		// With PREF_SCREENSHOT_SHARE off it is only logged and no HANDOVER_SEND broadcast goes
		// out.
		waitForLog("VPInputScreenShot", "ScreenShot share is disabled");
		assertFalse(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(intent -> "android.nfc.handover.intent.action.HANDOVER_SEND".equals(intent.getAction())));

		VPInputConfig.setBooleanPref(app, VPInputConfig.PREF_SCREENSHOT_SHARE, true);
		app.sendBroadcast(saved);
		// Once sharing is on, the same broadcast yields HANDOVER_SEND with the image URI and the
		// connected peer device.
		Intent handover = waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
				.filter(intent -> "android.nfc.handover.intent.action.HANDOVER_SEND".equals(intent.getAction()))
				.findFirst().orElse(null));
		assertEquals(Uri.parse("content://media/external/images/media/7"), handover.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(device, handover.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
	}
}
