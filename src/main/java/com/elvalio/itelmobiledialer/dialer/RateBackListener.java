package com.elvalio.itelmobiledialer.dialer;

import android.view.View;

public class RateBackListener implements View.OnClickListener {
	private NewRateActivity screen;

	public RateBackListener(NewRateActivity screen) {
		this.screen = screen;
	}

	/**
	 * Passes the clicked view on to the screen's onBack.
	 */
	@Override
	public void onClick(View v) {
		screen.onBack(v);
	}
}
