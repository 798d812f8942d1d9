/*
 * Backs a list of chat messages. The constructor copies every cursor row into MessageEntry objects
 * once, and later rows arrive through addMessage or add. Each row is inflated from one of two
 * layouts depending on the message type, with the text and a locale-formatted time filled in.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.model.MessageEntry;
import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

import java.util.ArrayList;
import java.util.Date;

final class MessageListAdapter extends ArrayAdapter {
	
	private Cursor cursor = null;
	private Context context = null;
	private ArrayList messages = null;
	final MessageActivity activity;
	
	public MessageListAdapter(MessageActivity messageActivity, Context context, Cursor cursor) {
		super(context, R.layout.ims_contactstatus);
		this.activity = messageActivity;
		this.cursor = cursor;
		this.context = context;
		Log.d("Message Count cost", ""+this.cursor.getCount());
		messages = new ArrayList();
		
		// moveToFirst returns false on an empty cursor, so the list then starts empty and getCount
		// reports 0.
		if(cursor.moveToFirst()) {
			do{
				MessageEntry message = new MessageEntry();
				message.content = cursor.getString(cursor.getColumnIndex("messagecontent"));
				message.id = cursor.getInt(cursor.getColumnIndex("_id"));
				message.number = cursor.getString(cursor.getColumnIndex("number"));
				message.time = cursor.getLong(cursor.getColumnIndex("time"));
				message.type = cursor.getShort(cursor.getColumnIndex("messagetype"));
				messages.add(message);
				
			} while(cursor.moveToNext());
		}
		
	}
	
	/**
	 * Appending and then calling notifyDataSetChanged makes the attached ListView ask for the new
	 * count and redraw, so the message appears without requerying the cursor.
	 */
	public final void addMessage(final MessageEntry message) {
		this.messages.add(message);
		notifyDataSetChanged();
	}

	/**
	 * Routes ArrayAdapter's generic add into the private list; anything that is not a MessageEntry
	 * throws ClassCastException at the cast.
	 */
	public final void add(Object object) {
		addMessage((MessageEntry) object);
		
	}
	
	public final int getCount() {
		return messages.size();
	}

	public final Object getItem(int position) {
		return messages.get(position);
	}


	/**
	 * A new row is inflated on each call and the recycled row passed in is overwritten, because
	 * the layout to use changes with the message type at each position.
	 */
	public final View getView(int position, View row, final ViewGroup parent) {
		
		this.cursor.moveToPosition(position);
		
		final MessageEntry msgEntry = (MessageEntry) this.messages.get(position);
		long time = msgEntry.time;
		String msgBody = msgEntry.content;
		short type = msgEntry.type;
		Log.d("Type ", String.valueOf(type));
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// type 1 is an incoming message, everything else is an outgoing one
		row = type == 1 ? inflater.inflate(R.layout.ims_message_row_he, null) : inflater.inflate(R.layout.ims_message_row_me, null);
		final MessageRowHolder holder = new MessageRowHolder();
		holder.message = (TextView) row.findViewById(R.id.message);
		holder.time = (TextView) row.findViewById(R.id.time);
		row.setTag(holder);
		holder.message.setText(msgBody);
		// time is read as epoch milliseconds; for example 0 shows as the start of 1970 in the
		// device's time zone.
		final Date d = new Date(time);
		holder.time.setText(d.toLocaleString());
		row.setOnClickListener(new MessageRowClickListener(this));
		
		return row;
	}
	
	/**
	 * Two view types match the two row layouts chosen in getView.
	 */
	public final int getViewTypeCount() {
		return 2;
	}

}
