package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

/**
 * Reuses the contact_row layout but binds only the name. The cursor passed in is kept so rows can
 * be positioned by hand.
 */
final class SearchResultsAdapter extends SimpleCursorAdapter {

	final SearchActivity activity;
	Cursor cursor = null;
	Context context = null;

	public SearchResultsAdapter(final SearchActivity activity, 
			final Context context, final Cursor cursor, 
			final String[] from, final int[] to) {
		super(context, android.R.layout.simple_list_item_1, cursor, from, to);
		this.activity = activity;
		// getView and the click listener move this cursor themselves.
		this.cursor = cursor;
		this.context = context;
	}

	@Override
	public final View getView(final int position, View row,
			final ViewGroup viewGroup) {

		SearchRowHolder entry;

		if (row == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			row = inflater.inflate(R.layout.contact_row, null);
			entry = new SearchRowHolder();
			entry.name = (TextView) row.findViewById(R.id.tvName);
			entry.icon = (ImageView) row.findViewById(R.id.callfree);
			row.setTag(entry);
		} else {
			entry = (SearchRowHolder) row.getTag();
		}
		// Moves before reading, because this cursor is shared with the click listeners.
		this.cursor.moveToPosition(position);
		String contact_name = this.cursor
				.getString(this.cursor.getColumnIndex("display_name"));
		String contact_id = this.cursor.getString(this.cursor
				.getColumnIndex("_id"));
		entry.name.setText(contact_name);
		// Each bind makes a new listener that captures this row's name and id.
		row.setOnClickListener(new SearchResultClickListener(this, position, contact_name,
				contact_id));

		return row;
	}
}
