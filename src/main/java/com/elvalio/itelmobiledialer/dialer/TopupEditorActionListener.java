/*
 * Lets the keyboard's Go action on a text field advance the form by calling onNext1 with no view.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class TopupEditorActionListener implements android.widget.TextView.OnEditorActionListener {
	final TopupAcitivty activity;

	TopupEditorActionListener(TopupAcitivty activity) {
		this.activity = activity;
	}

	public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		boolean handled;
		if (actionId == EditorInfo.IME_ACTION_GO) {
			activity.onNext1(null);
			handled = true;
		} else {
			// Returning false for any other action leaves it to the field's default handling.
			handled = false;
		}
		return handled;
	}
}
