package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class TopupCancelBack3Listener implements android.content.DialogInterface.OnCancelListener {
	final TopupAcitivty activity;

	TopupCancelBack3Listener(TopupAcitivty topupactivity) {
		activity = topupactivity;
	}

	public final void onCancel(DialogInterface dialoginterface) {
		activity.onBack3(null);
	}
}
