/*
 * Shows one contact's name and phone numbers with a favourite toggle and a hidden panel of call,
 * SMS and IMS buttons. onCreate reads the contact id from the intent, loads that contact's numbers
 * into PhoneNumberEntry objects and hands them to PhoneNumberAdapter. A button press sends the
 * number field, reduced to digits, in a local dialer broadcast, sets a matching result code and
 * finishes. The number and id fields are package-visible, so code outside this class can set and
 * read them.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

import java.util.ArrayList;

public class ShowDetailsActivity extends Activity implements View.OnClickListener
{
	private ListView phoneList;
	private ImageButton favButton = null;
	private String name = null;
	String id = null;
	String number = "";
	private LinearLayout optionsLayout = null;
	private LinearLayout detailsLayout = null;
	private ImageButton callButton = null;
	private ImageButton smsButton = null;
	private ImageButton imsButton = null;

	/**
	 * Reads the favourite state from ContactsHelper each time it runs, so it can be called again
	 * after the state is toggled.
	 */
	final void updateFavoriteIcon()
	{
		if (ContactsHelper.isFavorite(this, id))
		{
			favButton.setBackgroundResource(android.R.drawable.btn_star_big_on);
		}
		else
		{
			favButton.setBackgroundResource(android.R.drawable.btn_star_big_off);
		}
	}

	/**
	 * LocalBroadcastManager delivers the intent only to receivers registered in this app's
	 * process; the extra's key tells them whether to call, text or message.
	 */
	final void sendDialerBroadcast(String extraKey, String number)
	{
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(extraKey, number);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes the options panel and makes the list clickable again; only a second
		// back, with the panel hidden, leaves the screen.
		if (optionsLayout.getVisibility() == View.VISIBLE)
		{
			optionsLayout.setVisibility(View.GONE);
			phoneList.setClickable(true);
		}
		else
			super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		// Strips every non-digit, so "(555) 123-4567" becomes "5551234567" and a leading "+" is
		// lost.
		number = number.replaceAll("\\D", "");
		switch (view.getId())
		{
			case R.id.call_button:
				// setResult comes before finish so the caller receives 500 (call), 501 (SMS) or
				// 502 (IMS) through onActivityResult.
				setResult(500);
				sendDialerBroadcast("startcall", number);
				finish();
				Log.d("Call", number);
				break;
			case R.id.sms_button:
				setResult(501);
				sendDialerBroadcast("startsms", number);
				finish();
				Log.d("Call", number);
				break;
			case R.id.ims_button:
				setResult(502);
				sendDialerBroadcast("startims", number);
				finish();
				Log.d("Call", number);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showdetails);
		Intent intent = getIntent();
		name = intent.getStringExtra("name");
		id = intent.getStringExtra(ContactsContract.Contacts._ID);
		optionsLayout = (LinearLayout) findViewById(R.id.show_options_layout);
		callButton = (ImageButton) optionsLayout.findViewById(R.id.call_button);
		callButton.setOnClickListener(this);
		smsButton = (ImageButton) optionsLayout.findViewById(R.id.sms_button);
		smsButton.setOnClickListener(this);
		imsButton = (ImageButton) optionsLayout.findViewById(R.id.ims_button);
		imsButton.setOnClickListener(this);
		// The panel starts hidden; onBackPressed relies on its visibility to decide whether back
		// closes it or the screen.
		optionsLayout.setVisibility(View.GONE);
		detailsLayout = (LinearLayout) findViewById(R.id.show_details);
		favButton = (ImageButton) findViewById(R.id.fav);
		favButton.setOnClickListener(new FavoriteToggleListener(this));
		updateFavoriteIcon();
		String contactId = id;
		Uri uri = Phone.CONTENT_URI;
		String[] projection = new String[]{Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.STARRED, Phone.TYPE};
		String selection = Phone.CONTACT_ID + " = ?";
		// One row per number of this contact, ordered by number with localized collation.
		Cursor cursor = getContentResolver().query(uri, projection, selection, new String[]{String.valueOf(contactId)}, Phone.NUMBER + " COLLATE LOCALIZED ASC");
		Log.d("result found", "" + cursor.getCount());
		int numberIndex = cursor.getColumnIndex(Phone.NUMBER);
		int nameIndex = cursor.getColumnIndex(Phone.DISPLAY_NAME);
		int typeIndex = cursor.getColumnIndex(Phone.TYPE);
		int starredIndex = cursor.getColumnIndex(Phone.STARRED);
		ArrayList phoneNos = new ArrayList();
		// The cursor starts before the first row, so moveToNext visits every row, and an empty
		// result leaves phoneNos empty.
		while (cursor.moveToNext())
		{
			PhoneNumberEntry entry = new PhoneNumberEntry();
			entry.name = cursor.getString(nameIndex);
			entry.number = cursor.getString(numberIndex);
			entry.starred = cursor.getString(starredIndex);
			Log.d("Number", entry.number);
			int type = cursor.getInt(typeIndex);
			// Only home, mobile and work get their own labels; any other type, custom ones
			// included, shows as "other".
			if (type == Phone.TYPE_HOME)
				entry.type = "Home";
			else if (type == Phone.TYPE_MOBILE)
				entry.type = "Mobile";
			else if (type == Phone.TYPE_WORK)
				entry.type = "work";
			else
				entry.type = "other";
			phoneNos.add(entry);
		}
		// The rows are already copied into phoneNos, so the cursor can be closed before the
		// adapter is built.
		cursor.close();
		TextView nameLabel = (TextView) findViewById(R.id.display_name);
		phoneList = (ListView) findViewById(R.id.phoneno);
		nameLabel.setText(name);
		phoneList.setAdapter(new PhoneNumberAdapter(this, this, phoneNos));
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
