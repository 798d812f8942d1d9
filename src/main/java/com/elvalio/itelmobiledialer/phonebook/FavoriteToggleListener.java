package com.elvalio.itelmobiledialer.phonebook;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

/**
 * Flips the starred flag of the shown contact, then refreshes the icon.
 */
final class FavoriteToggleListener implements View.OnClickListener {

	final ShowDetailsActivity activity;

	FavoriteToggleListener(final ShowDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		ArrayList < ContentProviderOperation > ops = new ArrayList < ContentProviderOperation > ();
		// Reads the current state first; the update writes the opposite value.
		if (!ContactsHelper.isFavorite(activity, activity.id)) {
		    ops.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
		              .withSelection(ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(activity.id)})
		              .withValue(ContactsContract.Contacts.STARRED, "1")
		              .build());
		     Log.d("Favourite", "Adding");
		} else {
			ops.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
		              .withSelection(ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(activity.id)})
		              .withValue(ContactsContract.Contacts.STARRED, "0")
		              .build());
		    Log.d("Favourite", "Removing");
		}
		 try {
		      // Goes to the contacts authority. A failure is only printed, and the icon refresh
		      // below runs either way.
		      activity.getContentResolver().applyBatch("com.android.contacts", ops);
		      Log.d("Status", "Successfull");
		    } catch(Exception e) {
		    	 e.printStackTrace();
		    }
		activity.updateFavoriteIcon();
	}
}
