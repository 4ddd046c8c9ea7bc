package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.util.Arrays;
import java.util.Base64;

// The TCP payload encoding that the configuration's tcpEncodeExtension names: "101" is Base64, done in place
public final class ExtensionCodec {

	public static int encode(byte[] data, int offset, int length) {
		if (!isBase64()) {
			return length;
		}
		// The result is copied back over data, so data needs room past offset + length: 3 bytes
		// encode to 4.
		return copyBack(Base64.getEncoder().encode(Arrays.copyOfRange(data, offset, offset + length)), data, offset);
	}

	public static int decode(byte[] data, int offset, int length) {
		if (!isBase64()) {
			return length;
		}
		// Input that is not valid Base64 throws IllegalArgumentException.
		return copyBack(Base64.getDecoder().decode(Arrays.copyOfRange(data, offset, offset + length)), data, offset);
	}

	private static boolean isBase64() {
		return SIPProvider.getConfig().tcpEncodeExtension.equals("101");
	}

	private static int copyBack(byte[] result, byte[] data, int offset) {
		System.arraycopy(result, 0, data, offset, result.length);
		return result.length;
	}
}
