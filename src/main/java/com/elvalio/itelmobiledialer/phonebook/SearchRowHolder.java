package com.elvalio.itelmobiledialer.phonebook;

import android.widget.ImageView;
import android.widget.TextView;

final class SearchRowHolder {
	TextView name;
	ImageView icon;
}
