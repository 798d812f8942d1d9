package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.util.ActivityTracker;
import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Compose screen: up to three recipients and one text, sent through the dialer's SMS server. A
 * recipient slot can be filled from a contact; the SMS log can hand back a text or a number.
 */
public class SmsActivity extends Activity {

    /** Request code of the SMS log; the contact picks use the slot index as theirs. */
    private static final int LOG_REQUEST = 10;

    /** The numbers of the contact last picked, offered in a dialog. */
    List numbers = new ArrayList();

    private EditText[] recipients;
    private EditText composeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms);
        recipients = new EditText[] { (EditText) findViewById(R.id.to1),
                (EditText) findViewById(R.id.to2), (EditText) findViewById(R.id.to3) };
        composeView = (EditText) findViewById(R.id.compose);
        // The dialer passes the number to write to under "number".
        recipients[0].setText(getIntent().getStringExtra("number"));
    }

    /** Puts a number chosen from a contact into its recipient slot. */
    final void onNumberSelected(String number, int slot) {
        recipients[slot].setText(number);
    }

    /** Sends the text to every recipient; the provider skips empty slots. */
    public void onSend(View target) {
        String text = composeView.getText().toString();
        for (EditText recipient : recipients) {
            ITelMobileDialerGUI.current.sipProvider.sendMessageAsync(recipient.getText().toString(), text);
        }
        finish();
    }

    public void onLog(View target) {
        startActivityForResult(new Intent(this, SmsLogActivity.class), LOG_REQUEST);
    }

    /** The button's tag holds the slot it fills. */
    public void onContact(View target) {
        startActivityForResult(new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI),
                Integer.parseInt((String) target.getTag()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == LOG_REQUEST) {
            // Forward brings the text back under "compose", Reply the number under "to1".
            if (data.hasExtra("compose")) {
                composeView.setText(data.getStringExtra("compose"));
            }
            if (data.hasExtra("to1")) {
                recipients[0].setText(data.getStringExtra("to1"));
            }
            return;
        }
        numbers.clear();
        Cursor cursor = getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
                Phone.CONTACT_ID + " = ?", new String[] { data.getData().getLastPathSegment() }, null);
        while (cursor.moveToNext()) {
            numbers.add(cursor.getString(0));
        }
        cursor.close();
        new AlertDialog.Builder(this).setTitle(R.string.sms_choose_number)
                .setItems((String[]) numbers.toArray(new String[0]), new SmsNumberClickListener(this, requestCode))
                .show();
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
