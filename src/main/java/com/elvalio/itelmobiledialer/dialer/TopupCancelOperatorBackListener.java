package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class TopupCancelOperatorBackListener implements android.content.DialogInterface.OnCancelListener {
	final TopupAcitivty activity;

	TopupCancelOperatorBackListener(TopupAcitivty topupactivity) {
		activity = topupactivity;
	}

	public final void onCancel(DialogInterface dialoginterface) {
		activity.onBack3(null);
	}
}
