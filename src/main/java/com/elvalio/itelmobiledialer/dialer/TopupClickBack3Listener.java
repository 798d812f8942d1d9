/*
 * A click on any of the dialog's buttons calls the activity's onBack3 with no view.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class TopupClickBack3Listener implements android.content.DialogInterface.OnClickListener {
	final TopupAcitivty activity;

	TopupClickBack3Listener(TopupAcitivty activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		activity.onBack3(null);
	}
}
