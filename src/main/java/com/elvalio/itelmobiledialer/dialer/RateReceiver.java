package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

public class RateReceiver extends BroadcastReceiver {
	private NewRateActivity screen;

	public RateReceiver(NewRateActivity screen) {
		this.screen = screen;
	}

	/**
	 * Puts SIPProvider's status text in the country name field and updates the registration icon.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		screen.setCountryName(ITelMobileDialerGUI.statusText);
		screen.updateStatusIcon(SIPProvider.registered);
	}
}
