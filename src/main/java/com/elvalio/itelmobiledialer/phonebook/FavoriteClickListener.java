/*
 * Carries one favorite contact's display name and id from the row FavoriteContactsAdapter binds to
 * ShowDetailsActivity as the "name" and "_id" extras; the favorites activity is kept because
 * startActivityForResult must run on it for the result to return there.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.view.View;

/**
 * Starts the details screen with request code 100; the result goes back to the favorites screen.
 */
final class FavoriteClickListener implements View.OnClickListener {

	final ShowFavoriteActivity activity;
	private final String contact_name, contact_id;

	FavoriteClickListener(final ShowFavoriteActivity activity, final String contact_name,
			final String contact_id) {
		this.activity = activity;
		this.contact_name = contact_name;
		this.contact_id = contact_id;
	}

	@Override
	public final void onClick(View view) {
		Intent intent = new Intent(activity, ShowDetailsActivity.class);
		intent.putExtra("name", contact_name);
		intent.putExtra("_id", contact_id);
		activity.startActivityForResult(intent, 100);
	}
}
