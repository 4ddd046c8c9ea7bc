package com.elvalio.itelmobiledialer.dialer;

import android.view.View;

public class InviteBackListener implements View.OnClickListener {
	private InviteActivity screen;

	public InviteBackListener(InviteActivity screen) {
		this.screen = screen;
	}

	/**
	 * Closes the invite screen and goes back to the one below it.
	 */
	@Override
	public void onClick(View v) {
		screen.finish();
	}
}
