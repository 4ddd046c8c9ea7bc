package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.List;

// A registration completes over each transport that SIPProvider starts, answered by the switch stand-in
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TransportsTest extends SwitchTest {
	private final String transport;
	private final int socialBypass;
	private final boolean xor;
	private final String extension;

	public TransportsTest(String transport, int socialBypass, boolean xor, String extension) {
		this.transport = transport;
		this.socialBypass = socialBypass;
		this.xor = xor;
		this.extension = extension;
	}

	@Parameters(name = "{0} socialBypass={1} xor={2} extension={3}")
	public static List<Object[]> transports() {
		// Each transport plain, plus tcp with social bypass, with bypass and XOR, and with
		// extension "101".
		return Arrays.asList(new Object[][] {
				{"tcp", 0, false, ""},
				{"tcp", 1, false, ""},
				{"tls", 0, false, ""},
				{"tls2", 0, false, ""},
				{"rtmp", 0, false, ""},
				{"tlssocket", 0, false, ""},
				{"tcpsocket", 0, false, ""},
				{"tcp", 1, true, ""},
				{"tcp", 0, false, "101"},
		});
	}

	@Test
	public void registrationCompletes() throws Exception {
		config.transport = transport;
		config.enableSocialBypass = socialBypass;
		config.useXorEncoding = xor;
		config.tcpEncodeExtension = extension;
		// The switch picks its TCP payload encoding from its own field, so it must match the app's
		// setting.
		switchServer.tcpEncodeExtension = extension;
		switchServer.start();

		assertTrue(register(USER, PASSWORD));
		assertTrue(SIPProvider.registered);
		// With social bypass the switch answers down the phone's PING2U connections
		assertTrue(socialBypass == 0 || switchServer.pingDeliveries.get() > 0);
	}
}
