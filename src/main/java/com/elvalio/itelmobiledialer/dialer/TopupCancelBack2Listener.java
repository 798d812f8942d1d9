/*
 * When the dialog is cancelled, steps the activity back through onBack2, passing no view.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class TopupCancelBack2Listener implements android.content.DialogInterface.OnCancelListener {
	final TopupAcitivty activity;

	TopupCancelBack2Listener(TopupAcitivty activity) {
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog) {
		activity.onBack2(null);
	}
}
