/*
 * Fetches the ringtone only on the first start and reuses it for later calls; both methods are
 * synchronized, so a start and a stop arriving from different threads never race on the field.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;

/**
 * Plays the phone's default ringtone while an incoming call waits for an answer.
 */
final class Ringer {

    private final Context context;
    Ringtone ringtone;

    Ringer(Context context) {
        this.context = context;
    }

    final synchronized void startRinging() {
        if (ringtone == null) {
            ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        }
        // The lookup can return null, so this check is needed; skipping play while it is already
        // playing keeps a repeated start from restarting the sound.
        if (ringtone != null && !ringtone.isPlaying()) {
            ringtone.play();
        }
    }

    final synchronized void stopRinging() {
        if (ringtone != null) {
            ringtone.stop();
        }
    }
}
