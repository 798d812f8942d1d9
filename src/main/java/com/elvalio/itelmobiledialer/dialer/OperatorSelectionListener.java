/*
 * Records the chosen operator's id and name on the activity and refills the service spinner, so
 * the top-up types shown always follow the operator. With nothing selected the id becomes -1 and
 * the service spinner is still refreshed.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.AdapterView;

final class OperatorSelectionListener implements AdapterView.OnItemSelectedListener {

	OperatorSelectionListener(TopupAcitivty activity) {
		this.activity = activity;
	}

	public final void onItemSelected(AdapterView parent, View view,
                                                                int position, long id) {
		TopupItem item = (TopupItem) activity.operators.get(position);
		activity.operatorIndex = item.itemId;
		activity.operatorName = item.name;
		activity.populateServiceSpinner();
		return;
	}

	public final void onNothingSelected(AdapterView parent) {
		activity.operatorIndex = -1;
		activity.populateServiceSpinner();
		return;
	}

	final TopupAcitivty activity;
}
