package com.elvalio.itelmobiledialer.phonebook;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row holder for the main list; showHeader is recomputed on every bind.
 */
final class IndexedRowHolder {
	TextView name, header;
	ImageView icon;
	boolean showHeader;
	LinearLayout content;
}
