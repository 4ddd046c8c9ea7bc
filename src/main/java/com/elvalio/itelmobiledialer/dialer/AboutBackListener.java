package com.elvalio.itelmobiledialer.dialer;

import android.view.View;

public class AboutBackListener implements View.OnClickListener {
	private NewAboutActivity screen;

	public AboutBackListener(NewAboutActivity screen) {
		this.screen = screen;
	}

	/**
	 * Closes the About screen and returns to the screen below it.
	 */
	@Override
	public void onClick(View v) {
		screen.finish();
	}
}
