/*
 * Closes the whole activity when the dialog is cancelled, instead of stepping back one screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class TopupCancelFinishListener implements android.content.DialogInterface.OnCancelListener {
	final TopupAcitivty activity;

	TopupCancelFinishListener(TopupAcitivty activity) {
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}
