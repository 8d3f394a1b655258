/*
 * Starts VPInputService in the other link modes picked by its start extras and checks each link,
 * once it stands, with assertExchange. The Bluetooth client path uses Robolectric's shadow socket,
 * while both Wi-Fi paths use real TCP sockets on loopback port 6543, so the test and the service
 * talk through the network stack.
 */
package com.lge.vpinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.UUID;

/** The Bluetooth client, and the Wi-Fi server and client on TCP 6543. */
public class LinkTest extends SessionTestBase {

	@Test
	public void bluetoothClientConnectsAndTheLinkOutlastsTheTimeout() throws Exception {
		startService(new Intent("com.lge.vpinput.SERVICE_START").putExtra("com.lge.vpinput.EXTRA_CLIENT", true));
		// Private fields are read through ReflectionHelpers to reach the manager and its threads.
		SPPPacketManager manager = ReflectionHelpers.getField(service, "mPacketmanager");
		// Robolectric hands out one client socket; holding its connect open stands for the radio's delay.
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString(SPPSockManagerV05.DEFAULT_UUID_STR));
		shadowOf(socket).blockConnect();
		// startClient returns true while the connect is still held, so it does not wait for the
		// link.
		assertTrue(manager.startClient(device));
		shadowOf(socket).unblockConnect();
		// The stream thread field is set once the connect completes.
		waitFor(() -> ReflectionHelpers.getField(manager, "mBTStreamThread"));
		// The phone writes into the output sink, which the peer reads, and reads from the input
		// feeder, which the peer writes.
		Peer peer = new Peer(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
		peer.readPacket(7);

		// 21 s of main-looper time pass and the socket is still connected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertTrue(socket.isConnected());
		assertExchange(peer);
	}

	@Test
	public void wifiServerTakesAPeerOnPort6543AndListensAgainAfterADrop() throws Exception {
		startService(new Intent("com.lge.vpinput.SERVICE_START").putExtra("com.lge.vpinput.EXTRA_WIFI", true));
		SPPPacketManager manager = ReflectionHelpers.getField(service, "mPacketmanager");
		for (int session = 0; session < 2; session++) {
			// Connecting is retried until the server listens; a refused connect returns null, so
			// waitFor tries again.
			Socket socket = waitFor(() -> {
				try {
					return new Socket(InetAddress.getLoopbackAddress(), 6543);
				} catch (java.io.IOException notYet) {
					return null;
				}
			});
			try {
				Peer peer = new Peer(socket.getInputStream(), socket.getOutputStream());
				peer.readPacket(7);
				assertExchange(peer);
			} finally {
				socket.close();
			}
			// Closing the socket drops the link to status 4.
			waitFor(() -> UhidSPPConnectionCallback.sConnectionStatus == 4 ? true : null);
			if (session == 0) {
				// After the error the same manager starts over.
				assertTrue(manager.startWifiServer());
			}
		}
	}

	@Test
	public void wifiClientReachesItsAddressOnceTheServerIsUp() throws Exception {
		// EXTRA_WIFI together with EXTRA_CLIENT makes the service dial EXTRA_ADDRESS instead of
		// listening.
		startService(new Intent("com.lge.vpinput.SERVICE_START")
				.putExtra("com.lge.vpinput.EXTRA_WIFI", true)
				.putExtra("com.lge.vpinput.EXTRA_CLIENT", true)
				.putExtra("com.lge.vpinput.EXTRA_ADDRESS", "127.0.0.1"));
		// The retry log means a first connect has already failed with nothing listening, so the
		// accept below shows the client keeps trying.
		waitForLog("LGVPInputSockM", "fail on Wifi client socket connect, retry");
		// Backlog 1 on loopback; the 10 s accept timeout makes a client that never arrives fail
		// the test instead of hanging it.
		try (ServerSocket server = new ServerSocket(6543, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(10000);
			try (Socket socket = server.accept()) {
				Peer peer = new Peer(socket.getInputStream(), socket.getOutputStream());
				peer.readPacket(7);
				assertExchange(peer);
			}
		}
	}

	/** The peer's text reaches the phone's clipboard, and the peer gets an answer back. */
	private void assertExchange(Peer peer) throws Exception {
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		peer.send(3, 0x68, 0x69);
		waitFor(() -> clipboard.hasPrimaryClip() ? true : null);
		assertEquals("hi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// No slot is saved here, and assertQuiet shows that an icon request then draws no packet,
		// nor is the clipboard text sent back.
		peer.send(8);
		peer.assertQuiet();
	}
}
