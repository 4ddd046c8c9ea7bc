package com.elvalio.itelmobiledialer.util;

import java.util.Random;

public final class RandomUtil {
	private static final Random random = new Random();

	// A non-negative random int
	public static int nextInt() {
		// The bound is exclusive, so results run from 0 to 2147483646.
		return random.nextInt(Integer.MAX_VALUE);
	}
}
