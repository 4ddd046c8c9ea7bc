package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.gcc_phone.tolklite.R;

// The dialpad tab: shows the registration status SIPProvider reports
public class ITelMobileDialerGUI extends Activity {
	/**
	 * The SIPProvider thread writes this and the UI thread reads it, hence volatile; it stays
	 * empty until the first answer.
	 */
	public static volatile String statusText = "";
	static boolean exitOnBack = false;

	TextView statusView;
	private BroadcastReceiver dialpadReceiver = new DialpadStatusReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialpad);
		statusView = (TextView) findViewById(R.id.status_text);
		// Shows any status reached before this screen existed, since that broadcast was missed.
		statusView.setText(statusText);
		LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the manager does not keep a dead screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
		super.onDestroy();
	}
}
