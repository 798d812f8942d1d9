package com.elvalio.itelmobiledialer.phonebook;

final class LoaderStartRunnable implements Runnable {

	final ContactsFragment fragment;

	LoaderStartRunnable(final ContactsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		fragment.getLoaderManager().initLoader(0, null, fragment);
	}
}
