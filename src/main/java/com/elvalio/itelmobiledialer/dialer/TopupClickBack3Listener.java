package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class TopupClickBack3Listener implements android.content.DialogInterface.OnClickListener {
	final TopupAcitivty activity;

	TopupClickBack3Listener(TopupAcitivty topupactivity) {
		activity = topupactivity;
	}

	public final void onClick(DialogInterface dialoginterface, int i) {
		activity.onBack3(null);
	}
}
