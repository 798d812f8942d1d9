package com.elvalio.itelmobiledialer.dialer;

import android.view.KeyEvent;
import android.widget.TextView;

final class TopupEditorActionListener implements android.widget.TextView.OnEditorActionListener {
	final TopupAcitivty activity;

	TopupEditorActionListener(TopupAcitivty topupactivity) {
		activity = topupactivity;
	}

	public final boolean onEditorAction(TextView textview, int i, KeyEvent keyevent) {
		boolean flag;
		if (i == 2) {
			activity.onNext1(null);
			flag = true;
		} else {
			flag = false;
		}
		return flag;
	}
}
