/*
 * Lists countries with their flags for rate lookup. The names and codes come from the intent's
 * "country_names" and "country_codes" arrays when present, otherwise from CountryData's tables.
 * The search watcher, item click and back listeners each receive this activity. Status text and
 * the registration icon are applied by runnables posted to a Handler. Their first values come from
 * ITelMobileDialerGUI.statusText and SIPProvider.registered. RateReceiver is registered on the
 * dialpad filter until onDestroy. For request 1, onActivityResult reads a "switch" value and tells
 * the parent RootActivity which tab to show.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.gcc_phone.tolklite.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CountryData;

public class NewRateActivity extends Activity {
	String unusedTextB;
	String username;
	String unusedTextC;
	EditText callRateField;
	EditText countryNameField;
	EditText searchField;
	ImageView flagView;
	private Handler handler;
	private SharedPreferences prefs;
	private CountryAdapter adapter;
	ListView countryList;
	private ImageView backButton;

	private String[] countryNames;
	private String[] countryCodes;
	private int[] countryIds;
	/**
	 * Created with this activity at field initialisation; it is registered at the end of onCreate.
	 */
	BroadcastReceiver receiver = new RateReceiver(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);		
		setContentView(R.layout.activity_new_rate);		
			
		username = prefs.getString("username", "");
		flagView = (ImageView) findViewById(R.id.flag);
		callRateField = (EditText) findViewById(R.id.call_rate);
		countryNameField = (EditText) findViewById(R.id.country_name);
		searchField = (EditText) findViewById(R.id.country_search_edittext);
		countryList = (ListView) findViewById(R.id.country_list);

		countryNames = getIntent().getStringArrayExtra("country_names");
		countryCodes = getIntent().getStringArrayExtra("country_codes");
		
		// countryCodes must be non-null and at least as long as countryNames, or the loop throws.
		if (countryNames != null && countryNames.length != 0) {
			countryIds = new int[countryNames.length];
			for (int i = 0; i < countryNames.length; i++) {
				// One flag resource id is looked up per code, so names, ids and codes stay aligned
				// by index in the adapter.
				countryIds[i] = CountryData.getFlag(countryCodes[i]);
			}
			
			adapter = new CountryAdapter(this, countryNames, countryIds, countryCodes);
		}
		else {
			adapter = new CountryAdapter(this, CountryData.countryNames, CountryData.flags, CountryData.countryCodes);
		}
		
		countryList.setAdapter(adapter);
		backButton = (ImageView) findViewById(R.id.iv_back);
		backButton.setOnClickListener(new RateBackListener(this));
		
		countryList.setOnItemClickListener(new CountryItemClickListener(this));
		
		searchField.addTextChangedListener(new CountrySearchWatcher(this));
		
		// Must be created before setCountryName and updateStatusIcon below, since both post to it.
		handler = new Handler();
		
		setCountryName(ITelMobileDialerGUI.statusText);			
		updateStatusIcon(SIPProvider.registered);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
	}
	
	public void onBack(View v) {
		onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Back is sent to onBackPressed and reported as handled; every other key returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			consumed = true;
		}
		
		if (consumed)
			return true;
		else
			return false;
	}

	public final void setCountryName(String string) {
		// Posting defers the update to the thread that created the handler, so callers on other
		// threads can use this.
		handler.post(new RateNameRunnable(this, string));
	}

	public final void updateStatusIcon(boolean active) {
		int resId;
		// For example, true shows R.drawable.active and false shows R.drawable.inactive; the
		// ImageView itself is updated inside the posted runnable.
		if (active) {
			resId = R.drawable.active;
		} else {
			resId = R.drawable.inactive;
		}
		handler.post(new RateIconRunnable(this, resId));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("shetu", "age");
		// Only request 1 with RESULT_OK is handled. In that case data must carry a "switch"
		// string, or equals throws.
		if (requestCode == 1) {
			Log.d("shetu", "majhe");
			if (resultCode == RESULT_OK) {
				Log.d("shetu", "majhe");
				String result = data.getStringExtra("switch");
				if (result.equals("recent")) {
					// The cast assumes this activity runs inside RootActivity; with no parent,
					// getParent returns null and showRecent throws.
					RootActivity parentActivity = (RootActivity) getParent();
					parentActivity.showRecent();
				} else if (result.equals("contact")) {
					RootActivity parentActivity = (RootActivity) getParent();
					parentActivity.showContacts();
				} else if (result.equals("dialpad")) {
					RootActivity parentActivity = (RootActivity) getParent();
					parentActivity.showDialpad();
				} else if (result.equals("rate")) {
					// "rate" asks nothing of the parent, so the current tab stays as it is.
					getParent();
				} else if (result.equals("more")) {
					RootActivity parentActivity = (RootActivity) getParent();
					parentActivity.showMore();
				}
			}
		}
	}

}
