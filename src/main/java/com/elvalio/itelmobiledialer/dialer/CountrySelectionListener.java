/*
 * Copies the chosen country's id and name into the activity; with nothing selected the id becomes
 * -1 while the last name stays.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.AdapterView;

final class CountrySelectionListener implements AdapterView.OnItemSelectedListener {

	CountrySelectionListener(TopupAcitivty activity) {
		this.activity = activity;
	}

	public final void onItemSelected(AdapterView parent, View view,
			int position, long id) {
		TopupItem item = (TopupItem) activity.countries.get(position);
		activity.countryIndex = item.itemId;
		activity.countryName = item.name;
		return;
	}

	public final void onNothingSelected(AdapterView parent) {
		activity.countryIndex = -1;
		return;
	}

	final TopupAcitivty activity;
}
