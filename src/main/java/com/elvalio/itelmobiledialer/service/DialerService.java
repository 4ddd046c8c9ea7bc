package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

// Keeps the phone registered: owns the SIPProvider and the network state the signalling threads read
public class DialerService extends Service {
	public enum ConnectionType { NONE, MOBILE, WIFI, WIMAX, BLUETOOTH, ETHERNET, VPN }

	/**
	 * Set once from the active network in onCreate; other threads read it, hence volatile.
	 */
	public static volatile boolean networkConnected = false;
	public static volatile ConnectionType connectionType = ConnectionType.NONE;

	SIPProvider provider;
	private BroadcastReceiver registrationReceiver = new RegistrationReceiver(this);

	@Override
	public void onCreate() {
		super.onCreate();
		NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network means not connected, with type NONE.
		networkConnected = network != null && network.isConnected();
		connectionType = network == null ? ConnectionType.NONE : connectionTypeOf(network.getType());
		LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

		SharedPreferences prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		// Registration starts only when both username and password are saved; otherwise it waits
		// for a start_registration broadcast.
		if (prefs.getString("username", "").length() != 0 && prefs.getString("password", "").length() != 0) {
			startRegistration();
		}
	}

	/**
	 * TYPE_MOBILE and every type not listed here fall through to MOBILE.
	 */
	private static ConnectionType connectionTypeOf(int type) {
		switch (type) {
		case ConnectivityManager.TYPE_WIFI:
			return ConnectionType.WIFI;
		case ConnectivityManager.TYPE_VPN:
			return ConnectionType.VPN;
		case ConnectivityManager.TYPE_WIMAX:
			return ConnectionType.WIMAX;
		case ConnectivityManager.TYPE_BLUETOOTH:
			return ConnectionType.BLUETOOTH;
		case ConnectivityManager.TYPE_ETHERNET:
			return ConnectionType.ETHERNET;
		default:
			return ConnectionType.MOBILE;
		}
	}

	// (Re)creates the SIPProvider with the saved username and password and registers
	void startRegistration() {
		SharedPreferences prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		// The old provider is shut down first so two never register at once; a new one is made
		// because a Thread starts only once.
		if (provider != null) {
			provider.shutdown();
		}
		provider = new SIPProvider(this, prefs.getString("username", ""), prefs.getString("password", ""));
		provider.start();
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
		// No provider exists when the service never had credentials to register with.
		if (provider != null) {
			provider.shutdown();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}
}
