package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.view.View;

// The account is the only setting the app has
public class MoreSettingsListener implements View.OnClickListener {
	private NewMoreActivity screen;

	public MoreSettingsListener(NewMoreActivity screen) {
		this.screen = screen;
	}

	/**
	 * Opens the login screen on top of the More tab.
	 */
	@Override
	public void onClick(View v) {
		screen.startActivity(new Intent(screen, LoginActivity.class));
	}
}
