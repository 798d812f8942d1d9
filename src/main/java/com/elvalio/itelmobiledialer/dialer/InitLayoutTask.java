/*
 * Builds the main dialer screen on the activity: it sets the layout, opens the shared call-log
 * database and assigns the view fields that the text updater tasks write to. It then refreshes the
 * display, tells the activity the layout is ready and starts listening for phone call-state
 * changes. Tasks such as the status and number updaters depend on the fields assigned here.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.content.res.Configuration;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;

import com.elvalio.itelmobiledialer.customview.DynamicTextView;
import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

final class InitLayoutTask implements Runnable {

    final ITelMobileDialerGUI gui;

    InitLayoutTask(ITelMobileDialerGUI gui) {
        this.gui = gui;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        gui.setContentView(R.layout.main);
        gui.database = CallLogDatabase.getInstance(gui);
        gui.database.open();
        // The activity itself handles long presses on the delete key, so it must implement
        // View.OnLongClickListener.
        gui.findViewById(R.id.delete).setOnLongClickListener(gui);

        Configuration config = gui.getResources().getConfiguration();

        // hide the on-screen keypad in landscape when a hardware keyboard is present
        if (config.keyboard != Configuration.KEYBOARD_NOKEYS && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gui.findViewById(R.id.keypad).setVisibility(View.GONE);
        }
        gui.callButton = gui.findViewById(R.id.call);
        // The call button starts disabled; nothing in this task enables it.
        gui.callButton.setEnabled(false);
        gui.operatorView = (DynamicTextView) gui.findViewById(R.id.operator);
        gui.statusView = (DynamicTextView) gui.findViewById(R.id.status);
        gui.infoView = (DynamicTextView) gui.findViewById(R.id.info);

        gui.numberView = (NumberView) gui.findViewById(R.id.number);
        gui.websiteView = (DynamicTextView) gui.findViewById(R.id.website);
        // Focus goes to the number field so typed digits land there.
        gui.numberView.requestFocus();

        gui.refreshDisplay();
        gui.onDialerLayoutReady();

        TelephonyManager telephony = (TelephonyManager) gui.getSystemService(Context.TELEPHONY_SERVICE);
        // Call-state listening is registered last, after the views and database are ready.
        telephony.listen(gui.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

}
