package com.elvalio.itelmobiledialer.phonebook;

import android.util.Log;
import android.widget.TabHost;

/**
 * Logs each new tab id at verbose level.
 */
final class TabChangeLogger implements TabHost.OnTabChangeListener {
	final PhoneBookActivity activity;
	TabChangeLogger(final PhoneBookActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onTabChanged(String tabId) {
		Log.v("tab id", tabId);
	}
}
