/*
 * Starts the operator switch from stubs/switch.properties, writes its provisioning address into
 * the app's MobileDialer preferences, and builds the dialer activity under Robolectric, so tests
 * drive the real GUI over loopback. The preference is written before the activity is set up, so
 * the activity can read it when it is created. Tests call typeAccount to fill the account dialog,
 * then waitFor, which alternates idling the main looper with short sleeps until a condition holds.
 * status, info and provider read the activity's fields, and close tears the activity down before
 * stopping the switch.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

import standin.ContactsStandIn;
import standin.OperatorSwitch;

/** Runs the real dialer against the switch stand-in on loopback, as a user would start it. */
public final class DialerHarness {

    public final OperatorSwitch operatorSwitch;
    public final ActivityController<ITelMobileDialerGUI> controller;
    public final ITelMobileDialerGUI gui;

    /** Starts the stand-in and opens the dialer with the provisioning setting pointing at it. */
    public DialerHarness() throws Exception {
        // Registers ContactsStandIn under the com.android.contacts authority, so the app's
        // contacts queries in this test process reach it.
        Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts");
        operatorSwitch = OperatorSwitch.start(new File("stubs/switch.properties"));
        // commit() writes synchronously, so the address is stored before the activity below is
        // built; mode 0 is private.
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
                .putString("provisioning_server", "127.0.0.1:" + operatorSwitch.provisioningPort()).commit();
        // setup() takes the activity through create, start and resume and leaves it visible.
        controller = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup();
        gui = controller.get();
        // Runs what those callbacks posted, such as the first-start account dialog that DialerTest
        // expects to find showing.
        idle();
    }

    /** Opens the dialer and registers with the stand-in's own account. */
    public static DialerHarness registered() throws Exception {
        DialerHarness harness = new DialerHarness();
        // Takes the credentials from the switch's own operator.code, user and password properties,
        // so they match what it accepts; only the caller ID is fixed here.
        harness.typeAccount(harness.operatorSwitch.conf.getProperty("operator.code"),
                harness.operatorSwitch.conf.getProperty("user"),
                harness.operatorSwitch.conf.getProperty("password"), "5550100");
        // Registration completes asynchronously, and the status text reads Registered only after
        // the switch has accepted the login.
        harness.waitFor(() -> "Registered".equals(harness.status()));
        return harness;
    }

    /** Fills the app's own account dialog and presses Save. */
    public void typeAccount(String code, String user, String password, String callerId) {
        // The latest dialog must be the account dialog with these four fields; any other dialog
        // makes findViewById return null and setText throw.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.account_operator_code)).setText(code);
        ((EditText) dialog.findViewById(R.id.account_username)).setText(user);
        ((EditText) dialog.findViewById(R.id.account_password)).setText(password);
        ((EditText) dialog.findViewById(R.id.account_callerid)).setText(callerId);
        // The positive button runs the app's save handler, and idle() then runs whatever that
        // handler posted to the main looper.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Text of the status view, such as Registered or Invalid Login, which waitFor conditions poll.
     */
    public String status() {
        return gui.statusView.getText().toString();
    }

    public String info() {
        return gui.infoView.getText().toString();
    }

    public SipProvider provider() {
        return gui.sipProvider;
    }

    /**
     * Runs the tasks queued on the main looper that are due now; anything posted afterwards waits
     * for the next call.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public void waitFor(BooleanSupplier condition) {
        // The deadline is checked only after a failed condition, so one last check still runs
        // after the 15000 ms have passed.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The failure message carries the current status and info text, which shows where the
            // dialer stopped.
            assertTrue("timed out; status \"" + status() + "\", info \"" + info() + "\"",
                    System.currentTimeMillis() < deadline);
            try {
                // The 20 ms pause between polls lets background work progress without spinning.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of dropping it; polling continues until the
                // condition holds or the deadline passes.
                Thread.currentThread().interrupt();
            }
        }
    }

    public void close() {
        controller.pause().stop().destroy();
        operatorSwitch.stop();
    }
}
