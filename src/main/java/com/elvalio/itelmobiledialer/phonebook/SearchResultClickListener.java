package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.view.View;

/**
 * Starts the details screen with request code 100; the result goes back to the search activity.
 */
final class SearchResultClickListener implements View.OnClickListener {
		
	final SearchResultsAdapter adapter;
	private final int position;
	private final String contact_name, contact_id;

	SearchResultClickListener(final SearchResultsAdapter adapter, final int position, 
			final String contact_name, final String contact_id) {
		this.adapter = adapter;
		this.position = position;
		this.contact_name = contact_name;
		this.contact_id = contact_id;
	}

	@Override
	public final void onClick(View view) {
		Intent intent = new Intent(adapter.context,ShowDetailsActivity.class);
		adapter.cursor.moveToPosition(position);
		intent.putExtra("name", contact_name);
		intent.putExtra("_id", contact_id);
		adapter.activity.startActivityForResult(intent, 100);
	}
}
