package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

public class ExitConfirmListener implements DialogInterface.OnClickListener {
	private LoginActivity screen;

	public ExitConfirmListener(LoginActivity screen) {
		this.screen = screen;
	}

	/**
	 * Whichever button this is set on ends the whole application through LoginActivity.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		screen.exitApplication();
	}
}
