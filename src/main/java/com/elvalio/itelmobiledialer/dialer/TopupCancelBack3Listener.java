/*
 * When the dialog is cancelled, steps the activity back through onBack3, passing no view.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class TopupCancelBack3Listener implements android.content.DialogInterface.OnCancelListener {
	final TopupAcitivty activity;

	TopupCancelBack3Listener(TopupAcitivty activity) {
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog) {
		activity.onBack3(null);
	}
}
