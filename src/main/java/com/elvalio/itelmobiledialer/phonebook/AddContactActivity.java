/*
 * Screen for adding a contact from a name and a phone number. addContact checks that both fields
 * are filled, then builds three ContentProviderOperation inserts (a raw contact, its display name
 * and a mobile number) and applies them as one batch through the contacts provider. On success it
 * shows a toast and returns to PhoneBookActivity; on any exception it shows a failure toast and
 * stays. onCreate must bind the fields before addContact can run.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

import java.util.ArrayList;

public class AddContactActivity extends Activity {

	private Button addButton = null;
	private EditText nameField = null;
	private EditText phoneField = null;

	/**
	 * Every pause is reported to ActivityTracker, paired with the resume report below.
	 */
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

	/**
	 * The public void method taking a View matches the signature Android needs for a click handler
	 * named in a layout's onClick attribute.
	 */
	public void addContact(View view) {

		boolean valid = true;

		// Name is checked before phone, so with both empty only the name toast appears; a field of
		// spaces counts as filled.
		if (nameField.getText().toString().equals("")) {
			Toast.makeText(AddContactActivity.this, "Please insert name first!!",
					Toast.LENGTH_LONG).show();
			valid = false;
		} else if (phoneField.getText().toString().equals("")) {
			Toast.makeText(AddContactActivity.this,
					"Please insert phone no first!!", Toast.LENGTH_LONG).show();
			valid = false;
		}

		if (valid == true) {
			String name = nameField.getText().toString();
			String number = phoneField.getText().toString();
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			// ops is still empty, so rawContactID is 0, the index of the RawContacts insert added
			// next. Both Data inserts back-reference index 0 and so get the new raw contact's id
			// when applyBatch runs. Null account type and name create a contact stored on the
			// device, not tied to a sync account.
			int rawContactID = ops.size();

			// Adding insert operation to operations list
			// to insert a new raw contact in the table
			// ContactsContract.RawContacts
			ops.add(ContentProviderOperation
					.newInsert(
							android.provider.ContactsContract.RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, null)
					.withValue(RawContacts.ACCOUNT_NAME, null).build());

			// Adding insert operation to operations list
			// to insert display name in the table
			// ContactsContract.Data
			ops.add(ContentProviderOperation
					.newInsert(
							android.provider.ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, rawContactID)
					.withValue(
							Data.MIMETYPE,
							StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.DISPLAY_NAME, name).build());

			// Adding insert operation to operations list
			// to insert Mobile Number in the table
			// ContactsContract.Data
			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Phone.RAW_CONTACT_ID, 0)
					.withValue(
							Data.MIMETYPE,
							Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, number)
					.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());

			Log.i("Creating Contact", "Creating contact: " + name);
			// applyBatch runs the three inserts in list order, which the back-references rely on;
			// any exception they throw lands in the catch below.
			try {
				// apply above data insertion into contacts structure
				getContentResolver().applyBatch(
						android.provider.ContactsContract.AUTHORITY, ops);
				Log.i("Creating Contact", "Contact Created!!");
				Toast.makeText(getApplicationContext(),
						"Contact Successfully Created!!", Toast.LENGTH_LONG)
						.show();

				Intent intent = new Intent(this, PhoneBookActivity.class);
				// With CLEAR_TOP, if PhoneBookActivity is already in the task, the activities
				// above it are finished and it is brought forward instead of a new copy being
				// stacked.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivity(intent);
			}

			catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						"Contact Creation failed!!", Toast.LENGTH_LONG).show();
				Log.e("Creating Contact",
						"Exceptoin encoutered while inserting contact: " + e);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_contact);
		// These lookups must succeed before addContact is called, as it reads both fields without
		// null checks.
		nameField = (EditText) findViewById(R.id.name);
		phoneField = (EditText) findViewById(R.id.phone);

		addButton = (Button) findViewById(R.id.add_button);
	}

}
