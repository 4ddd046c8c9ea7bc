package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

public class DetailsReceiver extends BroadcastReceiver {
	private RateDetailsActivity screen;

	public DetailsReceiver(RateDetailsActivity screen) {
		this.screen = screen;
	}

	/**
	 * Reads SIPProvider's shared static state, since its broadcasts carry no extras.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		screen.setStatusText(ITelMobileDialerGUI.statusText);
		screen.refreshHeader(SIPProvider.registered);
	}
}
