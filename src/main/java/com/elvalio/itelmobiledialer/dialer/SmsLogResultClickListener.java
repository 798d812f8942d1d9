/*
 * On a dialog click, returns the activity's sender number to the caller as the "to1" extra on its
 * own starting intent with RESULT_OK, then closes the activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class SmsLogResultClickListener implements android.content.DialogInterface.OnClickListener {
	final SmsLogActivity activity;

	SmsLogResultClickListener(SmsLogActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		Intent intent = activity.getIntent();
		intent.putExtra("to1", activity.senderNumber);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
}
