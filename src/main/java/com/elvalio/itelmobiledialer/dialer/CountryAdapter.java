/*
 * Feeds the activity's countries list into a spinner, showing each TopupItem's name as a single
 * TextView row. The closed spinner uses spinner_item and the open drop-down uses
 * spinner_dropdown_item. Both are built by one helper that reads the activity's list on every
 * call, so the list's current contents decide what is shown, and each position doubles as its row
 * id.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

final class CountryAdapter extends BaseAdapter {

	CountryAdapter(TopupAcitivty activity) {
		this.activity = activity;
	}

	private View createItemView(int position, View convertView,
			ViewGroup parent, int resId) {
		// An existing row is reused as it is; a new one is inflated, and its root must be a
		// TextView for the cast below.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(resId, null);
		}
		((TextView) convertView)
				.setText(((TopupItem) activity.countries.get(position)).name);
		return convertView;
	}

	public final int getCount() {
		return activity.countries.size();
	}

	public final View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		return createItemView(position, convertView, parent,
				R.layout.spinner_dropdown_item);
	}

	public final Object getItem(int position) {
		return activity.countries.get(position);
	}

	public final long getItemId(int position) {
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		return createItemView(position, convertView, parent,
				R.layout.spinner_item);
	}

	final TopupAcitivty activity;
}
