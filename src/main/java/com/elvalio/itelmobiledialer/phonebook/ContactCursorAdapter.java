package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

import java.util.Locale;

/**
 * Builds contact rows with a letter header above the first name of each initial.
 */
final class ContactCursorAdapter extends android.support.v4.widget.CursorAdapter {

	final ContactsFragment fragment;

	/**
	 * The header shows the upper-cased first character, so names must be non-empty; the loader's
	 * query keeps them that way.
	 */
	private void bindRow(final IndexedRowHolder holder, final Cursor cursor) {
		if (holder.showHeader) {
			holder.header.setVisibility(View.VISIBLE);
			holder.header
					.setText(String.valueOf(
							cursor.getString(cursor
									.getColumnIndex("display_name"))
									.toUpperCase().charAt(0)));
		} else {
			holder.header.setVisibility(View.GONE);
		}
		String contact_name = cursor.getString(cursor
				.getColumnIndex("display_name"));
		String contact_id = cursor.getString(cursor
				.getColumnIndex("_id"));
		holder.name.setText(contact_name);
		// The listener captures name and id now, because the cursor moves on to other rows.
		holder.content.setOnClickListener(new ContactClickListener(this, contact_name, 
				contact_id));
	}

	/**
	 * A header is needed on the first row, or when the initial differs from the previous row's,
	 * ignoring case. Example: "anna" after "Adam" gets no header.
	 */
	private static boolean needsHeader(final Cursor cursor) {
		int position = cursor.getPosition();
		String prevLastName = "";
		final String lastName = cursor.getString(cursor
				.getColumnIndex("display_name"));
		if (cursor.moveToPosition(position - 1)) {
			prevLastName = cursor.getString(cursor
					.getColumnIndex("display_name"));
		}
		// Restores the position so the caller reads the same row after this check.
		cursor.moveToPosition(position);
		// An empty previous name means there is no previous row, so the first row always gets a
		// header.
		if (!prevLastName.equalsIgnoreCase("")) {
			if (lastName
					.toUpperCase(Locale.ENGLISH)
					.substring(0, 1)
					.equalsIgnoreCase(prevLastName.toUpperCase().substring(0, 1))) {
				return false;
			}
		}
		return true;
	}

	public ContactCursorAdapter(final ContactsFragment fragment) {
		super(ContactsFragment.context, null, 0);
		this.fragment = fragment;
	}

	@Override
	public final View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		LayoutInflater layoutInflator = this.fragment.getActivity().getLayoutInflater();
		View row = layoutInflator.inflate(R.layout.contact_row, null);
		IndexedRowHolder entry = new IndexedRowHolder();
		entry.name = (TextView) row.findViewById(R.id.tvName);
		entry.icon = (ImageView) row.findViewById(R.id.callfree);
		entry.header = (TextView) row.findViewById(R.id.header);
		entry.content = (LinearLayout) row.findViewById(R.id.content);
		boolean header = needsHeader(cursor);

		entry.showHeader = header;

		row.setTag(entry);
		bindRow(entry, cursor);
		row.setOnTouchListener(new RowTouchListener(this));

		return row;
	}

	@SuppressWarnings("null")
	@Override
	public final void bindView(View row, final Context context, final Cursor cursor) {
		// A null cursor binds nothing.
		if (cursor != null) {
			IndexedRowHolder entry = null;
			boolean header = needsHeader(cursor);
			if (row == null) {
				LayoutInflater layoutInflator = this.fragment.getActivity().getLayoutInflater();
				row = layoutInflator.inflate(R.layout.contact_row, null);
				entry = new IndexedRowHolder();
				entry.name = (TextView) row.findViewById(R.id.tvName);
				entry.icon = (ImageView) row.findViewById(R.id.callfree);
				entry.header = (TextView) row.findViewById(R.id.header);
				entry.content = (LinearLayout) row.findViewById(R.id.content);
				entry.showHeader = header;
				row.setTag(entry);
			} else {
				entry = (IndexedRowHolder) row.getTag();
				// A reused row had its header state set for another position, so it is recomputed.
				entry.showHeader = header;
			}
			bindRow(entry, cursor);
			row.setOnTouchListener(new ListRowTouchListener(this));
		}
	}

	@Override
	public final boolean areAllItemsEnabled() {
		return false;
	}
}
