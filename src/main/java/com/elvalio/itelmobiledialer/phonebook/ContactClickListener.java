package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Opens the details screen for the captured contact, passing the "name" and "_id" extras.
 */
final class ContactClickListener implements View.OnClickListener {

	final ContactCursorAdapter adapter;
	private final String contact_name, contact_id;

	ContactClickListener(final ContactCursorAdapter adapter, final String contact_name,
	final String contact_id) {
		this.adapter = adapter;
		this.contact_name = contact_name;
		this.contact_id = contact_id;
	}

	@Override
	public final void onClick(View view) {
		((ViewGroup) view.getParent()).getTag();
		// Uses the static application context, which is set once the fragment view is inflated.
		Intent intent = new Intent(ContactsFragment.context,ShowDetailsActivity.class);
		intent.putExtra("name", contact_name);
		intent.putExtra("_id", contact_id);
		adapter.fragment.startActivityForResult(intent, 100);
	}
}
