package com.elvalio.itelmobiledialer.phonebook;

import android.support.v4.app.Fragment;

final class ContactPagerAdapter extends android.support.v4.app.p {

	final ContactViewActivity activity;

	ContactPagerAdapter(final ContactViewActivity activity, final android.support.v4.app.k fm) {
		super(fm);
		this.activity = activity;
	}

	/**
	 * Builds a new ContactsFragment on every call; no instance is reused.
	 */
	@Override
	public final Fragment a() {
		return new ContactsFragment();
	}
}
