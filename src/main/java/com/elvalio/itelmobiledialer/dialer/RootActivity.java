package com.elvalio.itelmobiledialer.dialer;

import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TabHost;

import com.gcc_phone.tolklite.R;
import com.elvalio.itelmobiledialer.service.DialerService;

// The launcher: the tabs, and the splash that LoginActivity.exitApplication() closes
public class RootActivity extends TabActivity {
	private BroadcastReceiver splashReceiver = new RootSplashReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost();
		// The tab tags are the names that showDialpad and showMore switch to.
		tabHost.addTab(tabHost.newTabSpec("dialpad").setIndicator(getString(R.string.label_dialpad)).setContent(new Intent(this, ITelMobileDialerGUI.class)));
		tabHost.addTab(tabHost.newTabSpec("rate").setIndicator(getString(R.string.label_rate)).setContent(new Intent(this, NewRateActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("more").setIndicator(getString(R.string.label_more)).setContent(new Intent(this, NewMoreActivity.class)));

		LocalBroadcastManager.getInstance(this).registerReceiver(splashReceiver, new IntentFilter("splash_intent"));
		// The service starts first, so saved credentials register whether or not the login screen
		// follows.
		startService(new Intent(this, DialerService.class));
		// With no saved username, the user is sent to log in with request code 1.
		if (getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("username", "").length() == 0) {
			startActivityForResult(new Intent(this, LoginActivity.class), 1);
		}
	}

	void showDialpad() {
		getTabHost().setCurrentTabByTag("dialpad");
	}

	void showMore() {
		getTabHost().setCurrentTabByTag("more");
	}

	// The app has no call log or contacts of its own: the phone's are shown
	void showRecent() {
		view(CallLog.Calls.CONTENT_URI);
	}

	void showContacts() {
		view(ContactsContract.Contacts.CONTENT_URI);
	}

	/**
	 * Opens the uri in whatever app on the phone views it.
	 */
	private void view(Uri uri) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException e) {
			// no app for it on this phone, as on a tablet without a call log
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(splashReceiver);
		super.onDestroy();
	}
}
