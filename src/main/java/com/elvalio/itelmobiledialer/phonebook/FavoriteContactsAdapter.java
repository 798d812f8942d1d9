/*
 * Binds a contacts cursor into one-line rows through SimpleCursorAdapter and gives each bound row
 * its own FavoriteClickListener built from that position's display_name and _id, so the cursor
 * must hold both columns.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;

/**
 * Lists the starred contacts by name; a row opens the details screen with request code 100.
 */
final class FavoriteContactsAdapter extends SimpleCursorAdapter {

	final ShowFavoriteActivity activity;

	public FavoriteContactsAdapter(final ShowFavoriteActivity activity,
			final Context context, final Cursor cursor,
			final String[] from, final int[] to) {
		super(context, android.R.layout.simple_list_item_1, cursor, from, to);
		this.activity = activity;
	}

	@Override
	public final void bindView(final View row, final Context context, final Cursor cursor) {
		super.bindView(row, context, cursor);
		// The listener is replaced on every bind, as a recycled row may now show another contact.
		row.setOnClickListener(new FavoriteClickListener(activity,
				cursor.getString(cursor.getColumnIndex("display_name")),
				cursor.getString(cursor.getColumnIndex("_id"))));
	}
}
