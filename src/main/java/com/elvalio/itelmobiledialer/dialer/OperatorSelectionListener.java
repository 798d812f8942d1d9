package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.AdapterView;

final class OperatorSelectionListener implements AdapterView.OnItemSelectedListener {

	OperatorSelectionListener(TopupAcitivty activity) {
		this.activity = activity;
	}

	public final void onItemSelected(AdapterView adapterview, View view,
                                                                int position, long l) {
		TopupItem item = (TopupItem) activity.operators.get(position);
		activity.operatorIndex = item.itemId;
		activity.operatorName = item.name;
		activity.populateServiceSpinner();
		return;
	}

	public final void onNothingSelected(AdapterView adapterview) {
		activity.operatorIndex = -1;
		activity.populateServiceSpinner();
		return;
	}

	final TopupAcitivty activity;
}
