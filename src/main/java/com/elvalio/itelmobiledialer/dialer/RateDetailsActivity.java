/*
 * Shows rates for one country, passed as the "countryName" extra. It builds a checkRate URL from
 * the billing prefix, the URL-encoded username from preferences and the encoded country, then
 * starts RateFetchTask on the thread pool. Three list views, their backing lists and empty-state
 * texts (rates, mtu, sms) are package-visible fields next to the progress helpers. Tab clicks end
 * the screen with a "switch" extra holding the same values NewRateActivity.onActivityResult
 * dispatches on. Status text and the icon are posted through a Handler. DetailsReceiver listens on
 * the dialpad filter until onDestroy.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gcc_phone.tolklite.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.util.ArrayList;

public class RateDetailsActivity extends Activity {

	String tag = "RateDetailsActivity";
	ProgressDialog progressDialog;
	ListView ratesList;
	ArrayList rateValues = new ArrayList();
	ArrayList rateList = new ArrayList();
	ListView mtuRatesList;
	ArrayList mtuValues = new ArrayList();
	ArrayList mtuRateList = new ArrayList();
	TextView emptyListText = null;
	TextView mtuEmptyListText = null;
	TextView smsEmptyListText = null;
	ListView smsRatesList;
	ArrayList smsRateList = new ArrayList();
	ArrayList smsValues = new ArrayList();
	TextView countryNameView;
	private Handler handler;
	private SharedPreferences prefs;
	public String url = "";
	/**
	 * Computed once, when the class is first used, from SIPProvider.getConfig(), so that config
	 * must be usable by then.
	 */
	static final String rateUrlPrefix = SIPProvider.getConfig().billingUrl + "api/checkRate.jsp?username=";
	private ImageView backButton;
	private String username = ""; 

	private String countryName;
	
	BroadcastReceiver receiver = new DetailsReceiver(this);

	/**
	 * The spinner is indeterminate and can be cancelled with back; the field holds it for
	 * dismissProgress.
	 */
	void showProgress() {
		progressDialog = ProgressDialog.show(this, "", "Wating for rate", true);
		progressDialog.setCancelable(true);
	}

	/**
	 * The null check and reset make repeat calls, including the one in onDestroy, do nothing after
	 * the first.
	 */
	void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_details_activity_new_update);		
		prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		username = prefs.getString("username", "");
		handler = new Handler();
		// Both calls post to handler, so it has to be assigned first.
		setStatusText(ITelMobileDialerGUI.statusText);
		refreshHeader(SIPProvider.registered);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		
		emptyListText = (TextView) findViewById(R.id.emptyListText);
		mtuEmptyListText = (TextView) findViewById(R.id.mtuEmptyListText);
		smsEmptyListText = (TextView) findViewById(R.id.smsEmptyListText);
		// Only the main empty text starts hidden; the mtu and sms ones keep their layout
		// visibility.
		emptyListText.setVisibility(View.GONE);
		
		ratesList = (ListView) findViewById(R.id.rates_list);
		mtuRatesList = (ListView) findViewById(R.id.mtu_rates_list);
		smsRatesList = (ListView) findViewById(R.id.sms_rates_list);
		backButton = (ImageView) findViewById(R.id.iv_back);
		backButton.setOnClickListener(new DetailsBackListener(this));
		countryName = getIntent().getStringExtra("countryName");
		countryNameView = (TextView) findViewById(R.id.country_name);
		countryNameView.setText(countryName);
		// A name of 25 or more characters drops to 18sp; a 24-character name keeps the layout
		// size.
		if (countryName.length() > 24) {
			countryNameView.setTextSize(18.0f);
		}
		// Uri.encode escapes each part, so a username "a b" becomes "a%20b" in the query.
		url = rateUrlPrefix + Uri.encode(username) + "&country=" + Uri.encode(countryName);
		System.out.println(url);

		// The thread pool executor lets this fetch run alongside other AsyncTasks instead of
		// queuing behind them.
		new RateFetchTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		

	}

	public void onClick(View view) {
		switch (view.getId()) {
		// This finishes without setResult, so the caller gets RESULT_CANCELED and switches no tab.
		case R.id.imageIconBack:
			finish();
			break;
		case R.id.tab_history: {
			Intent intent = new Intent();
			intent.putExtra("switch", "recent");
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		}
		case R.id.tab_contact: {
			Intent intent = new Intent();
			intent.putExtra("switch", "contact");
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		}
		case R.id.tab_dialpad: {
			Intent intent = new Intent();
			intent.putExtra("switch", "dialpad");
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		}
		case R.id.tab_rate: {
			Intent intent = new Intent();
			intent.putExtra("switch", "rate");
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		}
		case R.id.tab_more: {
			Intent intent = new Intent();
			intent.putExtra("switch", "more");
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
		}
	}

	@Override
	protected void onDestroy() {
		// a fetch that ends after this screen is gone must not dismiss a dialog that went with it
		dismissProgress();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	public final void setStatusText(String string) {
		handler.post(new DetailsStatusRunnable(this, string));
	}

	public final void refreshHeader(boolean active) {
		TextView headerText = (TextView) findViewById(R.id.header);
		// The header shows the "Display" preference, or an empty string if none is saved.
		headerText.setText(prefs.getString("Display", ""));
		
		int resId;
		if (active) {
			resId = R.drawable.active;
		} else {
			resId = R.drawable.inactive;
		}
		// Posted like the status text, so the icon change runs on the handler's thread.
		handler.post(new DetailsIconRunnable(this, resId));
	}
	
}
