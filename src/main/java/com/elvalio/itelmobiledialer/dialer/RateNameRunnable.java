package com.elvalio.itelmobiledialer.dialer;

public class RateNameRunnable implements Runnable {
	private NewRateActivity screen;
	private String text;

	public RateNameRunnable(NewRateActivity screen, String text) {
		this.screen = screen;
		this.text = text;
	}

	/**
	 * Sets the country name field; it must run on the UI thread.
	 */
	@Override
	public void run() {
		screen.countryNameField.setText(text);
	}
}
