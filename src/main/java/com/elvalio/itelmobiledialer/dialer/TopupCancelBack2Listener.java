package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class TopupCancelBack2Listener implements android.content.DialogInterface.OnCancelListener {
	final TopupAcitivty activity;

	TopupCancelBack2Listener(TopupAcitivty topupactivity) {
		activity = topupactivity;
	}

	public final void onCancel(DialogInterface dialoginterface) {
		activity.onBack2(null);
	}
}
