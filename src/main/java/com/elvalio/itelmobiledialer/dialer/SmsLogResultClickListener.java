package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;

final class SmsLogResultClickListener implements android.content.DialogInterface.OnClickListener {
	final SmsLogActivity activity;

	SmsLogResultClickListener(SmsLogActivity activity1) {
		activity = activity1;
	}

	public final void onClick(DialogInterface dialoginterface, int i) {
		Intent intent = activity.getIntent();
		intent.putExtra("to1", activity.senderNumber);
		activity.setResult(-1, intent);
		activity.finish();
	}
}
