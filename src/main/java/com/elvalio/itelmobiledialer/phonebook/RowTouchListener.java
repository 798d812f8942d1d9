package com.elvalio.itelmobiledialer.phonebook;

import android.view.MotionEvent;
import android.view.View;

/**
 * Records the touch point and returns false, so clicks still reach the row's own listeners.
 */
final class RowTouchListener implements View.OnTouchListener {

	final ContactCursorAdapter adapter;
	RowTouchListener(final ContactCursorAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final boolean onTouch(final View view, final MotionEvent event) {
		ContactsFragment.scrollX = event.getX();
		ContactsFragment.scrollY = event.getY();
		return false;
	}
}
