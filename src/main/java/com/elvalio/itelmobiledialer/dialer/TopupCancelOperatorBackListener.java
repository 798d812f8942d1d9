/*
 * Cancelling this dialog also returns the activity to its onBack3 step, passing no view.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class TopupCancelOperatorBackListener implements android.content.DialogInterface.OnCancelListener {
	final TopupAcitivty activity;

	TopupCancelOperatorBackListener(TopupAcitivty activity) {
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog) {
		activity.onBack3(null);
	}
}
