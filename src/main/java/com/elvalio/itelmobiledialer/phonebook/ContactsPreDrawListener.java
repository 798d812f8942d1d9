package com.elvalio.itelmobiledialer.phonebook;

import android.view.ViewTreeObserver;
import android.widget.TextView;

final class ContactsPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

	final ContactsFragment fragment;

	ContactsPreDrawListener(final ContactsFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Clears the flag before rebuilding, so the index is built once per refresh. Returning true
	 * lets the draw go ahead.
	 */
	@Override
	public final boolean onPreDraw() {
		if (ContactsFragment.refreshNeeded) {
			ContactsFragment.refreshNeeded = false;
			fragment.sideIndex.loadSideIndex(CustomLinearLayout
					.buildSideIndex(ContactsHelper.queryPhoneContacts(ContactsFragment.context),
							"display_name"));
			fragment.scrollText.setVisibility(TextView.INVISIBLE);
		}
		return true;
	}
}
