/*
 * Renders PhoneNumberEntry items into two-line rows, number above its type label, and ties each
 * row to a PhoneNumberClickListener for that number; the parent list is passed on so the listener
 * can make the list unclickable while the option bar shows.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the contact's numbers with their type labels; tapping one opens the call/SMS/IMS bar for
 * it.
 */
final class PhoneNumberAdapter extends ArrayAdapter {

	final ShowDetailsActivity activity;

	PhoneNumberAdapter(final ShowDetailsActivity activity, final Context context,
			final ArrayList numbers) {
		super(context, android.R.layout.simple_list_item_2, numbers);
		this.activity = activity;
	}

	@Override
	public final View getView(final int position, View row, final ViewGroup parent) {
		// No recycled row was offered, so one is inflated from the same two-line layout the
		// superclass was given.
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(
					android.R.layout.simple_list_item_2, parent, false);
		}
		PhoneNumberEntry entry = (PhoneNumberEntry) getItem(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(entry.number);
		((TextView) row.findViewById(android.R.id.text2)).setText(entry.type);
		row.setOnClickListener(new PhoneNumberClickListener(activity, parent, entry.number));
		return row;
	}
}
