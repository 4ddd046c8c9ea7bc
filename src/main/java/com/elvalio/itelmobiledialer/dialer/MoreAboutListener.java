package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.view.View;

public class MoreAboutListener implements View.OnClickListener {
	private NewMoreActivity screen;

	public MoreAboutListener(NewMoreActivity screen) {
		this.screen = screen;
	}

	/**
	 * Opens the About screen on top of the More tab.
	 */
	@Override
	public void onClick(View v) {
		screen.startActivity(new Intent(screen, NewAboutActivity.class));
	}
}
