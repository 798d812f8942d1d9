package com.elvalio.itelmobiledialer.phonebook;

/**
 * Sets the popup letter on the handler's looper, after scrollToTouch returns.
 */
final class ScrollTextRunnable implements Runnable {

	final ContactsFragment fragment;
	private final String key;

	ScrollTextRunnable(final ContactsFragment fragment, final String key) {
		this.fragment = fragment;
		this.key = key;
	}

	@Override
	public final void run() {
		fragment.scrollText.setText(key);
	}

}
