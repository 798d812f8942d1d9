package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class SmsNumberClickListener implements
        android.content.DialogInterface.OnClickListener {
    final SmsActivity activity;
    private final int slotIndex;

    SmsNumberClickListener(SmsActivity smsactivity, int i) {
        activity = smsactivity;
        slotIndex = i;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        String s = (String) activity.numbers.get(i);
        // Strips every non-digit from the chosen entry before passing it on with the slot index.
        activity.onNumberSelected(s.replaceAll("\\D", ""), slotIndex);
    }
}
