package com.elvalio.itelmobiledialer.phonebook;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Keeps scrollX/scrollY up to date and hides the letter popup when a gesture ends with UP.
 */
final class RowGestureListener extends GestureDetector.SimpleOnGestureListener {

	final ContactsFragment fragment;

	RowGestureListener(final ContactsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onDown(final MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_UP) {
			fragment.scrollText.setVisibility(TextView.INVISIBLE);
		}

		return true;
	}

	@Override
	public final boolean onFling(final MotionEvent e1, final MotionEvent e2,
			float velocityX, float velocityY) {
		if (e1.getAction() == MotionEvent.ACTION_UP
				|| e2.getAction() == MotionEvent.ACTION_UP) {
			fragment.scrollText.setVisibility(TextView.INVISIBLE);
		}
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public final boolean onScroll(final MotionEvent e1, final MotionEvent e2,
			final float distanceX, final float distanceY) {

		// Same sign rule as the side index: the distance is previous minus current, so subtracting
		// follows the finger.
		ContactsFragment.scrollX -= distanceX;
		ContactsFragment.scrollY -= distanceY;

		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public final boolean onSingleTapUp(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_UP) {
			fragment.scrollText.setVisibility(TextView.INVISIBLE);
		}

		return super.onSingleTapUp(e);
	}
}
