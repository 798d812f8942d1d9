package com.elvalio.itelmobiledialer.phonebook;

import android.support.v4.app.Fragment;

final class ContactPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

	final ContactViewActivity activity;

	ContactPagerAdapter(final ContactViewActivity activity, final android.support.v4.app.FragmentManager fm) {
		super(fm);
		this.activity = activity;
	}

	/**
	 * Builds a new ContactsFragment on every call; no instance is reused.
	 */
	@Override
	public final Fragment getItem(int position) {
		return new ContactsFragment();
	}

	/**
	 * The pager holds the one contacts page.
	 */
	@Override
	public final int getCount() {
		return 1;
	}
}
