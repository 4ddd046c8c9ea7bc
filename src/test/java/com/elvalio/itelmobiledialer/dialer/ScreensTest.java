package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.gcc_phone.tolklite.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String started(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Explicit intents give a class name. Implicit ones give the action, a space and the data.
		return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData();
	}

	@Test
	public void launcherOpensLoginWithoutCredentialsAndExitClosesBoth() {
		// Fresh preferences hold no account, so the root asks for the login screen.
		RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
		assertEquals(DialerService.class.getName(), shadowOf(root).getNextStartedService().getComponent().getClassName());
		Intent login = shadowOf(root).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		// Back asks for confirmation. Its positive button finishes the login screen and the root
		// too.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(screen.isFinishing());
		assertTrue(root.isFinishing());
	}

	@Test
	public void loginSavesTheAccountRegistersAndFinishesWhenRegistered() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		List<Intent> requests = new ArrayList<>();
		LocalBroadcastManager.getInstance(login).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				requests.add(intent);
			}
		}, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
		EditText user = (EditText) login.findViewById(R.id.numberfield);
		EditText password = (EditText) login.findViewById(R.id.password_field);
		// The login button is found by position, as the form's third child, so reordering the
		// layout breaks this test.
		ViewGroup form = (ViewGroup) password.getParent();

		user.setText("1001");
		// With the password blank only a toast appears. No registration request is sent, as the
		// count of 1 below shows.
		form.getChildAt(2).performClick();
		assertEquals(login.getString(R.string.blank_user_pass_alert), ShadowToast.getTextOfLatestToast());

		password.setText("secret");
		form.getChildAt(2).performClick();
		// Local broadcasts are delivered through the main looper, so it is drained before
		// counting.
		idle();
		SharedPreferences prefs = login.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		assertEquals("1001", prefs.getString("username", ""));
		assertEquals("secret", prefs.getString("password", ""));
		assertEquals(1, requests.size());
		assertTrue(requests.get(0).hasExtra("start_registration"));

		// registered is static and shared across tests, so it is reset before any assert can fail.
		SIPProvider.registered = true;
		LocalBroadcastManager.getInstance(login).sendBroadcast(new Intent("com.elvalio.dialer.dialpad_intent_filter"));
		idle();
		SIPProvider.registered = false;
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	@Test
	public void dialpadShowsTheStatusItIsSent() {
		ITelMobileDialerGUI dialpad = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
		ITelMobileDialerGUI.statusText = "Registered";
		LocalBroadcastManager.getInstance(dialpad).sendBroadcast(new Intent("com.elvalio.dialer.dialpad_intent_filter"));
		idle();
		// statusText is static too, and it is cleared before asserting for the same reason.
		ITelMobileDialerGUI.statusText = "";
		assertEquals("Registered", ((TextView) dialpad.findViewById(R.id.status_text)).getText().toString());
	}

	@Test
	public void moreItemsOpenTheirScreensAndBackShowsTheDialpad() {
		RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
		root.showMore();
		NewMoreActivity more = Robolectric.buildActivity(NewMoreActivity.class).setup().get();
		// more is built apart from root. The parent link lets its back button switch root's tab.
		shadowOf(more).setParent(root);

		more.findViewById(R.id.settings).performClick();
		assertEquals(LoginActivity.class.getName(), started(more));
		more.findViewById(R.id.invite).performClick();
		assertEquals(InviteActivity.class.getName(), started(more));
		more.findViewById(R.id.rate).performClick();
		// Rate opens the store page for this package through an implicit VIEW intent.
		assertEquals(Intent.ACTION_VIEW + " market://details?id=com.gcc_phone.tolklite", started(more));
		more.findViewById(R.id.about).performClick();
		assertEquals(NewAboutActivity.class.getName(), started(more));
		// a phone without a store app
		shadowOf(more.getApplication()).checkActivities(true);
		more.findViewById(R.id.rate).performClick();

		assertEquals("more", root.getTabHost().getCurrentTabTag());
		more.findViewById(R.id.back_button_layout).performClick();
		assertEquals("dialpad", root.getTabHost().getCurrentTabTag());
	}

	@Test
	public void invitationsGoByMailAndSms() {
		InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
		String text = invite.getString(R.string.invite_text);

		invite.findViewById(R.id.mail).performClick();
		Intent mail = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals(invite.getString(R.string.invite_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));

		invite.findViewById(R.id.sms).performClick();
		Intent sms = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// SMS apps read the text from the sms_body extra.
		assertEquals(text, sms.getStringExtra("sms_body"));

		// a phone without a mail app
		shadowOf(invite.getApplication()).checkActivities(true);
		invite.findViewById(R.id.mail).performClick();
	}

	@Test
	public void aboutShowsTheVersionAndThisYear() throws Exception {
		NewAboutActivity about = Robolectric.buildActivity(NewAboutActivity.class).setup().get();
		// The expected text uses the installed versionName, so it follows the manifest rather than
		// a literal.
		String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		assertEquals(about.getString(R.string.version_number, version), ((TextView) about.findViewById(R.id.aboutAppVersion)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.copyrightText)).getText().toString().contains(year));
	}
}
