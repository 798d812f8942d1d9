/*
 * Stores the chosen top-up type's id and name as the activity's serviceIndex and serviceType,
 * which the validation request later sends; clearing the selection sets the id to -1 but keeps the
 * name.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.AdapterView;

final class TopupTypeSelectionListener implements AdapterView.OnItemSelectedListener {

    TopupTypeSelectionListener(TopupAcitivty activity) {
        this.activity = activity;
    }

    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        TopupItem item = (TopupItem) activity.services.get(position);
        activity.serviceIndex = item.itemId;
        activity.serviceType = item.name;
        return;
    }

    public final void onNothingSelected(AdapterView parent) {
        activity.serviceIndex = -1;
        return;
    }

    final TopupAcitivty activity;
}
