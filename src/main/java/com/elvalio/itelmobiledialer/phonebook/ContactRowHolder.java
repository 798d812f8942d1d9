package com.elvalio.itelmobiledialer.phonebook;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Row holder with only a name and an icon, and no header field.
 */
final class ContactRowHolder {
	TextView name;
	ImageView icon;
}
