package com.elvalio.itelmobiledialer.util;

import java.nio.charset.StandardCharsets;

// A byte buffer that the signalling threads fill, frame and hand on without copying
public final class ByteArray {
	public byte[] arr;
	public int offset;
	/**
	 * The valid bytes run from arr[offset] to arr[offset + length - 1].
	 */
	public int length;

	public ByteArray(int capacity) {
		arr = new byte[capacity];
	}

	public final void reset() {
		offset = 0;
		length = 0;
	}

	public final int getLength() {
		return length;
	}

	public final ByteArray append(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		// The array never grows, so text past its end throws. Characters above U+00FF are written
		// as '?'.
		System.arraycopy(bytes, 0, arr, offset + length, bytes.length);
		length += bytes.length;
		return this;
	}

	public final void appendByte(int b) {
		arr[offset + length] = (byte) b;
		length++;
	}

	// Puts other's bytes in front, moving this buffer's bytes back in place while they fit
	public final void prepend(ByteArray other) {
		byte[] target = other.length + length <= arr.length ? arr : new byte[other.length + length];
		// This buffer's bytes move first, so writing other's bytes at the front cannot overwrite
		// them. For example, 10 bytes behind a 4-byte prefix land at 4..13.
		System.arraycopy(arr, offset, target, other.length, length);
		System.arraycopy(other.arr, other.offset, target, 0, other.length);
		arr = target;
		offset = 0;
		length += other.length;
	}

	@Override
	public final String toString() {
		return new String(arr, offset, length, StandardCharsets.ISO_8859_1);
	}
}
