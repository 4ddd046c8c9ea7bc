/*
 * Builds the "more" menu and hands its settings, invite, rate, about and back views to listeners
 * that receive this activity. It reads a serialized StunInfo from the private file STUN_INFO.txt.
 * If that fails it uses a new instance, and it then sets VOIP to true in memory. Back either uses
 * the default behaviour or returns to the parent's dialpad, depending on StunInfo.IM and
 * ITelMobileDialerGUI.exitOnBack.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.os.Bundle;

import com.gcc_phone.tolklite.R;
import com.elvalio.itelmobiledialer.signalling.StunInfo;

import java.io.ObjectInputStream;

public class NewMoreActivity extends Activity {

	StunInfo stunInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_more);
		
		stunInfo = null;
		try{
			ObjectInputStream ois = new ObjectInputStream(openFileInput("STUN_INFO.txt"));
			stunInfo = (StunInfo)ois.readObject();
			ois.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		// A missing file, a read error or a failed cast all leave stunInfo null, so a fresh object
		// is used.
		if (stunInfo == null) stunInfo = new StunInfo();
		// The change stays in memory; nothing here writes it back to the file.
		stunInfo.VOIP = true;
		
		findViewById(R.id.settings).setOnClickListener(new MoreSettingsListener(this));
		
		
		findViewById(R.id.invite).setOnClickListener(new MoreInviteListener(this));
		
		findViewById(R.id.rate).setOnClickListener(new MoreRateListener(this));
		
		findViewById(R.id.about).setOnClickListener(new MoreAboutListener(this));
		findViewById(R.id.back_button_layout).setOnClickListener(new MoreBackListener(this));
	}
	
	@Override
	public void onBackPressed() {
		// The default back behaviour runs only when IM or exitOnBack is true; otherwise the
		// dialpad tab is shown.
		if (stunInfo.IM || ITelMobileDialerGUI.exitOnBack) {
			super.onBackPressed();
		} else {
			goBack();
		}
	}
	
	public final void goBack() {
		// getParent is non-null when this activity is hosted inside RootActivity; standalone, it
		// just finishes.
		RootActivity parent = (RootActivity)getParent();
		if (parent != null) {
			parent.showDialpad();
		} else {
			super.finish();
		}
	}
}
