package com.elvalio.itelmobiledialer.phonebook;

import android.view.View;
import android.view.ViewGroup;

import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

/**
 * Picks the tapped number for the bar's buttons, shows the bar and stops list clicks until Back
 * hides it again.
 */
final class PhoneNumberClickListener implements View.OnClickListener {

	final ShowDetailsActivity activity;
	private final ViewGroup list;
	private final String number;

	PhoneNumberClickListener(final ShowDetailsActivity activity, final ViewGroup list,
			final String number) {
		this.activity = activity;
		this.list = list;
		this.number = number;
	}

	@Override
	public final void onClick(View view) {
		activity.number = number;
		activity.findViewById(R.id.show_options_layout).setVisibility(View.VISIBLE);
		list.setClickable(false);
	}
}
