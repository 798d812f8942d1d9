/*
 * Checks registration against the operator switch: a digest login seen as a 401 before the 200
 * answer, then the operator name, website and balance on screen. It also covers the invalid-code
 * and wrong-password paths, and that a byte-saver REGISTER leaves the text secret5 out of every
 * log line. The last test works on SipProvider directly, decoding a keyed signal and running one
 * StunSendRecvThread request against a port with no listener. Each test opens its own harness and
 * closes it in finally.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.elvalio.itelmobiledialer.ByteArray;
import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void registersWithDigestAndShowsOperatorAndBalance() throws Exception {
        DialerHarness dialer = DialerHarness.registered();
        try {
            assertEquals("Loopback Telecom", dialer.gui.operatorView.getText().toString());
            assertEquals("www.example.org", dialer.gui.websiteView.getText().toString());
            assertTrue(dialer.gui.findViewById(R.id.call).isEnabled());
            // answers lists the switch's replies in order; the challenge 401 must come before the
            // accepting 200, and the whole list is printed if it does not.
            assertTrue(dialer.operatorSwitch.answers.toString(),
                    dialer.operatorSwitch.answers.indexOf("401 REGISTER") < dialer.operatorSwitch.answers.indexOf("200 REGISTER"));
            // The balance server's answer (two decimals) replaces the one of the REGISTER reply.
            dialer.waitFor(() -> dialer.info().equals("Balance: 12.50 USD"));
            // The second field of the first balance query is the user name the query was made for.
            assertEquals("alice", dialer.operatorSwitch.balanceQueries.get(0)[1]);
        } finally {
            dialer.close();
        }
    }

    @Test
    public void unknownCodeShowsTheInvalidCodeDialogThenTheAccountDialog() throws Exception {
        DialerHarness dialer = new DialerHarness();
        try {
            dialer.typeAccount("9999", "alice", "secret5", "5550100");
            // Waits for a showing dialog that has no account_username field, that is, any dialog
            // other than the account dialog.
            dialer.waitFor(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.account_username) == null
                    && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog invalid = (AlertDialog) ShadowDialog.getLatestDialog();
            // Pressing OK on the invalid-code dialog must bring the account dialog back.
            invalid.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            DialerHarness.idle();
            assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.account_username).isShown());
        } finally {
            dialer.close();
        }
    }

    @Test
    public void wrongPasswordGivesInvalidLogin() throws Exception {
        DialerHarness dialer = new DialerHarness();
        try {
            dialer.typeAccount("4711", "alice", "wrong", "5550100");
            dialer.waitFor(() -> "Invalid Login".equals(dialer.status()));
            // The switch answered the REGISTER carrying the wrong password with 403.
            assertTrue(dialer.operatorSwitch.answers.contains("403 REGISTER"));
        } finally {
            dialer.close();
        }
    }

    @Test
    public void byteSaverRegisterKeepsThePasswordOutOfTheLog() throws Exception {
        DialerHarness dialer = DialerHarness.registered();
        try {
            SipProvider provider = dialer.provider();
            // Switches on byte-saver mode 2 and clears registered so that doRegister(60) sends a
            // new REGISTER; both fields are set back right after the call.
            provider.stunInfo.byteSaver = 2;
            provider.registered = false;
            provider.doRegister(60);
            provider.stunInfo.byteSaver = 0;
            provider.registered = true;
            // Every log line so far, those of the earlier registration included, must be free of
            // the password text.
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                assertFalse(item.msg, String.valueOf(item.msg).contains("secret5"));
            }
        } finally {
            dialer.close();
        }
    }

    @Test
    public void keyedSignalDecodesEveryByteAndRequestSocketsClose() throws Exception {
        DialerHarness dialer = new DialerHarness();
        try {
            // A provider built directly on the GUI, with an empty StunInfo and a single key byte
            // of 100.
            SipProvider provider = new SipProvider(dialer.gui);
            provider.stunInfo = new StunInfo();
            provider.stunInfo.keys = new ByteArray(new byte[] {100});
            byte[] text = "Grüße".getBytes(StandardCharsets.UTF_8);
            // Each UTF-8 byte is raised by 100 with byte wraparound, so 'G' (71) becomes 171 and
            // is stored as -85, and the multi-byte letters are shifted byte by byte.
            for (int i = 0; i < text.length; i++) {
                text[i] += 100; // as sendPacket adds the keys
            }
            ByteArray signal = new ByteArray(text);
            // decodeSignal works in place on the array from offset for length, so the same
            // ByteArray holds the plain text afterwards.
            SipProvider.decodeSignal(provider, signal);
            assertEquals("Grüße", new String(signal.arr, signal.offset, signal.length, StandardCharsets.UTF_8));

            // Binds a free UDP port and closes it at once, giving an address where nothing
            // listens.
            DatagramSocket closed = new DatagramSocket(0);
            InetSocketAddress nobody = new InetSocketAddress("127.0.0.1", closed.getLocalPort());
            closed.close();
            StunSendRecvThread request = new StunSendRecvThread(provider, nobody, new ByteArray("x"));
            // Calls run() on this thread rather than start(), so the socket can be checked as soon
            // as it returns; it must be closed even though no answer came.
            request.run();
            assertTrue(request.socket.isClosed());
        } finally {
            dialer.close();
        }
    }
}
