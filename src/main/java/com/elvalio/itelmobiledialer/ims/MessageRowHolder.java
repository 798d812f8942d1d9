/*
 * Holder for a message row's text and time views, stored as the row's tag.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.TextView;

final class MessageRowHolder {

	TextView time;
	TextView message;
}
