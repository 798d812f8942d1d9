package com.elvalio.itelmobiledialer.phonebook;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

final class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {

	final ContactsFragment fragment;

	SideIndexGestureListener(final ContactsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onDown(final MotionEvent e) {
		return true;
	}

	@Override
	public final boolean onFling(final MotionEvent e1, final MotionEvent e2,
			final float velocityX, final float velocityY) {
		if (e1.getAction() == MotionEvent.ACTION_UP
				|| e2.getAction() == MotionEvent.ACTION_UP) {
			fragment.scrollText.setVisibility(TextView.INVISIBLE);
		}
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public final boolean onScroll(final MotionEvent e1, final MotionEvent e2,
			final float distanceX, final float distanceY) {

		// The distance is previous minus current, so subtracting follows the finger. Example: the
		// finger moves from y 100 to 110, distanceY is -10, and touchY becomes 110.
		ContactsFragment.touchX -= distanceX;
		ContactsFragment.touchY -= distanceY;
		// No jump once the finger moves left of or above the index.
		if (ContactsFragment.touchX >= 0 && ContactsFragment.touchY >= 0) {
			fragment.scrollToTouch();
		}

		if (e1.getAction() == MotionEvent.ACTION_UP
				|| e2.getAction() == MotionEvent.ACTION_UP) {
			fragment.scrollText.setVisibility(TextView.INVISIBLE);
		}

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
