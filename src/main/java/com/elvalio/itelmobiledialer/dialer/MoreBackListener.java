package com.elvalio.itelmobiledialer.dialer;

import android.view.View;

public class MoreBackListener implements View.OnClickListener {
	private NewMoreActivity screen;

	public MoreBackListener(NewMoreActivity screen) {
		this.screen = screen;
	}

	/**
	 * Leaves the More tab through the screen's own goBack.
	 */
	@Override
	public void onClick(View v) {
		screen.goBack();
	}
}
