package com.elvalio.itelmobiledialer.dialer;

import android.widget.ImageView;

import com.gcc_phone.tolklite.R;

/**
 * Sets the details screen's status icon; it touches a view, so it must run on the UI thread.
 */
public class DetailsIconRunnable implements Runnable {
	private RateDetailsActivity screen;
	private int resId;

	public DetailsIconRunnable(RateDetailsActivity screen, int resId) {
		this.screen = screen;
		this.resId = resId;
	}

	@Override
	public void run() {
		((ImageView) screen.findViewById(R.id.status_icon)).setImageResource(resId);
	}
}
