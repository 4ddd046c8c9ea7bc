package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DialpadStatusReceiver extends BroadcastReceiver {
	private ITelMobileDialerGUI screen;

	public DialpadStatusReceiver(ITelMobileDialerGUI screen) {
		this.screen = screen;
	}

	/**
	 * Local broadcasts arrive on the main thread, so the view can be set directly.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		screen.statusView.setText(ITelMobileDialerGUI.statusText);
	}
}
