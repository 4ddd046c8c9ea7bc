package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Collections;

// Registration over UDP, the transport the settings file names
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends SwitchTest {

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
		assertTrue(register(USER, "wrong"));
		assertFalse(SIPProvider.registered);
		assertEquals("Registration failed: 403 Forbidden", ITelMobileDialerGUI.statusText);
	}

	@Test
	public void alternateAddressIsProbedUntilTheFirstAnswer() throws Exception {
		DatagramSocket alternate = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		config.alternateSignallingAddress = Collections.singletonList((InetSocketAddress) alternate.getLocalSocketAddress());
		DatagramPacket probe = new DatagramPacket(new byte[100], 100);
		alternate.setSoTimeout(2000);

		// The switch answers nothing yet: probes keep coming
		startService(USER, PASSWORD);
		alternate.receive(probe);
		alternate.receive(probe);
		assertEquals("12365478998745463313", new String(probe.getData(), 0, probe.getLength()));

		switchServer.start();
		assertTrue(awaitBroadcast());
		assertTrue(SIPProvider.registered);
		alternate.setSoTimeout(100);
		try {
			while (true) {
				alternate.receive(probe);
			}
		} catch (SocketTimeoutException drained) {
		}
		alternate.setSoTimeout(800);
		try {
			alternate.receive(probe);
			fail("probed after the answer");
		} catch (SocketTimeoutException expected) {
		}
		alternate.close();
	}
}
