/*
 * Sends SMS from SmsActivity through a registered dialer and then works the SMS log: the switch's
 * record of each send, the log row's number, text and time, and the three buttons of the row's
 * dialog. pick starts SmsActivity for number 777, follows its log request into SmsLogActivity,
 * taps the first row and feeds the log's result back to SmsActivity, so one call covers the whole
 * round trip. Other tests cover a refused send followed by a silent server, and choosing one of a
 * contact's two numbers for a given recipient slot.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.customview.SmsLogView;
import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;

/** SMS through the switch stand-in, the SMS log and its Forward/Reply/Done dialog. */
@RunWith(RobolectricTestRunner.class)
public class SmsLogTest {

    private DialerHarness dialer;

    @Before
    public void setUp() throws Exception {
        dialer = DialerHarness.registered();
    }

    @After
    public void tearDown() {
        dialer.close();
    }

    /** Types a text to a number in the compose screen and presses Send. */
    private SmsActivity send(String number, String text) {
        // The number extra fills the first recipient; onSend must finish the activity at once,
        // without waiting for the switch.
        SmsActivity sms = Robolectric.buildActivity(SmsActivity.class,
                new Intent().putExtra("number", number)).setup().get();
        ((EditText) sms.findViewById(R.id.compose)).setText(text);
        sms.onSend(null);
        assertTrue(sms.isFinishing());
        return sms;
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** Opens the log from SmsActivity, taps the row and presses the dialog button; returns SmsActivity. */
    private SmsActivity pick(int button) {
        SmsActivity sms = Robolectric.buildActivity(SmsActivity.class,
                new Intent().putExtra("number", "777")).setup().get();
        sms.onLog(null);
        // The log is opened for a result, and the captured intent is replayed to build
        // SmsLogActivity.
        ShadowActivity.IntentForResult request = shadowOf(sms).getNextStartedActivityForResult();
        SmsLogActivity log = Robolectric.buildActivity(SmsLogActivity.class, request.intent).setup().get();
        ListView list = log.getListView();
        // Builds the first row, which holds the message the test sent before calling pick.
        SmsLogView row = (SmsLogView) list.getAdapter().getView(0, null, list);
        assertEquals("5551234", row.numberView.getText().toString());
        assertEquals("hello there", row.messageView.getText().toString());
        // The time text must contain a four-digit year and an h:mm or hh:mm time, whatever
        // surrounds them.
        assertTrue(row.timeView.getText().toString().matches(".*\\d{4}.*\\d+:\\d\\d.*"));
        list.performItemClick(row, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("hello there", shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        DialerHarness.idle();
        // The negative button only dismisses the dialog and leaves the log open, so there is no
        // result to deliver.
        if (button == DialogInterface.BUTTON_NEGATIVE) {
            assertFalse(log.isFinishing());
            assertFalse(dialog.isShowing());
            return sms;
        }
        // The positive and neutral buttons finish the log with RESULT_OK, and receiveResult hands
        // its result intent to SmsActivity.
        assertTrue(log.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(log).getResultCode());
        shadowOf(sms).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(log).getResultIntent());
        return sms;
    }

    /**
     * Binding succeeds only if no socket holds the port, so a free port shows that the request's
     * socket was closed.
     */
    private static boolean portIsFree(int port) {
        try {
            new DatagramSocket(port).close();
            return true;
        } catch (SocketException e) {
            return false;
        }
    }

    @Test
    public void sendsThroughTheSwitchThenForwardReplyAndDoneFromTheLog() {
        send("5551234", "hello there");
        dialer.waitFor(() -> "SMS Send".equals(dialer.status()));
        // Each recorded SMS is an array of operator code, user, caller ID, recipient and text,
        // followed at index 5 by the request's source port.
        String[] sent = dialer.operatorSwitch.sms.get(0);
        assertArrayEquals(new String[] { "4711", "alice", "5550100", "5551234", "hello there" }, Arrays.copyOf(sent, 5));
        dialer.waitFor(() -> portIsFree(Integer.parseInt(sent[5]))); // the request's socket is closed
        // The dialer's number view reports the send and ends with the recipient.
        assertTrue(dialer.gui.numberView.getText().toString().endsWith(" to 5551234"));

        // Positive keeps the picked text and the recipient SmsActivity was started with, 777.
        SmsActivity sms = pick(DialogInterface.BUTTON_POSITIVE);
        assertEquals("hello there", text(sms, R.id.compose));
        assertEquals("777", text(sms, R.id.to1));
        // Neutral puts the sender's number in the first slot and leaves the text empty.
        sms = pick(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("5551234", text(sms, R.id.to1));
        assertEquals("", text(sms, R.id.compose));
        pick(DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void refusedThenSilentServer() {
        // A send to 5550009 ends with SMS Failed in the status.
        send("5550009", "no");
        dialer.waitFor(() -> "SMS Failed".equals(dialer.status()));
        // From here on the switch records SMS requests without answering them.
        dialer.operatorSwitch.smsSilent = true;
        send("5551234", "lost");
        dialer.waitFor(() -> "No response from Server".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, dialer.operatorSwitch.sms.size());
        // After the unanswered send, both a toast and the status report it, and the status names
        // the recipient.
        assertEquals("SMS Failed: 5551234", dialer.status());
    }

    @Test
    public void contactWithSeveralNumbersFillsTheChosenSlot() {
        // An empty raw contact, followed by two phone data rows whose numbers contain dashes,
        // spaces and brackets.
        ContentValues none = new ContentValues();
        long id = ContentUris.parseId(dialer.gui.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, none));
        for (String number : new String[] { "555-0101", "(555) 0102" }) {
            ContentValues phone = new ContentValues();
            phone.put("raw_contact_id", id);
            phone.put("mimetype", "vnd.android.cursor.item/phone_v2");
            phone.put("data1", number);
            dialer.gui.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
        }
        SmsActivity sms = Robolectric.buildActivity(SmsActivity.class).setup().get();
        View second = new View(sms);
        // Tag 1 selects the to2 slot for the picked number.
        second.setTag("1");
        sms.onContact(second);
        ShadowActivity.IntentForResult request = shadowOf(sms).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        // Returns the contact's URI as a picker would; because the contact has two numbers,
        // SmsActivity then asks for one in a list dialog.
        shadowOf(sms).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(contact));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // Choosing the second entry puts (555) 0102 into to2 reduced to digits, 5550102, and
        // leaves to1 empty.
        shadowOf(dialog).clickOnItem(1);
        assertEquals("5550102", text(sms, R.id.to2));
        assertEquals("", text(sms, R.id.to1));
    }
}
