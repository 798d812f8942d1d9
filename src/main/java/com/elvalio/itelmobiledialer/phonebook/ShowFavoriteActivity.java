/*
 * Lists starred contacts by display name through FavoriteContactsAdapter. If the screen it started
 * with request code 100 returns call, SMS or IMS, it passes that result on and finishes.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

public class ShowFavoriteActivity extends Activity
{
	private ListView favoriteList = null;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode)
		{
			case 100:
			{
				// The codes match the ones ShowDetailsActivity sets for call (500), SMS (501) and
				// IMS (502), so the choice is passed on to whoever started this screen.
				if(resultCode == 500 || resultCode == 501 || resultCode == 502)
				{
					setResult(resultCode);
					finish();
				}
				break;
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showfavorite);
		favoriteList = (ListView) findViewById(R.id.favorite);
		
		String[] projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
		// STARRED equal to "1" keeps only favourite contacts; a null sort order leaves the order
		// up to the contacts provider.
		Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, ContactsContract.Contacts.STARRED+"=?", new String[]{"1"}, null);//for favorites
		String[] from = new String[]{ContactsContract.Contacts.DISPLAY_NAME};
		int[] to = new int[]{android.R.id.text1};
		// The adapter gets the activity as well as the context, and maps DISPLAY_NAME into the
		// built-in text1 view of each row.
		FavoriteContactsAdapter adapter = new FavoriteContactsAdapter(this, this, c, from, to);
		favoriteList.setAdapter(adapter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		com.elvalio.itelmobiledialer.util.ActivityTracker.onActivityPaused();
	}

	@Override
	protected void onResume() {
		super.onResume();
		com.elvalio.itelmobiledialer.util.ActivityTracker.onActivityResumed();
	}
}
