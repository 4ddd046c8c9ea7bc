package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.config.Configuration;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ExtensionCodec;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;

// The codec rules that every transport rests on
public class CodecTest {
	private static final String MESSAGE = "SIP/2.0 200 OK\r\nCSeq: 2 REGISTER\r\nContent-Length: 0\r\n\r\n";
	private final Configuration config = SIPProvider.getConfig();
	/**
	 * Saved at construction and restored after each test, since config is shared by every test.
	 */
	private final boolean xor = config.useXorEncoding;
	private final String extension = config.tcpEncodeExtension;

	@After
	public void restore() {
		config.useXorEncoding = xor;
		config.tcpEncodeExtension = extension;
	}

	@Test
	public void packetsDecodeBackToTheMessageInXorAndHeaderMode() {
		for (boolean mode : new boolean[] {true, false}) {
			config.useXorEncoding = mode;
			ByteArray packet = new ByteArray(2000).append(MESSAGE);
			SIPProvider.obfuscate(packet);
			// In both modes the message must not appear in clear text.
			assertFalse(packet.toString().contains("REGISTER"));
			assertTrue(packet.length >= MESSAGE.length() + config.getHeaderLength());

			// startsWith rather than equals, since bytes may follow the decoded message.
			SIPProvider.decodePacket(packet);
			assertTrue("xor " + mode, packet.toString().startsWith(MESSAGE));
		}
	}

	@Test
	public void extensionCodecIsBase64Under101AndLeavesBytesAloneOtherwise() {
		// Padding to 200 bytes leaves room for the encoded form, which is written in place.
		byte[] data = Arrays.copyOf(MESSAGE.getBytes(), 200);
		config.tcpEncodeExtension = "101";
		int encoded = ExtensionCodec.encode(data, 0, MESSAGE.length());
		// Base64 gives 4 bytes per started 3; the 55-byte message becomes 4 × 19 = 76.
		assertEquals(4 * ((MESSAGE.length() + 2) / 3), encoded);
		assertEquals(MESSAGE.length(), ExtensionCodec.decode(data, 0, encoded));
		assertEquals(MESSAGE, new String(data, 0, MESSAGE.length()));

		// Any other extension leaves length and bytes unchanged, here on 7 bytes from offset 3.
		config.tcpEncodeExtension = "102";
		byte[] before = data.clone();
		assertEquals(7, ExtensionCodec.encode(data, 3, 7));
		assertEquals(7, ExtensionCodec.decode(data, 3, 7));
		assertArrayEquals(before, data);
	}
}
