package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;

/**
 * Static queries against the platform contacts provider; each method needs a Context for its
 * content resolver.
 */
public final class ContactsHelper {
	/**
	 * Returns only contacts with at least one phone number and a non-empty display name, sorted by
	 * display name in locale order. The caller owns the cursor.
	 */
	public static Cursor queryPhoneContacts(final Context context) {
	    final Uri CONTENT_URI = Contacts.CONTENT_URI;
	    final String[] projection = { Contacts._ID, Contacts.DISPLAY_NAME };
	    return context.getContentResolver().query(CONTENT_URI, projection, Contacts.HAS_PHONE_NUMBER + " = '1' AND " + Contacts.DISPLAY_NAME + " != ?", new String[] { "" }, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }
	
	/**
	 * Scans every starred contact and compares _id as a string, so contactId must match the stored
	 * id text exactly.
	 */
	public static boolean isFavorite(final Context context, final String contactId) {
		final Uri CONTENT_URI = Contacts.CONTENT_URI;
	    final String[] projection = { Contacts._ID, Contacts.DISPLAY_NAME };
		Cursor cursor = context.getContentResolver().query(CONTENT_URI, projection, Contacts.STARRED + "=?",
	            new String[]{"1"}, null);
	        if (cursor.getCount() != 0) {
	            // List Of Starred Contacts
	            while (cursor.moveToNext()) {
					String id = cursor.getString(cursor.getColumnIndex(Contacts._ID));
					if (id.equals(contactId)) {
						Log.d("Favorite", "yes");
						cursor.close();
						return true;
					}
	            }
	        }
	        Log.d("Favorite", "no");
	        cursor.close();
		return false;
	}
	
	/**
	 * Returns the display name of the last matching row, or null when no row matches the number.
	 */
	public static String lookupDisplayName(final Context context, final String number) {
		String name = null;
		Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), 
				new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID }, null, null, null);

		if (cursor.moveToFirst()) {
		  do {
		    name = cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
		     	  
		  } while(cursor.moveToNext());
		  
		}
		cursor.close();
		return name;
	}
}
