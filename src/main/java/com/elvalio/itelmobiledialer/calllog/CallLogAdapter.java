/*
 * Binds call log cursor rows to CallLogView rows: newView inflates the row layout and bindView
 * fills it from the current cursor position. Column positions are found once in the constructor
 * and reused for every row, so any cursor passed in must keep the same columns.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.elvalio.itelmobiledialer.CallLogFormatter;
import com.elvalio.itelmobiledialer.customview.CallLogView;
import com.elvalio.itelmobiledialer.phonebook.ContactsHelper;
import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

public final class CallLogAdapter extends CursorAdapter {

    private int typeIndex;
    private int numberIndex;
    private int durationIndex;
    private int timeIndex;

    Context context;

    /**
     * The cursor must be non-null and have the type, number, duration and time columns.
     * getColumnIndex returns -1 for a missing column, and reading column -1 in bindView then
     * fails.
     */
    public CallLogAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        typeIndex = cursor.getColumnIndex("type");
        numberIndex = cursor.getColumnIndex("number");
        durationIndex = cursor.getColumnIndex("duration");
        timeIndex = cursor.getColumnIndex("time");
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        CallLogView callLogView = (CallLogView) view;
        // the call type selects the icon level
        callLogView.icon.setImageLevel(cursor.getShort(typeIndex));
        // Shows the contact name when the lookup finds one and the raw number otherwise. The raw
        // number is still stored on the view so the click handlers can dial it.
        String displayName = ContactsHelper.lookupDisplayName(context,
                cursor.getString(numberIndex));
        if (displayName == null) {
            callLogView.numberText.setText(cursor.getString(numberIndex));
        } else {
            callLogView.numberText.setText(displayName);
        }
        callLogView.number = cursor.getString(numberIndex);
        callLogView.durationText.setText(CallLogFormatter.formatDuration(cursor.getLong(durationIndex)));
        long time = cursor.getLong(timeIndex);
        callLogView.timeText.setText(CallLogFormatter.formatTime(time));
        callLogView.dateText.setText(CallLogFormatter.formatDate(time));
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing the parent with attachToRoot false gives the row the parent's layout params,
        // while the ListView itself attaches the row.
        return inflater.inflate(R.layout.call_log, parent, false);
    }
}
