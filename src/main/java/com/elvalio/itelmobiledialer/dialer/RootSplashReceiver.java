package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RootSplashReceiver extends BroadcastReceiver {
	private RootActivity screen;

	public RootSplashReceiver(RootActivity screen) {
		this.screen = screen;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other "splash_intent" broadcasts leave the screen open.
		if (intent.hasExtra("exit")) {
			screen.finish();
		}
	}
}
