package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// LoginActivity's "start_registration" request
final class RegistrationReceiver extends BroadcastReceiver {
	final DialerService service;

	RegistrationReceiver(DialerService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts on this action without that extra are ignored.
		if (intent.hasExtra("start_registration")) {
			service.startRegistration();
		}
	}
}
