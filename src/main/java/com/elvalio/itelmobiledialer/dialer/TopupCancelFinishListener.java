package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class TopupCancelFinishListener implements android.content.DialogInterface.OnCancelListener {
	final TopupAcitivty activity;

	TopupCancelFinishListener(TopupAcitivty topupactivity) {
		activity = topupactivity;
	}

	public final void onCancel(DialogInterface dialoginterface) {
		activity.finish();
	}
}
