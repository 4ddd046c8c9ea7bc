package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tls.PseudoTlsSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Collections;

import stubs.SwitchServer;

// Registration over UDP, the transport the settings file names, and the rules the transports rest on
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends SwitchTest {

	/**
	 * register is true once the dialpad broadcast arrives; by then the registered flag and the
	 * status text are already set.
	 */
	@Test
	public void savedRightCredentialsRegisterAndBroadcast() throws Exception {
		switchServer.start();
		assertTrue(register(USER, PASSWORD));
		assertTrue(SIPProvider.registered);
		assertEquals("Registered", ITelMobileDialerGUI.statusText);
	}

	@Test
	public void wrongPasswordEndsNotRegisteredAndSaysSo() throws Exception {
		switchServer.start();
		// register reports only that a broadcast came, so a rejected password still returns true;
		// the outcome is in the flag and text below.
		assertTrue(register(USER, "wrong"));
		assertFalse(SIPProvider.registered);
		assertEquals("Registration failed: 403 Forbidden", ITelMobileDialerGUI.statusText);
	}

	@Test
	public void alternateAddressIsProbedUntilTheFirstAnswer() throws Exception {
		// Port 0 lets the system pick a free loopback port, which becomes the only alternate
		// address.
		DatagramSocket alternate = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		config.alternateSignallingAddress = Collections.singletonList((InetSocketAddress) alternate.getLocalSocketAddress());
		DatagramPacket probe = new DatagramPacket(new byte[100], 100);
		alternate.setSoTimeout(2000);

		// The switch answers nothing yet: probes keep coming
		startService(USER, PASSWORD);
		alternate.receive(probe);
		alternate.receive(probe);
		// Only the latest probe is compared, because the same buffer is reused for every receive.
		assertEquals("12365478998745463313", new String(probe.getData(), 0, probe.getLength()));

		switchServer.start();
		assertTrue(awaitBroadcast());
		assertTrue(SIPProvider.registered);
		// Drains probes sent before the answer; the loop ends only after 100 ms with nothing
		// received.
		alternate.setSoTimeout(100);
		try {
			while (true) {
				alternate.receive(probe);
			}
		} catch (SocketTimeoutException drained) {
		}
		// After the drain, 800 ms must pass with no probe at all, or the test fails.
		alternate.setSoTimeout(800);
		try {
			alternate.receive(probe);
			fail("probed after the answer");
		} catch (SocketTimeoutException expected) {
		}
		alternate.close();
	}

	/**
	 * Robolectric's ConnectivityManager then reports an active, connected Wi-Fi network for the
	 * rest of the test.
	 */
	private static void onWifi() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void onWifiAlternateAddressesAreLeftAloneAndUdpStillRegisters() throws Exception {
		onWifi();
		// The test opens no socket on port 9, so a completed registration shows UDP does not
		// depend on this address.
		config.alternateSignallingAddress = Collections.singletonList(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9));
		switchServer.start();
		assertTrue(register(USER, PASSWORD));
		assertTrue(SIPProvider.registered);
	}

	@Test
	public void onWifiSocialBypassCarriesNothingAndTheRegistrationGivesUp() throws Exception {
		onWifi();
		config.transport = "tcp";
		config.enableSocialBypass = 1;
		switchServer.start();

		assertTrue(register(USER, PASSWORD));
		assertEquals(DialerService.ConnectionType.WIFI, DialerService.connectionType);
		assertFalse(SIPProvider.registered);
		assertEquals("No answer from the server", ITelMobileDialerGUI.statusText);
		// Zero deliveries means no response went down a held PING2U connection.
		assertEquals(0, switchServer.pingDeliveries.get());
	}

	@Test
	public void tlsSocketIsReconnectedWhenTheSwitchDropsIt() throws Exception {
		config.transport = "tlssocket";
		switchServer.start();
		assertTrue(register(USER, PASSWORD));
		PseudoTlsSocket dropped = service.get().provider.tlsSocket;

		// The new instance takes the same ports, so the app can only reconnect to it; stop returns
		// once the old ports are free.
		switchServer.stop();
		switchServer = new SwitchServer();
		switchServer.start();
		PseudoTlsSocket reconnected = dropped;
		// Polls up to 100 × 20 ms = 2 s for a different socket that is also connected.
		for (int i = 0; i < 100 && (reconnected == dropped || !reconnected.isConnected()); i++) {
			Thread.sleep(20);
			reconnected = service.get().provider.tlsSocket;
		}
		assertTrue(dropped.isUnusable());
		assertNotSame(dropped, reconnected);
		assertTrue(reconnected.isConnected());
	}
}
