package com.elvalio.itelmobiledialer.calllog;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

/**
 * Tab screen that runs the four call log lists as child activities. They differ only in which
 * query fills them.
 */
public class CallLogActivity extends TabActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = getResources();
        TabHost tabHost = getTabHost();
        // Tabs show in the order of the addTab calls below, and the first one, All calls, is
        // selected on open. The tag strings identify tabs for lookup by tag. The labels are fixed
        // English text, not string resources.
        tabHost.setup();
        TabHost.TabSpec tabSpec01 = tabHost.newTabSpec("allCallLog");
        tabSpec01.setIndicator("All calls",
                resources.getDrawable(R.drawable.ic_all_call_log));
        tabSpec01.setContent(new Intent(this, AllCallLogActivity.class));
        TabHost.TabSpec tabSpec02 = tabHost.newTabSpec("missedCallLog");
        tabSpec02.setIndicator("Missed calls",
                resources.getDrawable(android.R.drawable.sym_call_missed));
        tabSpec02.setContent(new Intent(this, MissedCallLogActivity.class));
        TabHost.TabSpec tabSpec03 = tabHost.newTabSpec("receivedCallLog");
        tabSpec03.setIndicator("Received call",
                resources.getDrawable(android.R.drawable.sym_call_incoming));
        tabSpec03.setContent(new Intent(this, ReceivedCallLogActivity.class));
        TabHost.TabSpec tabSpec04 = tabHost.newTabSpec("dialledCallLog");
        tabSpec04.setIndicator("Dialled call",
                resources.getDrawable(android.R.drawable.sym_call_outgoing));
        tabSpec04.setContent(new Intent(this, DialledCalLogActivity.class));
        tabHost.addTab(tabSpec01);
        tabHost.addTab(tabSpec02);
        tabHost.addTab(tabSpec03);
        tabHost.addTab(tabSpec04);
    }
}
