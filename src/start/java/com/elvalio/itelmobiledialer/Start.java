package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The app's start under its host, Robolectric (mvn -q test -Dtest=Start). It builds the manifest's launcher activity,
// then does only what Android does and Robolectric does not: creates the DialerService that RootActivity starts and
// builds the activity that RootActivity opens next (the login it asks for, else its current tab), and prints which
// screen is open and the texts it shows. Android keeps the saved account between runs; -Dusername= -Dpassword= stand for it.
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		if (System.getProperty("username") != null) {
			// The account is committed before the launcher activity is built, so the activity
			// starts with it. A missing password is saved as empty.
			app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
					.putString("username", System.getProperty("username"))
					.putString("password", System.getProperty("password", "")).commit();
		}
		TabActivity root = (TabActivity) build(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// getNextStartedService takes the intent that RootActivity sent, and create() runs the
		// service's onCreate.
		Robolectric.buildService(DialerService.class, shadowOf(root).getNextStartedService()).create();
		Intent next = shadowOf(root).getNextStartedActivity();
		if (next == null) {
			next = shadowOf(shadowOf(root.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		}
		Activity screen = build(next);
		// the time the switch takes to answer the registration
		for (int i = 0; i < 20; i++) {
			// 20 passes of 250 ms give about five seconds. Each idle runs whatever was posted to
			// the main looper in the meantime.
			Thread.sleep(250);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println(screen.getClass().getSimpleName() + " is open over " + root.getClass().getSimpleName() + ". It shows:");
		print(screen.getWindow().getDecorView());
	}

	private static Activity build(Intent intent) throws ClassNotFoundException {
		// The intent must name a component. setup() takes the activity through create, start and
		// resume before it is returned.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	private static void print(View view) {
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field prints its hint. With a null hint it prints nothing.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null) {
				System.out.println("  " + shown);
			}
		}
		// Walks the views depth-first in child order.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}
}
