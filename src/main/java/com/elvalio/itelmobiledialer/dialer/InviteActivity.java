/*
 * Shows the invite screen and hands its back, mail and SMS views to listener objects that each
 * receive this activity. A static helper reports whether a package is installed. The
 * package-private sendSms opens a messaging app with a recipient and text already filled in.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.gcc_phone.tolklite.R;

public class InviteActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite);
		
		findViewById(R.id.back_button_layout).setOnClickListener(new InviteBackListener(this));
		
		findViewById(R.id.mail).setOnClickListener(new InviteMailListener(this));
		
		findViewById(R.id.sms).setOnClickListener(new InviteSmsListener(this));
	}
	
	public static boolean isPackageInstalled(String packagename, PackageManager pm)
	{
		try
		{
			// A missing package makes getPackageInfo throw NameNotFoundException, so the catch is
			// the "not installed" answer.
			pm.getPackageInfo(packagename, 0);
			return true;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
	
	void sendSms(String number, String message)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.putExtra("address", number);
			intent.putExtra("sms_body", message);
			// Both the smsto URI and the extras carry the number. Any failure, such as no app able
			// to take the intent, is printed and not rethrown.
			intent.setData(Uri.parse("smsto:" + number));
			startActivity(intent);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
