/*
 * On each tab switch, stores the new tab id in the activity, gives the newly current tab indicator
 * its focused background and resets the previously selected indicator to its normal background,
 * then remembers the new one as selected. Tab id "contacts" picks the plain drawables; every other
 * tab uses the "_r_" variants. The activity's selectedTabView must be set before the first switch.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

final class TabChangeListener implements TabHost.OnTabChangeListener {
	
	final MessengerActivity activity;

	TabChangeListener(MessengerActivity messengerActivity) {
		activity = messengerActivity;
	}

	public final void onTabChanged(String tabId) {
		activity.currentTab = tabId;
		LinearLayout layout = (LinearLayout) activity.tabHost.getCurrentTabView();
		
		if(tabId.equals("contacts")) {
			layout.getChildAt(0).setBackgroundResource(R.drawable.ims_tab_focused);
		} else {
			layout.getChildAt(0).setBackgroundResource(R.drawable.ims_tab_r_focused);
		}
		
		// The previous indicator's style is picked by its label text, so this only matches a label
		// reading exactly "Contacts".
		if(((TextView) activity.selectedTabView.getChildAt(0)).getText().toString().equals("Contacts"))
			activity.selectedTabView.getChildAt(0).setBackgroundResource(R.drawable.ims_tab_norm);
		else
			activity.selectedTabView.getChildAt(0).setBackgroundResource(R.drawable.ims_tab_r_norm);
		
		activity.selectedTabView = layout;
	
	}

}
