package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.AdapterView;

final class TopupTypeSelectionListener implements AdapterView.OnItemSelectedListener {

    private TopupTypeSelectionListener(TopupAcitivty topupactivity) {
        activity = topupactivity;
    }

    TopupTypeSelectionListener(TopupAcitivty topupactivity, byte paramByte) {
        this(topupactivity);
    }

    public final void onItemSelected(AdapterView adapterview, View view, int position, long l) {
        TopupItem item = (TopupItem) activity.services.get(position);
        activity.serviceIndex = item.itemId;
        activity.serviceType = item.name;
        return;
    }

    public final void onNothingSelected(AdapterView adapterview) {
        activity.serviceIndex = -1;
        return;
    }

    final TopupAcitivty activity;
}
