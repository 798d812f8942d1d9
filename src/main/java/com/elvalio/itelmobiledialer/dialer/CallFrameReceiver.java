/*
 * Updates a call screen from broadcast intents. A duration string, when present, goes to the
 * duration view and nothing else is checked. Otherwise a status string goes to the status view,
 * and a connected or ended status is also passed to the activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class CallFrameReceiver extends BroadcastReceiver {

    final CallFrameGUIActivity activity;

    CallFrameReceiver(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        String displayDuration = intent.getStringExtra("display_duration");
        if (displayDuration != null) {
            activity.durationView.setText(displayDuration);
        } else {
            String status = intent.getStringExtra("display_status");
            if (status != null) {
                activity.statusView.setText(status);
                // Connected is matched ignoring case, but the end status must match exactly, case
                // included.
                if (status.equalsIgnoreCase("Connected")) {
                    activity.onCallConnected();
                } else if ("Call End".equals(status)) {
                    activity.onCallEnded();
                }
            } else if (intent.getStringExtra("display_status") != null) {
                activity.onCallEnded();
            }
        }
    }

}
