package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

public class CountryItemClickListener implements AdapterView.OnItemClickListener {
	private NewRateActivity screen;

	public CountryItemClickListener(NewRateActivity screen) {
		this.screen = screen;
	}

	/**
	 * Opens the rates of the tapped country and passes its name as "countryName"; position counts
	 * within the filtered list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(screen, RateDetailsActivity.class);
		intent.putExtra("countryName", (String) parent.getItemAtPosition(position));
		screen.startActivityForResult(intent, 1);
	}
}
