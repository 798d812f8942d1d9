package com.elvalio.itelmobiledialer.phonebook;

import android.database.Cursor;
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
			Cursor cursor = ContactsHelper.queryPhoneContacts(ContactsFragment.context);
			fragment.sideIndex.loadSideIndex(CustomLinearLayout
					.buildSideIndex(cursor,
							"display_name"));
			cursor.close();
			fragment.scrollText.setVisibility(TextView.INVISIBLE);
		}
		return true;
	}
}
