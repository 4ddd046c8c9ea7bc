package com.elvalio.itelmobiledialer.dialer;

public class RateIconRunnable implements Runnable {
	private NewRateActivity screen;
	private int resId;

	public RateIconRunnable(NewRateActivity screen, int resId) {
		this.screen = screen;
		this.resId = resId;
	}

	/**
	 * Sets the rate tab's flag; it must run on the UI thread.
	 */
	@Override
	public void run() {
		screen.flagView.setImageResource(resId);
	}
}
