/*
 * Shows the stored messages of the number passed under "number" and keeps the list current in two
 * ways. A sent message is stored and appended straight to the adapter. An incoming message is
 * picked up by a local broadcast with the action "incomingmessage", which makes the activity query
 * the whole conversation again. Each reload builds a new cursor and adapter and then closes the
 * cursor it replaced. onDestroy removes the receiver and closes the last cursor, and
 * ActivityTracker is told of every resume and pause.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.model.MessageEntry;
import com.elvalio.itelmobiledialer.util.ActivityTracker;
import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

/**
 * Conversation with one number: its stored messages and a field to send another as a SIP MESSAGE.
 */
public class MessageActivity extends Activity {
	
	private String number;
	private CallLogDatabase database;
	private ListView listView;
	private MessageListAdapter adapter;
	private Cursor cursor;
	private EditText textView;
	
	/** SipProvider stores an incoming message before it broadcasts it, so reading again shows it. */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// The reload runs for any broadcast that carries this extra, whichever number the
			// message came from.
			if (intent.getStringArrayExtra("incomingmessage") != null)
				showMessages();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ims_message);
		number = getIntent().getStringExtra("number");
		((TextView) findViewById(R.id.number)).setText(number);
		database = CallLogDatabase.getInstance(this);
		listView = (ListView) findViewById(R.id.messages);
		textView = (EditText) findViewById(R.id.text);
		showMessages();
		// Registered only after the first query, and removed again in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("incomingmessage"));
	}
	
	private void showMessages() {
		// The new adapter is installed before the old cursor is closed, so the list never holds a
		// closed cursor.
		Cursor old = cursor;
		cursor = database.getMessages(number);
		adapter = new MessageListAdapter(this, this, cursor);
		listView.setAdapter(adapter);
		if (old != null)
			old.close();
	}
	
	/**
	 * Sends the typed text and stores it as an outgoing message (type 0); empty text is not sent.
	 */
	public void onSend(View target) {
		String text = textView.getText().toString();
		if (text.length() == 0)
			return;
		ITelMobileDialerGUI.current.sipProvider.sendMessage(number, text);
		MessageEntry message = new MessageEntry();
		message.number = number;
		message.content = text;
		message.time = System.currentTimeMillis();
		// addMessage returns the row id as a long, which is narrowed to fit the entry's int id.
		message.id = (int) database.addMessage(message);
		// The adapter is extended in place rather than queried again, so the new message shows
		// without a database read.
		adapter.addMessage(message);
		textView.setText("");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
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
		// Never null here, because onCreate already ran showMessages.
		cursor.close();
		super.onDestroy();
	}
}
