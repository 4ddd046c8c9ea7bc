/*
 * Collects a username and password, saves them to the "MobileDialer" preferences, then broadcasts
 * a local request to start registration and shows a spinner while it runs. LoginDialpadReceiver is
 * built with this activity and listens on the dialpad filter from onCreate until onDestroy.
 * finishWithSuccess closes the screen with RESULT_OK. exitApplication also asks the splash screen
 * to exit. The back key asks for confirmation through dialog id 3.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.gcc_phone.tolklite.R;

public class LoginActivity extends Activity {
	SharedPreferences prefs;
	private EditText usernameField;
	private EditText passwordField;
	ProgressDialog progressDialog;
	boolean registering = false;
	
	/**
	 * Built at field initialisation but only registered in onCreate, so it gets nothing before the
	 * screen exists.
	 */
	private BroadcastReceiver dialpadReceiver = new LoginDialpadReceiver(this);
	
	void finishWithSuccess() {
		setResult(RESULT_OK);
		finish();
	}
	
	// Tells the splash screen to exit, then closes this screen
	void exitApplication() {
		Intent intent = new Intent("splash_intent");
		intent.putExtra("exit", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		prefs = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		
		usernameField = (EditText) findViewById(R.id.numberfield);
		passwordField = (EditText) findViewById(R.id.password_field);
		
		LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
	}
	
	public void onOk(View v) {
		String username = usernameField.getText().toString();
		String pwrd = passwordField.getText().toString();
		// If either field is empty, a toast is shown and nothing is saved or sent.
		if (username.length() == 0 || pwrd.length() == 0) {
			Toast.makeText(this, R.string.blank_user_pass_alert, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// commit writes synchronously, so the saved values are in place before the registration
		// broadcast goes out.
		prefs.edit()
			.putString("username", username)
			.putString("password", pwrd)
			.putString("phone", username)
			.commit();
		sendRegistrationIntent();
		progressDialog = new ProgressDialog(this);
		// Touching outside only closes the spinner; the registration broadcast has already been
		// sent.
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.setMessage("Login in progress");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}
	
	private synchronized void sendRegistrationIntent() {
		Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		i.putExtra("start_registration", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// consumed is never set, so this method returns false for every key, back included.
			showDialog(3);
			break;
		}
		return consumed;
	}
	
	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate; without it the local broadcast manager would keep
		// a reference to this finished activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alert = null;
		switch (id) {
		// Id 3 is the one requested on back; any other id yields null. The "no" button has no
		// listener and only closes the dialog.
		case 3:
			alert = new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setMessage(R.string.exit_confirmation)
			.setTitle(R.string.exit_title)
			.setPositiveButton(R.string.yes_button, new ExitConfirmListener(this))
			.setNegativeButton(R.string.no_button, null).create();
			break;
		}
		
		return alert;
	}	
}
