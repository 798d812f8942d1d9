package com.elvalio.itelmobiledialer.phonebook;

import android.view.MotionEvent;
import android.view.View;

/**
 * Records the touch point and returns false, so the row's click handling still runs.
 */
final class ListRowTouchListener implements View.OnTouchListener {

	final ContactCursorAdapter adapter;
	ListRowTouchListener(final ContactCursorAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final boolean onTouch(final View view, final MotionEvent event) {
		ContactsFragment.scrollX = event.getX();
		ContactsFragment.scrollY = event.getY();
		return false;
	}
}
