/*
 * Lists logged SMS messages from the call-log database and shows a tapped message in a dialog with
 * Forward, Reply and Done buttons. The tapped row's sender, time and body are copied into fields
 * before the dialog opens. The Forward and Reply listeners receive the activity itself. Pause and
 * resume are reported to the activity tracker.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.customview.SmsLogView;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.util.ActivityTracker;
import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

public class SmsLogActivity extends ListActivity {

    String senderNumber;

    private String timestamp;
    String messageBody;

    /* (non-Javadoc)
     * @see android.app.ListActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cursor cursor = CallLogDatabase.getInstance(this).getSmsLogCursor();
        setListAdapter(new SmsLogAdapter(this, cursor));

        setContentView(R.layout.sms_log_list);

        // startManagingCursor ties the cursor to the activity lifecycle, so the activity
        // deactivates and requeries it.
        startManagingCursor(cursor);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Every dialog id builds the same message dialog, using the fields last set by
        // onListItemClick.
        return new AlertDialog.Builder(this)
                .setTitle(senderNumber + "\r\n" + timestamp)
                .setIcon(R.drawable.icon)
                .setMessage(messageBody)
                .setPositiveButton("Forward", new SmsLogClickListener(this))
                .setNeutralButton("Reply", new SmsLogResultClickListener(this))
                .setNegativeButton("Done", null)
                .create();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        senderNumber = ((SmsLogView) v).numberView.getText().toString();
        timestamp = ((SmsLogView) v).timeView.getText().toString();
        messageBody = ((SmsLogView) v).messageView.getText().toString();

        // Removing the dialog first forces onCreateDialog to run again; otherwise the cached
        // dialog would show the previous message.
        removeDialog(0);
        showDialog(0);

    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityTracker.onActivityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.onActivityResumed();
    }
}
