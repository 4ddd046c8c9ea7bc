package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.gcc_phone.tolklite.R;
import com.elvalio.itelmobiledialer.util.AppInfo;

import java.util.Calendar;

/**
 * Shows AppInfo.versionName and the current year from the device clock, both read once in
 * onCreate.
 */
public class NewAboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_about);
		
		findViewById(R.id.back_button_layout).setOnClickListener(new AboutBackListener(this));
		
		
		((TextView)findViewById(R.id.aboutAppVersion)).setText(getString(R.string.version_number, AppInfo.versionName));
		
		((TextView)findViewById(R.id.copyrightText)).setText(getString(R.string.copyright_text, Calendar.getInstance().get(Calendar.YEAR)));
	}

}
