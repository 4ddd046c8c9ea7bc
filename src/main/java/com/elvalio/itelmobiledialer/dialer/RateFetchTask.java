package com.elvalio.itelmobiledialer.dialer;

import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.gcc_phone.tolklite.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

// Fetches the country's call, MTU and SMS rates from the billing server into the rate lists
public class RateFetchTask extends AsyncTask<Void, Void, JSONObject> {
	private RateDetailsActivity screen;

	public RateFetchTask(RateDetailsActivity screen) {
		this.screen = screen;
	}

	@Override
	protected void onPreExecute() {
		screen.showProgress();
	}

	/**
	 * Runs off the UI thread; any failure, including an empty response body, becomes null.
	 */
	@Override
	protected JSONObject doInBackground(Void... params) {
		try (Scanner in = new Scanner(new URL(screen.url).openStream(), "UTF-8")) {
			// "\\A" matches only at the start of the input, so the single token is the whole
			// response.
			return new JSONObject(in.useDelimiter("\\A").next());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// An unreachable or garbled billing server is said to be so, not shown as a country without rates
	@Override
	protected void onPostExecute(JSONObject rates) {
		if (rates == null) {
			Toast.makeText(screen, R.string.rates_unavailable, Toast.LENGTH_SHORT).show();
		} else {
			fill(rates.optJSONArray("call"), screen.rateList, screen.ratesList, screen.emptyListText);
			fill(rates.optJSONArray("mtu"), screen.mtuRateList, screen.mtuRatesList, screen.mtuEmptyListText);
			fill(rates.optJSONArray("sms"), screen.smsRateList, screen.smsRatesList, screen.smsEmptyListText);
		}
		screen.dismissProgress();
	}

	/**
	 * Appends to rows without clearing them; a missing section adds nothing, and a list with no
	 * rows shows emptyText.
	 */
	private void fill(JSONArray section, ArrayList rows, ListView list, TextView emptyText) {
		for (int i = 0; section != null && i < section.length(); i++) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("name", section.optJSONObject(i).optString("name"));
			row.put("rate", section.optJSONObject(i).optString("rate"));
			rows.add(row);
		}
		list.setEmptyView(emptyText);
		// Each row's "name" goes in the first text line and its "rate" in the second.
		list.setAdapter(new SimpleAdapter(screen, rows, android.R.layout.simple_list_item_2,
				new String[] {"name", "rate"}, new int[] {android.R.id.text1, android.R.id.text2}));
	}
}
