/*
 * Builds the call log screen as four tabs: all, missed, received and dialled calls. Each tab gets
 * a tag, a text label with an icon, and an Intent that starts its own list activity. That activity
 * runs its own query and binds it with CallLogAdapter, so this class holds no cursor or list state
 * itself.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

public class CallLogActivity extends TabActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = getResources();
        TabHost tabHost = getTabHost();
        tabHost.setup();
        // The tag identifies the tab for lookups such as setCurrentTabByTag, while the label and
        // icon only change what the indicator shows.
        TabHost.TabSpec allCallLogTab = tabHost.newTabSpec("allCallLog");
        allCallLogTab.setIndicator("All calls",
                resources.getDrawable(R.drawable.ic_all_call_log));
        allCallLogTab.setContent(new Intent(this, AllCallLogActivity.class));
        TabHost.TabSpec missedCallLogTab = tabHost.newTabSpec("missedCallLog");
        missedCallLogTab.setIndicator("Missed calls",
                resources.getDrawable(android.R.drawable.sym_call_missed));
        missedCallLogTab.setContent(new Intent(this, MissedCallLogActivity.class));
        TabHost.TabSpec receivedCallLogTab = tabHost.newTabSpec("receivedCallLog");
        receivedCallLogTab.setIndicator("Received call",
                resources.getDrawable(android.R.drawable.sym_call_incoming));
        receivedCallLogTab.setContent(new Intent(this, ReceivedCallLogActivity.class));
        TabHost.TabSpec dialledCallLogTab = tabHost.newTabSpec("dialledCallLog");
        dialledCallLogTab.setIndicator("Dialled call",
                resources.getDrawable(android.R.drawable.sym_call_outgoing));
        dialledCallLogTab.setContent(new Intent(this, DialledCalLogActivity.class));
        // Tabs appear in the order they are added, so the all-calls tab, added first, is the one
        // shown when the screen opens.
        tabHost.addTab(allCallLogTab);
        tabHost.addTab(missedCallLogTab);
        tabHost.addTab(receivedCallLogTab);
        tabHost.addTab(dialledCallLogTab);
    }
}
