package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.ims.MessageActivity;
import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import standin.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {

    private DatagramSocket provisioning;
    private ActivityController<ITelMobileDialerGUI> controller;
    private ITelMobileDialerGUI gui;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts");
        provisioning = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        provisioning.setSoTimeout(5000);
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
                .putString("provisioning_server", "127.0.0.1:" + provisioning.getLocalPort()).commit();
        controller = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup();
        gui = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        provisioning.close();
    }

    private void typeAccount(String code, String user, String password, String callerId) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.account_operator_code)).setText(code);
        ((EditText) dialog.findViewById(R.id.account_username)).setText(user);
        ((EditText) dialog.findViewById(R.id.account_password)).setText(password);
        ((EditText) dialog.findViewById(R.id.account_callerid)).setText(callerId);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartAsksForTheAccountThenSendsTheProvisioningRequest() throws Exception {
        assertFalse(gui.findViewById(R.id.call).isEnabled());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        typeAccount("4711", "alice", "secret", "5550100");
        assertEquals("4711", gui.getOperatorCode());
        assertEquals("alice", gui.getUserName());
        assertEquals("secret", gui.getPassword());
        assertEquals("5550100", gui.getCallerId());

        byte[] buffer = new byte[1500];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        provisioning.receive(packet);
        // The body is masked with the first 20 bytes; the operator code is attribute 0x8000.
        for (int i = 20; i < packet.getLength(); i++) {
            buffer[i] ^= buffer[i % 20];
        }
        int at = 20;
        String code = null;
        while (at + 4 <= packet.getLength()) {
            int type = ((buffer[at] & 0xff) << 8) | (buffer[at + 1] & 0xff);
            int length = ((buffer[at + 2] & 0xff) << 8) | (buffer[at + 3] & 0xff);
            if (type == 0x8000) {
                code = new String(buffer, at + 4, length);
            }
            at += 4 + length;
        }
        assertEquals("4711", code);
    }

    @Test
    public void keypadTypesDeletesAndClears() {
        gui.onDigit(button("5"));
        gui.onDigit(button("0"));
        gui.onDigit(button("1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("501", gui.numberView.getText().toString());
        gui.onDelete(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("50", gui.numberView.getText().toString());
        gui.findViewById(R.id.delete).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", gui.numberView.getText().toString());
    }

    private TextView button(String label) {
        TextView view = new TextView(gui);
        view.setText(label);
        return view;
    }

    private void broadcast(String key, String number) {
        LocalBroadcastManager.getInstance(gui).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra(key, number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void answersTheCallLogAndPhonebookBroadcasts() {
        broadcast("shownumber", "5550123");
        assertEquals("5550123", gui.numberView.getText().toString());

        broadcast("startsms", "5550124");
        Intent sms = shadowOf(gui).getNextStartedActivity();
        assertEquals(SmsActivity.class.getName(), sms.getComponent().getClassName());
        assertEquals("5550124", sms.getStringExtra("number"));

        broadcast("startims", "5550125");
        Intent ims = shadowOf(gui).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), ims.getComponent().getClassName());
        assertEquals("5550125", ims.getStringExtra("number"));

        typeAccount("4711", "alice", "secret", "5550100");
        broadcast("startcall", "5550126");
        assertEquals("Dialer Busy...Please try later", gui.infoView.getText().toString());
    }
}
