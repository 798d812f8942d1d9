package com.elvalio.itelmobiledialer.phonebook;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

final class SideIndexTouchListener implements View.OnTouchListener {

	final ContactsFragment fragment;

	SideIndexTouchListener(final ContactsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onTouch(final View view, final MotionEvent event) {
		// Stored in shared static fields so scrollToTouch and the gesture listener use the same
		// point.
		ContactsFragment.touchX = event.getX();
		ContactsFragment.touchY = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_MOVE) {
			fragment.sideIndex
					.setBackgroundResource(R.drawable.phonebook_sideindex_pressed);
		}
		// Runs for every action, including UP, so a single tap also jumps the list.
		fragment.scrollToTouch();
		if (event.getAction() == MotionEvent.ACTION_UP) {
			fragment.scrollText.setVisibility(TextView.INVISIBLE);
			fragment.sideIndex
					.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
		}
		// The gesture listener's onDown returns true, which keeps the rest of the gesture coming
		// to this view.
		return fragment.gestureDetector.onTouchEvent(event);
	}
}
