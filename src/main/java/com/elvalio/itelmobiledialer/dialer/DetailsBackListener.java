package com.elvalio.itelmobiledialer.dialer;

import android.view.View;

public class DetailsBackListener implements View.OnClickListener {
	private RateDetailsActivity screen;

	public DetailsBackListener(RateDetailsActivity screen) {
		this.screen = screen;
	}

	/**
	 * Acts as the system back key would on the rate details screen.
	 */
	@Override
	public void onClick(View v) {
		screen.onBackPressed();
	}
}
