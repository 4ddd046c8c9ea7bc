package com.elvalio.itelmobiledialer.dialer;

import android.widget.TextView;

import com.gcc_phone.tolklite.R;

/**
 * Sets the details status text; like every view change, it must run on the UI thread.
 */
public class DetailsStatusRunnable implements Runnable {
	private RateDetailsActivity screen;
	private String text;

	public DetailsStatusRunnable(RateDetailsActivity screen, String text) {
		this.screen = screen;
		this.text = text;
	}

	@Override
	public void run() {
		((TextView) screen.findViewById(R.id.status_text)).setText(text);
	}
}
