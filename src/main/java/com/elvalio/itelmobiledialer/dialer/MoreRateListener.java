package com.elvalio.itelmobiledialer.dialer;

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
		screen.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + screen.getPackageName())));
	}
}
