/*
 * Drives the top-up wizard of a registered dialer through three steps: country, then operator and
 * service, then a confirm step that shows the cost. Each step's data comes from the switch's
 * top-up server, which logs every request in operatorSwitch.topup. open starts TopupAcitivty from
 * the dialer's menu and waits until the countries are loaded and one is selected; next1 fills
 * mobile and amount, presses Next, and waits either for the operators or for the wizard to remain
 * on step 1. The tests check back steps with kept entries, restored choices on a second opening, a
 * refused amount, a reply without status, a wrong password, a long operator list and an
 * unreachable server.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The top-up wizard opened from the registered dialer, against the stand-in's top-up server. */
@RunWith(RobolectricTestRunner.class)
public class TopupTest {

    private DialerHarness h;

    @After
    public void tearDown() {
        // h stays null in a test that builds no harness, such as unreachableServerClosesWithToast.
        if (h != null) {
            h.close();
        }
    }

    /** Opens the top-up screen from the dialer's menu (password null: the account's) and waits for the countries. */
    private TopupAcitivty open(String password) {
        // Clicks the dialer's options menu item with id 4, which starts the top-up screen.
        shadowOf(h.gui).clickMenuItem(4);
        Intent intent = shadowOf(h.gui).getNextStartedActivity();
        // putExtra replaces any password extra the dialer had set.
        if (password != null) {
            intent.putExtra("password", password);
        }
        TopupAcitivty topup = Robolectric.buildActivity(TopupAcitivty.class, intent).setup().get();
        // countryIndex is -1 until a country is selected, so together the two checks mean the list
        // has arrived and a choice has been made.
        h.waitFor(() -> spinner(topup, R.id.countries).getCount() > 0 && topup.countryIndex != -1);
        return topup;
    }

    private static Spinner spinner(TopupAcitivty topup, int id) {
        return (Spinner) topup.findViewById(id);
    }

    private static List<String> names(Spinner spinner) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < spinner.getCount(); i++) {
            // Each spinner entry is a TopupItem, and its name is what the assertions compare.
            names.add(((TopupItem) spinner.getAdapter().getItem(i)).name);
        }
        return names;
    }

    private static String text(TopupAcitivty topup, int id) {
        return ((TextView) topup.findViewById(id)).getText().toString();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Step 1 → 2 with the given country position, mobile and amount; waits for the operators. */
    private void next1(TopupAcitivty topup, int country, String amount) {
        spinner(topup, R.id.countries).setSelection(country);
        ((EditText) topup.findViewById(R.id.mobile)).setText("5557000");
        ((EditText) topup.findViewById(R.id.amount)).setText(amount);
        // The spinner's selection reaches the activity's listener later, so this waits until
        // countryName has caught up before Next is pressed.
        h.waitFor(() -> topup.countryName.equals(names(spinner(topup, R.id.countries)).get(country)));
        topup.findViewById(R.id.next).performClick();
        // operators is null while the wizard is still on step 1, as after a failed operator fetch;
        // otherwise this waits for a loaded list with a selection.
        h.waitFor(() -> topup.findViewById(R.id.operators) == null
                || spinner(topup, R.id.operators).getCount() > 0 && topup.operatorIndex != -1);
    }

    private static void back(TopupAcitivty topup) {
        // onKeyDown must consume BACK by returning true at every step, including the one that
        // finishes the activity.
        assertTrue(topup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void stepsBackPreselectionAndConfirm() throws Exception {
        h = DialerHarness.registered();
        // A second operator before Gamma Cell and a second type before its Airtime: the choices below are not the defaults.
        h.operatorSwitch.conf.setProperty("topup.operator.20", "2,Delta Net");
        h.operatorSwitch.conf.setProperty("topup.type.0", "21,Bundle,1,1,9");
        TopupAcitivty topup = open(null);
        Spinner countries = spinner(topup, R.id.countries);
        assertEquals(Arrays.asList("Testland", "Sampleland"), names(countries));
        // With nothing selected, Next must leave step 1 in place and send no request beyond the
        // country list.
        countries.getOnItemSelectedListener().onNothingSelected(countries); // as Android reports an empty selection
        topup.findViewById(R.id.next).performClick();
        assertSame(countries, topup.findViewById(R.id.countries));
        // Only the country request for alice has reached the top-up server so far.
        assertEquals(Arrays.asList("countries alice"), h.operatorSwitch.topup);

        next1(topup, 1, "7");
        assertEquals("operators 2", h.operatorSwitch.topup.get(1));
        // Step 2 shows the amount with its currency, so 7 becomes 7 USD.
        assertEquals("7 USD", text(topup, R.id.amount));
        Spinner operators = spinner(topup, R.id.operators);
        Spinner types = spinner(topup, R.id.service_type);
        assertEquals(Arrays.asList("Delta Net", "Gamma Cell"), names(operators));
        // With the first operator selected, the service list is empty.
        assertEquals(Arrays.asList(), names(types));
        operators.setSelection(1);
        // Choosing position 1 yields operatorIndex 21, so the field holds an identifier from the
        // server rather than a position.
        h.waitFor(() -> topup.operatorIndex == 21);
        assertEquals(Arrays.asList("Bundle", "Airtime"), names(types));
        types.setSelection(1);
        // serviceIndex likewise becomes 4 for position 1 of the service list.
        h.waitFor(() -> topup.serviceIndex == 4);
        topup.findViewById(R.id.next).performClick();
        h.waitFor(() -> text(topup, R.id.cost).length() > 0);
        // The validate request carries the amount, the operator identifier and the service
        // identifier: 7, 21 and 4.
        assertEquals("validate 7 21 4", h.operatorSwitch.topup.get(2));
        // The server returns the cost in another currency, here 6.16 EUR.
        assertEquals("6.16 EUR", text(topup, R.id.cost));
        // The confirm step shows every choice by name, not by identifier.
        assertEquals("Sampleland 5557000 7 USD Gamma Cell Airtime", text(topup, R.id.country) + " " + text(topup, R.id.mobile)
                + " " + text(topup, R.id.amount) + " " + text(topup, R.id.operator) + " " + text(topup, R.id.service_type));

        // Back from the confirm step returns to step 2 with the same operator list.
        back(topup);
        assertEquals(Arrays.asList("Delta Net", "Gamma Cell"), names(spinner(topup, R.id.operators)));
        // A second back returns to step 1 with the mobile number and the bare amount restored.
        back(topup);
        assertEquals("7", text(topup, R.id.amount));
        assertEquals("5557000", text(topup, R.id.mobile));
        back(topup);
        assertTrue(topup.isFinishing());
        // Still three requests, so going back made no new ones.
        assertEquals(3, h.operatorSwitch.topup.size());

        TopupAcitivty again = open(null);
        // A second opening preselects the previously chosen country, and the operator and service
        // below are preselected too.
        assertEquals(1, spinner(again, R.id.countries).getSelectedItemPosition());
        next1(again, 1, "7");
        h.waitFor(() -> again.operatorIndex == 21 && again.serviceIndex == 4);
        assertEquals(1, spinner(again, R.id.operators).getSelectedItemPosition());
        assertEquals(1, spinner(again, R.id.service_type).getSelectedItemPosition());
        again.findViewById(R.id.next).performClick();
        h.waitFor(() -> text(again, R.id.cost).length() > 0);
        again.findViewById(R.id.confirm).performClick();
        // Confirm shows a progress message while the top-up request is made.
        assertEquals("Requesting top-up...", message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void refusedAmountAndWrongPassword() throws Exception {
        h = DialerHarness.registered();
        TopupAcitivty topup = open(null);
        // The server refuses an amount of 500 only at validation, after step 2 has loaded.
        next1(topup, 0, "500");
        assertEquals(Arrays.asList("Alpha Mobile", "Beta Tel"), names(spinner(topup, R.id.operators)));
        assertEquals(Arrays.asList("Airtime", "Data bundle"), names(spinner(topup, R.id.service_type)));
        // Waits for the default service selection, so that Next validates with it.
        h.waitFor(() -> topup.serviceIndex == 1);
        topup.findViewById(R.id.next).performClick();
        h.waitFor(() -> message(ShadowDialog.getLatestDialog()).startsWith("Amount"));
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Request invalid", shadowOf(refusal).getTitle().toString());
        assertEquals("Amount outside the allowed range (1-100 USD)", message(refusal));
        // Dismissing the refusal leaves the wizard on step 2 with its entries.
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DialerHarness.idle();
        assertNotNull(topup.findViewById(R.id.operators));
        assertEquals("500 USD", text(topup, R.id.amount));
        // A validation reply without the status attribute is refused too.
        topup.inputStream = new ByteArrayInputStream(new byte[] {2, 12, 0, 8, 3, 10, 0, 4, '6', '.', '1', '6'});
        // With both streams replaced, the next request writes into memory and reads the bytes
        // above instead of the server's reply.
        topup.outputStream = new ByteArrayOutputStream();
        topup.findViewById(R.id.next).performClick();
        // A new dialog, distinct from the earlier refusal, shows that this reply was refused as
        // well.
        h.waitFor(() -> ShadowDialog.getLatestDialog() != refusal);
        assertEquals("Request invalid", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

        // With a wrong password the country list still loads, but the server refuses the operator
        // request.
        TopupAcitivty wrong = open("wrong");
        next1(wrong, 0, "10");
        assertEquals("operators 1 refused", h.operatorSwitch.topup.get(h.operatorSwitch.topup.size() - 1));
        // The wizard stays on step 1 with a toast and keeps the typed amount.
        assertEquals("Failed to fetch operator list.", ShadowToast.getTextOfLatestToast());
        assertNotNull(wrong.findViewById(R.id.countries));
        assertEquals("10", text(wrong, R.id.amount));
    }

    @Test
    public void operatorListLongerThanTheReadBufferArrivesWhole() throws Exception {
        h = DialerHarness.registered();
        // Forty extra operators with long names make the reply longer than one read; all of them
        // must arrive along with the one already configured, 41 in all.
        for (int i = 0; i < 40; i++) {
            h.operatorSwitch.conf.setProperty("topup.operator." + (100 + i), "2,Operator with a long name " + i);
        }
        TopupAcitivty topup = open(null);
        next1(topup, 1, "7");
        assertEquals(41, spinner(topup, R.id.operators).getCount());
    }

    @Test
    public void unreachableServerClosesWithToast() throws Exception {
        // Binds a free TCP port and closes it, so a connection to it is refused.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        // Built without the dialer, so the intent itself carries the server address, port and
        // credentials.
        TopupAcitivty topup = Robolectric.buildActivity(TopupAcitivty.class, new Intent()
                .putExtra("topupIP", 0x7F000001).putExtra("topupPort", port)
                .putExtra("username", "u").putExtra("password", "p")).setup().get();
        long deadline = System.currentTimeMillis() + 5000;
        // Polls the looper for up to 5000 ms itself, because no harness exists in this test.
        while (!topup.isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(topup.isFinishing());
        assertEquals("Failed to fetch country list.", ShadowToast.getTextOfLatestToast());
    }
}
