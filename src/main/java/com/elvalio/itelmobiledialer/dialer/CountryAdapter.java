package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gcc_phone.tolklite.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the countries whose names contain the search text; names and flags are parallel arrays
 * indexed alike.
 */
public class CountryAdapter extends BaseAdapter {
	private Context context;
	private String[] names;
	private int[] flags;
	/**
	 * Holds the indexes into names and flags of the rows now shown, in their original order.
	 */
	private ArrayList<Integer> shown = new ArrayList<Integer>();

	public CountryAdapter(Context context, String[] names, int[] flags, String[] codes) {
		this.context = context;
		this.names = names;
		this.flags = flags;
		// Every name contains the empty text, so the list starts with all countries.
		filter("");
	}

	void filter(String text) {
		shown.clear();
		for (int i = 0; i < names.length; i++) {
			// Locale.ENGLISH keeps case folding the same whatever the phone's language.
			if (names[i].toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
				shown.add(i);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return shown.size();
	}

	@Override
	public Object getItem(int position) {
		return names[shown.get(position)];
	}

	/**
	 * This is the original index, so an id stays with its country across filters.
	 */
	@Override
	public long getItemId(int position) {
		return shown.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(R.layout.country_row, parent, false);
		}
		((ImageView) row.findViewById(R.id.row_flag)).setImageResource(flags[shown.get(position)]);
		((TextView) row.findViewById(R.id.row_name)).setText(names[shown.get(position)]);
		return row;
	}
}
