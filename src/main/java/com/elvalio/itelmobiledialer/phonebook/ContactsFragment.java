package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

import java.util.ArrayList;

/**
 * Alphabetical phonebook list with a side letter index. Touch and scroll state live in static
 * fields shared with the listener classes.
 */
public final class ContactsFragment extends android.support.v4.app.ListFragment implements android.support.v4.app.LoaderManager.LoaderCallbacks {

	/**
	 * Set when the view is inflated. The adapter and click listener read it, so it is null before
	 * that.
	 */
	static Context context = null;
	ContactCursorAdapter adapter = null;
	/**
	 * Set true when new data arrives; the pre-draw listener rebuilds the side index once, then
	 * clears it.
	 */
	public static boolean refreshNeeded = true;
	static float touchX = 0;
	static float touchY = 0;
	static float scrollX = 0;
	static float scrollY = 0;
	private ViewGroup rootView = null;
	private ListView listView = null;
	TextView scrollText = null;
	CustomLinearLayout sideIndex = null;
	Bundle savedState = null;
	GestureDetector gestureDetector = null;
	private static boolean loaded = false;
	private RelativeLayout mainWindow = null;
	private ViewTreeObserver treeObserver = null;
	private Handler handler = null;
	private ArrayList sections = null;
	private String[] projection = { "_id", "display_name" };

	@Override
	public final android.support.v4.content.Loader onCreateLoader(int id, Bundle args) {
		Uri CONTENT_URI = Contacts.CONTENT_URI;
		// Excludes null and empty names, because the row header takes the first character of each
		// name.
		String where = "((display_name NOTNULL) AND (has_phone_number=1) AND (display_name != '' ))";
		String order = "display_name COLLATE LOCALIZED ASC";
		return new android.support.v4.content.CursorLoader(getActivity(), CONTENT_URI, projection, where, null, order);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The application context, not the activity, so this static field does not hold on to a
		// finished activity.
		context = inflater.getContext().getApplicationContext();
		rootView = (ViewGroup) inflater.inflate(R.layout.phonebook, null);
		return rootView;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;

	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		savedState = savedInstanceState;
		adapter = new ContactCursorAdapter(this);
		setListAdapter(adapter);
		ContactsFragment.refreshNeeded = true;
		handler = new Handler();
		mainWindow = (RelativeLayout) rootView.findViewById(R.id.main_window);
		scrollText = (TextView) rootView.findViewById(R.id.scroll_text);
		scrollText.setVisibility(TextView.INVISIBLE);

		treeObserver = mainWindow.getViewTreeObserver();

		// On each pre-draw while refreshNeeded is set, the side index is rebuilt from a separate
		// query.
		treeObserver.addOnPreDrawListener(new ContactsPreDrawListener(this));

		listView = (ListView) rootView.findViewById(android.R.id.list);
		sideIndex = (CustomLinearLayout) rootView.findViewById(R.id.side_index);

		gestureDetector = new GestureDetector(context, new SideIndexGestureListener(this));
		sideIndex.setOnTouchListener(new SideIndexTouchListener(this));
		new GestureDetector(context, new RowGestureListener(this));
		startLoader();

	}

	@Override
	public final void onResume() { 
		super.onResume();
		refreshNeeded = true;
		mainWindow.requestFocus();
		scrollText.setVisibility(TextView.INVISIBLE);
		startLoader();
	}

	@Override
	public final void onPause() {
		super.onPause();
		scrollText.setVisibility(TextView.INVISIBLE);
	}

	/**
	 * Posted rather than run inline, so it runs on a later turn of the main looper.
	 */
	private void startLoader() {
		handler.post(new LoaderStartRunnable(this));
	}

	/**
	 * Load finished: swap in the cursor and rebuild the section list that scrollToTouch reads.
	 */
	@Override
	public final void onLoadFinished(android.support.v4.content.Loader cursorLoader, Object data) {
		Cursor cursor = (Cursor) data;
		this.adapter.swapCursor(cursor);
		ContactsFragment.refreshNeeded = true;

		this.sections = CustomLinearLayout.buildSideIndex(
				cursor,
				"display_name");
		this.sideIndex.loadSideIndex(this.sections);
		scrollText.setVisibility(TextView.GONE);
	}

	/**
	 * Loader reset: the adapter drops its cursor.
	 */
	@Override
	public final void onLoaderReset(android.support.v4.content.Loader cursorLoader) {
		this.adapter.swapCursor(null);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request code 100 is also used when a search result opens the details screen. Codes 500
		// to 502 finish the host activity and pass the code on.
		case 100:
			if (resultCode == 500 || resultCode == 501 || resultCode == 502) {
				getActivity().setResult(resultCode);
				getActivity().finish();
			}
			break;
		}
	}

	/**
	 * Maps touchY on the side index to a list row. Example: a 520 px index with 26 sections gives
	 * 20 px each, so touchY 65 lands in section 3, 5 px in.
	 */
	public final void scrollToTouch() {
		if ((sections != null) && (sections.size() > 0)) {
			double index_height = sideIndex.getHeight();
			double one_section_height = index_height / sections.size();
			int itemPosition = (int) (touchY / one_section_height);
			// Top pixel of the touched section.
			int position = (int) (one_section_height * itemPosition);

			// Clamps the section when the touch is below or above the index.
			if (itemPosition >= sections.size()) {
				itemPosition = (sections.size() - 1);
				Log.d("itemPosition converted", String.valueOf(itemPosition));
			} else if (itemPosition < 0) {
				itemPosition = 0;
				Log.d("itemPosition converted", String.valueOf(0));
			}
			Log.d("Index Item Position", String.valueOf(itemPosition));
			Object[] object_array = (Object[]) sections.get(itemPosition);

			String key = (String) object_array[0];
			scrollText.setVisibility(TextView.VISIBLE);
			handler.post(new ScrollTextRunnable(this, key));
			int section = Integer.parseInt(object_array[1].toString());
			int next_section = Integer.parseInt(object_array[2].toString());
			// Spreads the section's rows over its height; max(1, ...) avoids dividing by zero.
			// Example: rows 40 to 50 in 20 px give 2 px per row, so 5 px in goes to row 42.
			double one_contact_height = one_section_height
					/ Math.max(1, next_section - section);
			int position_to_go = (int) (section + ((touchY - position) / one_contact_height));
			// A negative target is clamped to the first row.
			getListView().setSelection((position_to_go >= 0) ? position_to_go : 0);
		}
	}
}
