package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;

/**
 * Replaces the results list's adapter, and queries the provider again, on every text change.
 */
final class SearchTextWatcher implements TextWatcher {
		
	final SearchActivity activity;
	
	SearchTextWatcher(final SearchActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void afterTextChanged(final Editable s) {

	}

	@Override
	public final void beforeTextChanged(final CharSequence s, final int start,
			final int count, final int after) {

	}

	@Override
	public final void onTextChanged(final CharSequence s, final int start,
			final int before, final int count) {
		// The adapter about to be replaced closes its cursor.
		((SearchResultsAdapter) activity.resultList.getAdapter()).changeCursor(null);
		if (this.activity.searchText.getText().toString().length() > 0) {
			ListView listView = activity.resultList;
			final Context context =activity;
			final String contains = activity.searchText.getText().toString();
			// Non-empty text goes through the contacts filter URI, still limited to contacts with
			// a phone number and sorted by name.
			Uri uri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(contains));
			String[] projection = { Contacts._ID,Contacts.DISPLAY_NAME };
			final String where = Contacts.HAS_PHONE_NUMBER + " = '1'";
			final String orderBy = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
			Cursor query = context.getContentResolver().query(uri, projection, where, null, orderBy);
			String[] fromColumns = { Contacts.DISPLAY_NAME };
			int[] toViews = { android.R.id.text1 };
			listView.setAdapter(new SearchResultsAdapter(activity,activity, query, fromColumns, toViews));
		} else {
			// Empty text lists every named contact with a phone number, the same query as
			// ContactsHelper.queryPhoneContacts.
			ListView listView = activity.resultList;
			
			final Cursor cursor = ContactsHelper.queryPhoneContacts(activity);
			String[] fromColumns = { Contacts.DISPLAY_NAME };
			int[] toViews = { android.R.id.text1 };
			listView.setAdapter(new SearchResultsAdapter(activity,activity, cursor, fromColumns, toViews));
		}
	}
}
