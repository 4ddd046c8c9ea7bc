package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

// SIPProvider's final answer to the login in progress
public class LoginDialpadReceiver extends BroadcastReceiver {
	private LoginActivity screen;

	public LoginDialpadReceiver(LoginActivity screen) {
		this.screen = screen;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// the service also answers registrations the user did not start here
		if (screen.progressDialog == null) {
			return;
		}
		// Clearing the dialog turns a second answer to the same login into a no-op.
		screen.progressDialog.dismiss();
		screen.progressDialog = null;
		// The outcome is read from SIPProvider's static state, not from the intent.
		if (SIPProvider.registered) {
			screen.finishWithSuccess();
		} else {
			Toast.makeText(screen, ITelMobileDialerGUI.statusText, Toast.LENGTH_SHORT).show();
		}
	}
}
