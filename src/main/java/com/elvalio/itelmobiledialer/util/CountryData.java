package com.elvalio.itelmobiledialer.util;

import com.gcc_phone.tolklite.R;

import java.util.Arrays;
import java.util.Locale;

// The world's countries: ISO codes, English names and flags (the flag art is missing, so one placeholder serves every flag)
public final class CountryData {
	public static final String[] countryCodes = Locale.getISOCountries();
	/**
	 * Index i of all three arrays is the same country, in getISOCountries order.
	 */
	public static final String[] countryNames = new String[countryCodes.length];
	public static final int[] flags = new int[countryCodes.length];

	static {
		for (int i = 0; i < countryCodes.length; i++) {
			countryNames[i] = new Locale("", countryCodes[i]).getDisplayCountry(Locale.ENGLISH);
			flags[i] = R.drawable.flag;
		}
	}

	public static int getFlag(String code) {
		// An unknown or null code gives index -1 and throws ArrayIndexOutOfBoundsException.
		return flags[Arrays.asList(countryCodes).indexOf(code)];
	}
}
