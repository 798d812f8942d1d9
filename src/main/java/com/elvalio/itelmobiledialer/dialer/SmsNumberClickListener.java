/*
 * Handles a pick in a number list dialog. It takes entry which from activity.numbers, removes
 * every non-digit and passes the result to onNumberSelected with the slot index fixed at
 * construction.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class SmsNumberClickListener implements
        android.content.DialogInterface.OnClickListener {
    final SmsActivity activity;
    private final int slotIndex;

    SmsNumberClickListener(SmsActivity activity, int slotIndex) {
        this.activity = activity;
        this.slotIndex = slotIndex;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String number = (String) activity.numbers.get(which);
        // Example: "(12) 345-67" becomes "1234567".
        activity.onNumberSelected(number.replaceAll("\\D", ""), slotIndex);
    }
}
