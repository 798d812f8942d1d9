/*
 * Builds a TabHost with two tabs, each with an indicator inflated from the ims_tab layout. The
 * contacts list is bound once, in onCreate, to a phonebook query sorted by display name. The chats
 * adapter starts with no cursor. onIncomingMessage fills it and is run on every resume and by
 * IncomingMessageReceiver when a local "incomingmessage" broadcast arrives. Both lists share this
 * activity as their click listener, which tells them apart by view id and opens MessageActivity
 * for the tapped number. onDestroy removes the receiver and drops the chat cursor.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.TabActivity;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.util.ActivityTracker;
import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

/**
 * Messenger with two tabs: "contacts" lists the phonebook's numbers, "chats" the numbers with
 * stored messages and the latest text of each. A tap on a row opens the conversation.
 */
public class MessengerActivity extends TabActivity implements AdapterView.OnItemClickListener {
	
	TabHost tabHost;
	String currentTab;
	/** The indicator of the selected tab; TabChangeListener swaps the backgrounds. */
	LinearLayout selectedTabView;
	
	private SimpleCursorAdapter chatAdapter;
	private final IncomingMessageReceiver receiver = new IncomingMessageReceiver(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ims_messenger);
		tabHost = getTabHost();
		// The contacts tab starts selected, so it gets the focused background and its indicator is
		// kept as selectedTabView; the chats tab gets the normal one.
		selectedTabView = addTab("contacts", R.string.ims_contacts, R.drawable.ims_tab_focused, R.id.contacts);
		addTab("chats", R.string.ims_chats, R.drawable.ims_tab_r_norm, R.id.chats);
		currentTab = "contacts";
		tabHost.setOnTabChangedListener(new TabChangeListener(this));
		
		// Each row is a phone number, so a contact with two numbers shows up twice.
		Cursor contacts = getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER },
				null, null, Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		ListView contactList = (ListView) findViewById(R.id.contacts);
		contactList.setAdapter(new SimpleCursorAdapter(this, R.layout.ims_contactstatus, contacts,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, new int[] { R.id.name, R.id.status }));
		contactList.setOnItemClickListener(this);
		ListView chatList = (ListView) findViewById(R.id.chats);
		// A null cursor leaves the chats tab empty until onResume runs onIncomingMessage.
		chatAdapter = new SimpleCursorAdapter(this, R.layout.ims_contactstatus, null,
				new String[] { "number", "messagecontent" }, new int[] { R.id.name, R.id.status });
		chatList.setAdapter(chatAdapter);
		chatList.setOnItemClickListener(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("incomingmessage"));
	}
	
	private LinearLayout addTab(String tag, int label, int background, int content) {
		LinearLayout indicator = (LinearLayout) getLayoutInflater().inflate(R.layout.ims_tab, null);
		// The ims_tab layout must have the label TextView as its first child.
		TextView text = (TextView) indicator.getChildAt(0);
		text.setText(label);
		text.setBackgroundResource(background);
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator).setContent(content));
		return indicator;
	}
	
	/**
	 * Reads the chats again: one row per number, the one with its latest message.
	 */
	final void onIncomingMessage() {
		// changeCursor closes the cursor it replaces, so reloading many times does not pile up
		// open cursors.
		chatAdapter.changeCursor(CallLogDatabase.getInstance(this).getConversations());
	}
	
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Cursor cursor = (Cursor) parent.getItemAtPosition(position);
		// The chats cursor names its column "number", while the contacts cursor uses the phonebook
		// column.
		String number = cursor.getString(cursor.getColumnIndex(parent.getId() == R.id.chats ? "number" : Phone.NUMBER));
		// Every non-digit is stripped, so "+1 (555) 123-4567" opens the conversation with
		// "15551234567".
		startActivity(new Intent(this, MessageActivity.class).putExtra("number", number.replaceAll("\\D", "")));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Messages sent from a conversation show in the chats when it closes.
		onIncomingMessage();
		ActivityTracker.onActivityResumed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ActivityTracker.onActivityPaused();
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		// This closes the current chat cursor.
		chatAdapter.changeCursor(null);
		super.onDestroy();
	}
}
