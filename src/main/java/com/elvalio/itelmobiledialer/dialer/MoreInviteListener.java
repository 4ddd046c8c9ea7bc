package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.view.View;

public class MoreInviteListener implements View.OnClickListener {
	private NewMoreActivity screen;

	public MoreInviteListener(NewMoreActivity screen) {
		this.screen = screen;
	}

	/**
	 * Opens the invite screen on top of the More tab.
	 */
	@Override
	public void onClick(View v) {
		screen.startActivity(new Intent(screen, InviteActivity.class));
	}
}
