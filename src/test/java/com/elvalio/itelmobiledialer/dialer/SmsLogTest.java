package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.customview.SmsLogView;
import com.elvalio.itelmobiledialer.data.SmsRecord;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** J11: the SMS log lists sent messages; its dialog hands a text or a number back to SmsActivity. */
@RunWith(RobolectricTestRunner.class)
public class SmsLogTest {

    @Before
    public void setUp() {
        SmsRecord record = new SmsRecord();
        record.number = "5551234";
        record.message = "hello there";
        record.time = 1700000000000L;
        CallLogDatabase.getInstance(RuntimeEnvironment.getApplication()).addMessage(record);
    }

    /** Opens the log from SmsActivity, taps the row and presses the dialog button; returns SmsActivity. */
    private SmsActivity pick(int button) {
        SmsActivity sms = Robolectric.buildActivity(SmsActivity.class,
                new Intent().putExtra("number", "777")).setup().get();
        sms.onLog(null);
        ShadowActivity.IntentForResult request = shadowOf(sms).getNextStartedActivityForResult();
        SmsLogActivity log = Robolectric.buildActivity(SmsLogActivity.class, request.intent).setup().get();
        ListView list = log.getListView();
        SmsLogView row = (SmsLogView) list.getAdapter().getView(0, null, list);
        assertEquals("5551234", row.numberView.getText().toString());
        assertEquals("hello there", row.messageView.getText().toString());
        assertTrue(row.timeView.getText().toString().contains("2023"));
        list.performItemClick(row, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("hello there", shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (button == DialogInterface.BUTTON_NEGATIVE) {
            assertFalse(log.isFinishing());
            assertFalse(dialog.isShowing());
            return sms;
        }
        assertTrue(log.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(log).getResultCode());
        shadowOf(sms).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(log).getResultIntent());
        return sms;
    }

    @Test
    public void forwardReplyAndDone() {
        SmsActivity sms = pick(DialogInterface.BUTTON_POSITIVE);
        assertEquals("hello there", ((EditText) sms.findViewById(R.id.compose)).getText().toString());
        assertEquals("777", ((EditText) sms.findViewById(R.id.to1)).getText().toString());
        sms = pick(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("5551234", ((EditText) sms.findViewById(R.id.to1)).getText().toString());
        assertEquals("", ((EditText) sms.findViewById(R.id.compose)).getText().toString());
        pick(DialogInterface.BUTTON_NEGATIVE);
    }
}
