package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class SmsLogClickListener implements
        android.content.DialogInterface.OnClickListener {
    final SmsLogActivity activity;

    SmsLogClickListener(SmsLogActivity smsLogActivity) {
        activity = smsLogActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = activity.getIntent();
        intent.putExtra("compose", activity.messageBody);
        // The message body goes back to the caller under "compose" in the launching intent.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
