package com.elvalio.itelmobiledialer.dialer;

import android.view.View;

import com.gcc_phone.tolklite.R;

public class InviteSmsListener implements View.OnClickListener {
	private InviteActivity screen;

	public InviteSmsListener(InviteActivity screen) {
		this.screen = screen;
	}

	/**
	 * Hands the invitation text to sendSms with no recipient number.
	 */
	@Override
	public void onClick(View v) {
		screen.sendSms("", screen.getString(R.string.invite_text));
	}
}
