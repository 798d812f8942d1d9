/*
 * Watches the phone's own call state; when the device goes off-hook while the app's SIP call is in
 * the 200 OK state, it hangs up that call and shows a long toast naming the app.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.CallState;
import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

final class CallStateListener extends PhoneStateListener {

    final ITelMobileDialerGUI gui;

    CallStateListener(ITelMobileDialerGUI gui) {
        this.gui = gui;
    }

    /* (non-Javadoc)
     * @see android.telephony.PhoneStateListener#onCallStateChanged(int, java.lang.String)
     */
    @Override
    public final void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            // The null check covers the case where no provider exists yet. Any other phone state,
            // or a call in another state, leaves everything untouched.
            if (gui.sipProvider != null && gui.sipProvider.callState == CallState._200_OK) {
                gui.disconnectCall();
                Toast.makeText(
                        gui,
                        gui.getString(R.string.app_name) + " call disconnected",
                        Toast.LENGTH_LONG).show();

            }
        }
    }

}
