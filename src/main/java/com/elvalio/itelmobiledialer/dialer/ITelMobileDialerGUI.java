/*
 * Drives the main dialer screen and links the SIP engine with the other screens. Keypad digits
 * build two buffers, one shown and one dialled; onCall passes the dialled one to
 * SipProvider.makeCall and opens CallFrameGUIActivity when that returns 1. Status methods such as
 * setStatus, updateCallStatus and setRegistered store their value and post the view change to one
 * Handler, and call events reach the call screen as local broadcasts. Setup runs as posted tasks:
 * the layout first, then either the account form or the engine start.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.ByteArray;
import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.customview.DynamicTextView;
import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.ims.MessageActivity;
import com.elvalio.itelmobiledialer.ims.MessengerActivity;
import com.elvalio.itelmobiledialer.phonebook.ContactsHelper;
import com.elvalio.itelmobiledialer.phonebook.OptionsActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookActivity;
import com.elvalio.itelmobiledialer.util.ActivityTracker;
import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

/**
 * The dialer screen: keypad and number field, operator, status, info and website lines. It keeps
 * the account in the preferences "MobileDialer", starts the SIP engine and relays its events to the
 * call screen.
 */
public final class ITelMobileDialerGUI extends Activity implements View.OnLongClickListener {

    /** No asset profile ships with the app, so the provisioning reply is always asked for. */
    static boolean useAssetProfile = false;
    /** The running dialer, for the screens it opens (call screen, SMS). */
    public static ITelMobileDialerGUI current;

    /**
     * Stays null until the engine has been started; every use in this class checks for null first.
     */
    public SipProvider sipProvider;
    CallLogDatabase database;
    View callButton;
    NumberView numberView;
    DynamicTextView operatorView;
    DynamicTextView statusView;
    DynamicTextView infoView;
    DynamicTextView websiteView;
    /**
     * What the number field shows; updateDisplay can put text here without touching
     * rawNumberBuffer.
     */
    StringBuilder numberBuffer = new StringBuilder();
    /**
     * The digits that are actually dialled. onDelete rebuilds numberBuffer from this buffer, so
     * any extra shown text disappears on delete.
     */
    StringBuilder rawNumberBuffer = new StringBuilder();
    String statusText = "";
    String operatorText = "";
    String websiteText = "";
    String infoText = "";
    /** The call status last sent to the call screen, for a call screen that opens after it. */
    volatile String callStatus = "";
    String savedInfoText = "";
    CallStateListener phoneStateListener = new CallStateListener(this);
    Ringer ringer;
    /**
     * Set to the shown length before each field update and read back through getSelectionPosition,
     * which puts the cursor after the last character.
     */
    private int selectionPosition;
    private long callStartTime;
    /**
     * Created on the thread that constructs the activity, so every runnable posted here touches
     * views on that thread, whichever thread posts it.
     */
    private final Handler handler = new Handler();
    private SharedPreferences prefs;

    private final Runnable durationTicker = new Runnable() {
        @Override
        public void run() {
            // Counts from callStartTime and reposts itself every second. For example, 125 s shows
            // "02:05"; minutes are not wrapped, so 3725 s shows "62:05".
            long seconds = (System.currentTimeMillis() - callStartTime) / 1000;
            setCallDuration(new StringBuilder(String.format("%02d:%02d", seconds / 60, seconds % 60)));
            handler.postDelayed(this, 1000);
        }
    };

    private final Runnable infoUpdater = new Runnable() {
        @Override
        public void run() {
            // The balance is shown whenever no other info text is set.
            infoView.setText(infoText.length() > 0 ? infoText : savedInfoText);
        }
    };

    /**
     * The extras are tried in this order, and only the first one present acts. startcall fills in
     * the number and dials it through onCall, which does not use its view argument.
     */
    private final BroadcastReceiver dialerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("shownumber")) {
                showNumber(intent.getStringExtra("shownumber"));
            } else if (intent.hasExtra("startcall")) {
                showNumber(intent.getStringExtra("startcall"));
                onCall(null);
            } else if (intent.hasExtra("startsms")) {
                startActivity(new Intent(context, SmsActivity.class).putExtra("number", intent.getStringExtra("startsms")));
            } else if (intent.hasExtra("startims")) {
                startActivity(new Intent(context, MessageActivity.class).putExtra("number", intent.getStringExtra("startims")));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        ringer = new Ringer(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(dialerReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        // Posted rather than run here, so setup starts only after onCreate has returned.
        handler.post(new InitLayoutTask(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.onActivityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityTracker.onActivityPaused();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerReceiver);
        // Without this removal the ticker would keep reposting itself after the screen is gone.
        handler.removeCallbacks(durationTicker);
        if (sipProvider != null) {
            sipProvider.stop();
        }
        super.onDestroy();
    }

    /** Called by InitLayoutTask once the views exist: asks for the account, or starts the engine. */
    final void onDialerLayoutReady() {
        // Both the user name and the operator code must be saved; if either one is empty, the
        // account form opens instead of the engine starter.
        if (getUserName().length() == 0 || getOperatorCode().length() == 0) {
            handler.post(new SecondaryDialogTask(this));
        } else {
            handler.post(new EngineStarterTask(this));
        }
    }

    /**
     * Puts the stored texts back into all the views at once, including the info line with its
     * usual choice between info text and balance.
     */
    final void refreshDisplay() {
        statusView.setText(statusText);
        operatorView.setText(operatorText);
        websiteView.setText(websiteText);
        infoUpdater.run();
        numberView.setText(numberBuffer);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 reports a rejected operator code, and its OK button leads straight to the
        // account form, dialog 12.
        if (id == 3) {
            return new AlertDialog.Builder(this).setMessage("Invalid Code")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showDialog(12);
                        }
                    }).create();
        }
        if (id == 12) {
            // Activity keeps a dialog built here and shows the same one again on later showDialog
            // calls, so the saved values fill the fields when the dialog is first built.
            final View form = getLayoutInflater().inflate(R.layout.account, null);
            // The form shows what is saved, so a wrong field can be corrected.
            ((EditText) form.findViewById(R.id.account_operator_code)).setText(getOperatorCode());
            ((EditText) form.findViewById(R.id.account_username)).setText(getUserName());
            ((EditText) form.findViewById(R.id.account_password)).setText(getPassword());
            ((EditText) form.findViewById(R.id.account_callerid)).setText(getCallerId());
            return new AlertDialog.Builder(this).setTitle("Account").setView(form)
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // commit writes synchronously, so the preferences already hold the new
                            // account when the posted engine starter runs.
                            prefs.edit()
                                    .putString("operator_code", fieldText(form, R.id.account_operator_code))
                                    .putString("username", fieldText(form, R.id.account_username))
                                    .putString("password", fieldText(form, R.id.account_password))
                                    .putString("callerid", fieldText(form, R.id.account_callerid))
                                    .commit();
                            handler.post(new EngineStarterTask(ITelMobileDialerGUI.this));
                        }
                    }).create();
        }
        return super.onCreateDialog(id);
    }

    private static String fieldText(View form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString().trim();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each item's id is its index in this array, and onOptionsItemSelected switches on those
        // same numbers, so the two lists must keep the same order.
        String[] items = { "Call Log", "Phonebook", "SMS", "Messenger", "Mobile Top-up", "Options", "Account", "IVR" };
        for (int i = 0; i < items.length; i++) {
            menu.add(0, i, i, items[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                startActivity(new Intent(this, CallLogActivity.class));
                return true;
            case 1:
                startActivity(new Intent(this, PhoneBookActivity.class));
                return true;
            case 2:
                startActivity(new Intent(this, SmsActivity.class));
                return true;
            case 3:
                startActivity(new Intent(this, MessengerActivity.class));
                return true;
            case 4:
                Intent topup = new Intent(this, TopupAcitivty.class);
                // The top-up server is known only once the engine has its stunInfo; without it the
                // top-up screen receives just the account.
                if (sipProvider != null && sipProvider.stunInfo != null) {
                    topup.putExtra("topupIP", sipProvider.stunInfo.mobileTopUpServerIP);
                    topup.putExtra("topupPort", sipProvider.stunInfo.mobileTopUpServerPort);
                }
                topup.putExtra("username", getUserName());
                topup.putExtra("password", getPassword());
                startActivity(topup);
                return true;
            case 5:
                startActivity(new Intent(this, OptionsActivity.class));
                return true;
            case 6:
                showDialog(12);
                return true;
            case 7:
                // Cleared before dialling so that a "Call End" left over from the last call does
                // not make the new call screen close at once.
                callStatus = "";
                if (sipProvider != null && sipProvider.stunInfo != null
                        && sipProvider.makeCall(sipProvider.stunInfo.IVR_EXTENSION) == 1) {
                    startActivity(new Intent(this, CallFrameGUIActivity.class));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** A keypad button: its label is the digit. */
    public void onDigit(View view) {
        CharSequence digit = ((android.widget.TextView) view).getText();
        numberBuffer.append(digit);
        rawNumberBuffer.append(digit);
        updateNumberField();
    }

    /** The delete button removes the last digit. */
    public void onDelete(View view) {
        // Delete on an empty number only shows the buffer again.
        if (rawNumberBuffer.length() > 0) {
            rawNumberBuffer.setLength(rawNumberBuffer.length() - 1);
        }
        numberBuffer.setLength(0);
        numberBuffer.append(rawNumberBuffer);
        updateNumberField();
    }

    /** A long press on delete clears the number. */
    @Override
    public boolean onLongClick(View view) {
        clearInput();
        return true;
    }

    public void onCall(View view) {
        if (sipProvider == null) {
            setInfoText("Dialer Busy...Please try later");
            return;
        }
        // The number dialled comes from rawNumberBuffer. The shown buffer is emptied and then
        // refilled with that number unless makeCall returns 1.
        String number = rawNumberBuffer.toString();
        numberBuffer.setLength(0);
        callStatus = "";
        int status = sipProvider.makeCall(new ByteArray(number));
        if (status == 1) {
            startActivity(new Intent(this, CallFrameGUIActivity.class));
            return;
        }
        numberBuffer.setLength(0);
        numberBuffer.append(number);
        updateNumberField();
        // Among the failure codes only -3 gets its own message; any other code leaves the number
        // in place for a retry.
        if (status == -3) {
            showMessage("Please enter a number");
        }
    }

    private void showNumber(String number) {
        rawNumberBuffer.setLength(0);
        rawNumberBuffer.append(number);
        numberBuffer.setLength(0);
        numberBuffer.append(number);
        updateNumberField();
    }

    /**
     * The field is never set here directly; NumberFieldUpdater is posted to the handler to update
     * the view.
     */
    private void updateNumberField() {
        selectionPosition = numberBuffer.length();
        handler.post(new NumberFieldUpdater(this));
    }

    final int getSelectionPosition() {
        return selectionPosition;
    }

    final void clearInput() {
        rawNumberBuffer.setLength(0);
        numberBuffer.setLength(0);
        updateNumberField();
    }

    /** Shows text in the number field, after what is there when append is true. */
    final void updateDisplay(String text, boolean append) {
        // With append false the shown text is replaced, but rawNumberBuffer keeps its digits, so
        // onCall still dials them.
        if (!append) {
            numberBuffer.setLength(0);
        }
        numberBuffer.append(text);
        updateNumberField();
    }

    /**
     * Like the other setters below, it stores the text first and then posts the view change, so a
     * later refreshDisplay shows the same text.
     */
    final void setStatus(String status) {
        statusText = status;
        handler.post(new StatusTextUpdater(this));
    }

    final void setInfoText(String text) {
        infoText = text;
        handler.post(infoUpdater);
    }

    final void setBalance(String balance) {
        savedInfoText = balance;
        handler.post(infoUpdater);
    }

    final void setOperatorName(String name) {
        operatorText = name;
        handler.post(new OperatorTextUpdater(this));
    }

    final void setOperatorWebsite(String website) {
        websiteText = website;
        handler.post(new WebsiteTextUpdater(this));
    }

    /**
     * Captured as final so the posted runnable uses this call's value; false disables the call
     * button.
     */
    final void setRegistered(final boolean registered) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callButton.setEnabled(registered);
            }
        });
    }

    final void showMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ITelMobileDialerGUI.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    final void onInvalidCode() {
        handler.post(new RequestInvalidDialogTask(this));
    }

    final void onProviderRestart() {
        handler.post(new ResetDisplayTask(this));
    }

    final void onServerReconnect() {
        setInfoText("Reconnecting...");
    }

    /** Brings the dialer to the front for a call that arrives while it is in the background. */
    final void onIncomingCall() {
        // Acts only when no activity of the app is in front; reorder-to-front brings the existing
        // dialer back instead of stacking a new one.
        if (isInBackground()) {
            startActivity(new Intent(this, ITelMobileDialerGUI.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    }

    /** Posts a notification of the call, which afterDisconnect removes. */
    final void notifyCall(String kind, String number) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, new Notification.Builder(this)
                .setSmallIcon(R.drawable.icon).setContentTitle(getString(R.string.app_name))
                .setContentText(kind + " call " + number).getNotification());
    }

    final void showIncomingCall(String number) {
        // The "incoming" extra switches the call screen to answer-and-reject mode and supplies the
        // number it shows.
        startActivity(new Intent(this, CallFrameGUIActivity.class).putExtra("incoming", number)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Sends the call state to the call screen; a connected call starts the duration count. */
    final void updateCallStatus(String status) {
        // Stored before broadcasting, so a call screen that opens later still finds the status in
        // onCreate.
        callStatus = status;
        // "Connected" in any letter case restarts the clock; the ticker is removed first so that
        // only one loop runs.
        if (status.equalsIgnoreCase("Connected")) {
            callStartTime = System.currentTimeMillis();
            handler.removeCallbacks(durationTicker);
            handler.post(durationTicker);
        }
        sendToCallFrame(new Intent().putExtra("display_status", status));
    }

    final void setCallDuration(StringBuilder duration) {
        sendToCallFrame(new Intent().putExtra("display_duration", duration.toString()));
    }

    /**
     * Sent only on CallFrameGUIActivity.ACTION; when no call screen is registered, the broadcast
     * reaches nobody.
     */
    private void sendToCallFrame(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.setAction(CallFrameGUIActivity.ACTION));
    }

    /**
     * Stops the duration clock, so no further durations are sent.
     */
    final void beforeDisconnect() {
        handler.removeCallbacks(durationTicker);
    }

    final void clearCallDisplay() {
        // The "Call End" status also stays in callStatus, so a call screen that opens afterwards
        // closes itself at once.
        updateCallStatus("Call End");
        clearInput();
    }

    /**
     * Removes notification 1, the same id notifyCall uses, so each call's notice replaces the last
     * and one cancel clears it.
     */
    final void afterDisconnect() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
    }

    final void disconnectCall() {
        if (sipProvider != null) {
            sipProvider.hangUp();
        }
    }

    final String getContactName(String number) {
        return ContactsHelper.lookupDisplayName(this, number);
    }

    final boolean isInBackground() {
        return ActivityTracker.isInBackground();
    }

    /**
     * String.hashCode always gives the same value for the same text, so the key is the same on
     * every run for this package name.
     */
    static int getClientKey() {
        // Identifies this build of the client to the provisioning server.
        return R.class.getPackage().getName().hashCode();
    }

    final String getOperatorCode() {
        return prefs.getString("operator_code", "");
    }

    final String getUserName() {
        return prefs.getString("username", "");
    }

    final String getPassword() {
        return prefs.getString("password", "");
    }

    final String getCallerId() {
        return prefs.getString("callerid", "");
    }

    final String getSwitchIp() {
        return prefs.getString("switch_ip", "");
    }

    final int getSwitchPort() {
        // 5060 is the standard SIP port and is used when no port is saved.
        return prefs.getInt("switch_port", 5060);
    }

    /**
     * Returns a new ByteArray on each call, which is empty when no extension is saved.
     */
    final ByteArray getIvrExtension() {
        return new ByteArray(prefs.getString("ivr_extension", ""));
    }
}
