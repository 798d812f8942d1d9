/*
 * Cancelling the dialog reports RESULT_CANCELED, stops any running task and closes the activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.DialogInterface;

final class TopupCancelListener implements android.content.DialogInterface.OnCancelListener {
	final TopupAcitivty activity;

	TopupCancelListener(TopupAcitivty activity) {
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog) {
		activity.setResult(Activity.RESULT_CANCELED);
		// cancel(true) may interrupt the worker thread, and AsyncTask then skips onPostExecute, so
		// that task's dialog and spinner handling does not run after finish.
		if (activity.task != null)
			activity.task.cancel(true);
		activity.finish();
	}
}
