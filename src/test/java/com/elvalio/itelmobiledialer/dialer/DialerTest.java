/*
 * Drives the dialer activity through DialerHarness: the first-start account dialog and the
 * provisioning request, the keypad's digit, delete and long-press clear, and the local broadcasts
 * that show a number, start SMS or the messenger, or call. Each test gets a fresh harness in setUp
 * and closes it in tearDown.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.ims.MessageActivity;
import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {

    private DialerHarness dialer;
    private ITelMobileDialerGUI gui;

    @Before
    public void setUp() throws Exception {
        dialer = new DialerHarness();
        gui = dialer.gui;
    }

    @After
    public void tearDown() {
        dialer.close();
    }

    @Test
    public void firstStartAsksForTheAccountThenSendsTheProvisioningRequest() throws Exception {
        // Before any account is saved, the call button is disabled and the account dialog is open.
        assertFalse(gui.findViewById(R.id.call).isEnabled());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        dialer.typeAccount("4711", "alice", "secret", "5550100");
        assertEquals("4711", gui.getOperatorCode());
        assertEquals("alice", gui.getUserName());
        assertEquals("secret", gui.getPassword());
        assertEquals("5550100", gui.getCallerId());
        // The provisioning request goes out asynchronously, so the test polls until the switch has
        // recorded operator code 4711.
        dialer.waitFor(() -> dialer.operatorSwitch.provisionings.contains("4711"));
    }

    @Test
    public void keypadTypesDeletesAndClears() {
        // onDigit reads the digit from the text of the view it is given, so a bare TextView
        // carrying the digit is enough.
        gui.onDigit(button("5"));
        gui.onDigit(button("0"));
        gui.onDigit(button("1"));
        DialerHarness.idle();
        assertEquals("501", gui.numberView.getText().toString());
        // onDelete removes the last digit, turning 501 into 50, and accepts a null view.
        gui.onDelete(null);
        DialerHarness.idle();
        assertEquals("50", gui.numberView.getText().toString());
        // A long press on the delete button empties the whole number.
        gui.findViewById(R.id.delete).performLongClick();
        DialerHarness.idle();
        assertEquals("", gui.numberView.getText().toString());
    }

    /**
     * Builds an unattached TextView labelled with one keypad digit, for passing to onDigit.
     */
    private TextView button(String label) {
        TextView view = new TextView(gui);
        view.setText(label);
        return view;
    }

    /**
     * Sends the dialer's local intent with a single extra; the key chooses the action and the
     * value is the number, as the assertions below check.
     */
    private void broadcast(String key, String number) {
        LocalBroadcastManager.getInstance(gui).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra(key, number));
        DialerHarness.idle();
    }

    @Test
    public void answersTheCallLogAndPhonebookBroadcasts() {
        broadcast("shownumber", "5550123");
        assertEquals("5550123", gui.numberView.getText().toString());

        broadcast("startsms", "5550124");
        // getNextStartedActivity pops the oldest recorded start, so each check sees the activity
        // started by the broadcast just before it.
        Intent sms = shadowOf(gui).getNextStartedActivity();
        assertEquals(SmsActivity.class.getName(), sms.getComponent().getClassName());
        assertEquals("5550124", sms.getStringExtra("number"));

        broadcast("startims", "5550125");
        Intent ims = shadowOf(gui).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), ims.getComponent().getClassName());
        assertEquals("5550125", ims.getStringExtra("number"));

        // A wrong password leaves the dialer unregistered.
        dialer.typeAccount("4711", "alice", "secret", "5550100");
        // Waits until the switch has rejected the login, so the dialer is not registered when the
        // call broadcast arrives.
        dialer.waitFor(() -> "Invalid Login".equals(dialer.status()));
        broadcast("startcall", "5550126");
        // Instead of calling, the dialer writes its busy message into the info view.
        assertEquals("Dialer Busy...Please try later", gui.infoView.getText().toString());
    }
}
