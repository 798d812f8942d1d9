/*
 * Search screen: a text field whose changes go to SearchTextWatcher, and a list bound to the phone
 * contacts cursor from ContactsHelper showing display names. If the screen it started with request
 * code 100 returns call, SMS or IMS, it passes that result on and closes.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

public class SearchActivity extends Activity
{
	EditText searchText = null;
	ListView resultList = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode)
		{
			case 100:
			{
				// 500, 501 and 502 are the codes ShowDetailsActivity sets for call, SMS and IMS;
				// passing them on lets the screen that started this one see which action was
				// chosen.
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
		setContentView(R.layout.search);
		searchText = (EditText)findViewById(R.id.searchText);
		// The watcher gets this activity so it can reach searchText and resultList on each change.
		searchText.addTextChangedListener(new SearchTextWatcher(this));
		resultList = (ListView)findViewById(R.id.search_contact_list);
		//set  adapter here
		resultList.setAdapter(new SearchResultsAdapter(this, this, ContactsHelper.queryPhoneContacts(this), new String[]{ContactsContract.Contacts.DISPLAY_NAME}, 
				new int[]{android.R.id.text1}));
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
