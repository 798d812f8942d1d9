/*
 * Watches for broadcasts and, whenever the intent's extras hold a string array under
 * "incomingmessage", calls onIncomingMessage on the owning MessengerActivity; the array's contents
 * are not passed on.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

final class IncomingMessageReceiver extends BroadcastReceiver {
	
	final MessengerActivity activity;
	
	IncomingMessageReceiver(MessengerActivity messengerActivity) {
		activity = messengerActivity;
	}

	public final void onReceive(final Context context, final Intent intent) {
		final Bundle extras = intent.getExtras();
		if(extras != null) {
			// Intents with no extras, or with no array under that key, are ignored without any
			// callback.
			final String[] incomingMessage = extras.getStringArray("incomingmessage");
			if(incomingMessage != null)
				activity.onIncomingMessage();
		}
	}
}
