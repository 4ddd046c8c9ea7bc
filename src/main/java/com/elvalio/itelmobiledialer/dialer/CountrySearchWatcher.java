package com.elvalio.itelmobiledialer.dialer;

import android.text.Editable;
import android.text.TextWatcher;

public class CountrySearchWatcher implements TextWatcher {
	private NewRateActivity screen;

	public CountrySearchWatcher(NewRateActivity screen) {
		this.screen = screen;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Refilters on every edit; countryList must hold a CountryAdapter or this cast fails.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		((CountryAdapter) screen.countryList.getAdapter()).filter(s.toString());
	}
}
