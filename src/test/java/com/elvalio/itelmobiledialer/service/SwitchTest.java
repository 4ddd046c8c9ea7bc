package com.elvalio.itelmobiledialer.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.config.Configuration;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;

import stubs.SwitchServer;

// Registration through DialerService as the app joins it, against the switch stand-in on loopback
public abstract class SwitchTest {
	static final String USER = "46701234567";
	static final String PASSWORD = "tolk123";

	/**
	 * config is SIPProvider's shared object, so whatever a test changes carries into the next test
	 * unless stopAll puts it back.
	 */
	final Configuration config = SIPProvider.getConfig();
	SwitchServer switchServer;
	ServiceController<DialerService> service;
	Intent dialpadBroadcast;
	/**
	 * JUnit makes a new instance per test, so dialpadBroadcast starts null in each test.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			dialpadBroadcast = intent;
		}
	};

	@Before
	public void createSwitch() throws IOException {
		switchServer = new SwitchServer();
		// If this action differs from the one the service sends, awaitBroadcast always runs out.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
	}

	@After
	public void stopAll() throws InterruptedException {
		if (service != null) {
			// service stays null in a test that never started it.
			service.destroy();
		}
		switchServer.stop();
		// A fresh Configuration supplies the defaults; only the fields tests change are copied
		// back into the shared config.
		Configuration settings = new Configuration();
		config.transport = settings.transport;
		config.enableSocialBypass = settings.enableSocialBypass;
		config.useXorEncoding = settings.useXorEncoding;
		config.tcpEncodeExtension = settings.tcpEncodeExtension;
		config.alternateSignallingAddress = settings.alternateSignallingAddress;
	}

	// Saves the credentials as LoginActivity does and creates the service that RootActivity starts
	void startService(String user, String password) {
		// commit writes synchronously, so the service created next already sees the credentials.
		RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
				.putString("username", user).putString("password", password).commit();
		service = Robolectric.buildService(DialerService.class).create();
	}

	boolean awaitBroadcast() throws InterruptedException {
		// Waits up to 400 × 25 ms = 10 s; idling the main looper runs what other threads posted to
		// it, including the broadcast delivery.
		for (int i = 0; i < 400 && dialpadBroadcast == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return dialpadBroadcast != null;
	}

	/**
	 * True means a broadcast arrived, not that registration succeeded.
	 */
	boolean register(String user, String password) throws InterruptedException {
		startService(user, password);
		return awaitBroadcast();
	}
}
