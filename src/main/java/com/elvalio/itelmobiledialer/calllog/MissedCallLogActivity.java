/*
 * Lists only the missed entries from the call log database, through CallLogAdapter, as the second
 * tab of CallLogActivity. Tapping a row broadcasts the row's digits to listeners in this process,
 * then closes the screen.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.customview.CallLogView;
import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

public class MissedCallLogActivity extends ListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cursor cursor = CallLogDatabase.getInstance(this).getMissedCallLogs();
        setListAdapter(new CallLogAdapter(this, cursor));
        setContentView(R.layout.call_log_list);
        // The cursor now follows the activity lifecycle: deactivated on stop, requeried on
        // restart, closed on destroy.
        startManagingCursor(cursor);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // keep only the digits of the stored number
        String number = ((CallLogView) v).number.replaceAll("\\D", "");
        // hand the number to the dialer screen
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("shownumber", number);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }
}
