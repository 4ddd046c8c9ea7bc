package com.elvalio.itelmobiledialer.dialer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

// Opens the app's page in the store
public class MoreRateListener implements View.OnClickListener {
	private NewMoreActivity screen;

	public MoreRateListener(NewMoreActivity screen) {
		this.screen = screen;
	}

	@Override
	public void onClick(View v) {
		// Only a store app handles the market scheme, so a phone without one is caught below.
		try {
			screen.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + screen.getPackageName())));
		} catch (ActivityNotFoundException e) {
			// no store app on this phone
			e.printStackTrace();
		}
	}
}
