/*
 * Click listener attached to each message row that keeps the adapter that made it; its onClick
 * body is empty, so clicks have no effect.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class MessageRowClickListener implements View.OnClickListener {

	final MessageListAdapter adapter;
	
	MessageRowClickListener(MessageListAdapter messageListAdapter) {
		adapter = messageListAdapter;
	}
	
	public final void onClick(View view) {
	}

}
