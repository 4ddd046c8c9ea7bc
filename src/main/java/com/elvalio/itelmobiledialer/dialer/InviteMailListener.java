package com.elvalio.itelmobiledialer.dialer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import com.gcc_phone.tolklite.R;

// Sends the invitation by e-mail, through Gmail when it is installed
public class InviteMailListener implements View.OnClickListener {
	private InviteActivity screen;

	public InviteMailListener(InviteActivity screen) {
		this.screen = screen;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// This type keeps the chooser to mail apps rather than every app that shares text.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, screen.getString(R.string.invite_subject));
		intent.putExtra(Intent.EXTRA_TEXT, screen.getString(R.string.invite_text));
		// Without Gmail, the intent stays open to any mail app.
		if (InviteActivity.isPackageInstalled("com.google.android.gm", screen.getPackageManager())) {
			intent.setPackage("com.google.android.gm");
		}
		try {
			screen.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// no mail app on this phone
			e.printStackTrace();
		}
	}
}
