/*
 * Binds SMS log cursor rows to sms_log views, showing the number, the message text and a
 * locale-formatted time.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.elvalio.itelmobiledialer.customview.SmsLogView;
import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

final class SmsLogAdapter extends CursorAdapter {
	private int numberColumn;
	private int contentColumn;
	private int timeColumn;

	public SmsLogAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		// Column indexes are looked up once here, so the cursor must carry number, content and
		// time columns; a missing one gives -1.
		numberColumn = cursor.getColumnIndex("number");
		contentColumn = cursor.getColumnIndex("content");
		timeColumn = cursor.getColumnIndex("time");
	}
	
	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		SmsLogView row = (SmsLogView) view;
		row.numberView.setText(cursor.getString(numberColumn));
		row.messageView.setText(cursor.getString(contentColumn));
		// time holds milliseconds since the epoch; it is turned into a Date and printed in the
		// default locale's format.
		row.timeView.setText(new java.util.Date(cursor.getLong(timeColumn)).toLocaleString());
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.sms_log, parent, false);
	}

}
