/*
 * Drives the call log screens under Robolectric: one test puts a named contact into a contacts
 * provider registered under ContactsContract.AUTHORITY, logs three calls into CallLogDatabase,
 * reads the rows each list activity's adapter builds, follows a tapped row to the dialer broadcast
 * and checks the tab screen's four tabs; the other test checks CallLogFormatter's helpers.
 */
package com.elvalio.itelmobiledialer.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.RuntimeEnvironment;

import com.elvalio.itelmobiledialer.CallLogFormatter;
import com.elvalio.itelmobiledialer.customview.CallLogView;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import standin.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

    /**
     * Type codes as the asserts below read them: 0 dialled, 1 received, 2 missed; each row's icon
     * drawable level equals the type.
     */
    private static void log(CallLogDatabase db, int type, String number, long duration, long time) {
        CallRecord record = new CallRecord();
        record.type = type;
        record.number = number;
        record.duration = duration;
        record.startTime = time;
        db.addRecord(record);
    }

    /**
     * Builds the screen through setup so its list is populated, then asks the adapter for each row
     * with no recycled view, so every row is bound fresh.
     */
    private static CallLogView[] rows(Class<? extends Activity> screen) {
        ListView list = Robolectric.buildActivity(screen).setup().get().findViewById(android.R.id.list);
        CallLogView[] rows = new CallLogView[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = (CallLogView) list.getAdapter().getView(i, null, list);
        }
        return rows;
    }

    @Test
    public void listsCallsByTypeWithContactNamesAndSendsTappedDigitsToDialer() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(ContactsStandIn.class).create(ContactsContract.AUTHORITY);
        // The inserted raw contact's id, the URI's last segment, links the name row and the phone
        // row below to one contact.
        Uri raw = app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        for (String[] data : new String[][] { { "vnd.android.cursor.item/name", "Alice" },
                { "vnd.android.cursor.item/phone_v2", "5550100" } }) {
            ContentValues values = new ContentValues();
            values.put("raw_contact_id", raw.getLastPathSegment());
            values.put("mimetype", data[0]);
            values.put("data1", data[1]);
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        }
        // GregorianCalendar months count from 0, so month argument 2 shows as 03 in the day-first
        // date text checked below.
        long day = new GregorianCalendar(2024, 2, 5, 14, 7).getTimeInMillis();
        CallLogDatabase db = CallLogDatabase.getInstance(app);
        log(db, 0, "5550100", 65000, day);
        // 3725000 ms is 1 h 2 min 5 s, shown with an hours field as "1:02:05", while 65000 ms
        // shows as "01:05"; the three calls are one minute apart.
        log(db, 1, "+44 777", 3725000, day + 60000);
        log(db, 2, "888", 0, day + 120000);

        CallLogView[] all = rows(AllCallLogActivity.class);
        assertEquals(3, all.length);
        // Newest first: the missed call, logged last at +120000 ms, leads and the dialled call
        // ends the list.
        CallLogView missed = all[0], received = all[1], dialled = all[2];
        assertEquals("888", missed.numberText.getText().toString());
        assertEquals(2, missed.icon.getDrawable().getLevel());
        assertEquals("1:02:05", received.durationText.getText().toString());
        assertEquals(1, received.icon.getDrawable().getLevel());
        // The dialled number 5550100 matches the contact's phone row, so the contact's name is
        // shown in its place.
        assertEquals("Alice", dialled.numberText.getText().toString());
        assertEquals("01:05", dialled.durationText.getText().toString());
        assertEquals("14:07", dialled.timeText.getText().toString());
        assertEquals("05/03/2024", dialled.dateText.getText().toString());
        assertEquals(0, dialled.icon.getDrawable().getLevel());

        // Each filtered screen holds only the one call of its type.
        CallLogView[][] lists = { rows(MissedCallLogActivity.class), rows(ReceivedCallLogActivity.class),
                rows(DialledCalLogActivity.class) };
        String[] shown = { "888", "+44 777", "Alice" };
        for (int i = 0; i < 3; i++) {
            assertEquals(1, lists[i].length);
            assertEquals(shown[i], lists[i][0].numberText.getText().toString());
        }

        final List<String> numbers = new ArrayList<String>();
        // Records the "shownumber" extra of the dialer intent that a tapped row sends.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                numbers.add(intent.getStringExtra("shownumber"));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        Activity received1 = Robolectric.buildActivity(ReceivedCallLogActivity.class).setup().get();
        ListView list = received1.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // LocalBroadcastManager delivers through the main looper, so the looper is idled before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        // "+44 777" arrives as "44777": the plus sign and the space are dropped, and the screen
        // finishes after sending it.
        assertEquals("[44777]", numbers.toString());
        assertTrue(received1.isFinishing());

        // Robolectric's TabActivity gives a bare TabHost; add the tab strip and content frame the
        // platform's tab screen layout holds, so that the activity's own setup() finds them.
        ActivityController<CallLogActivity> controller = Robolectric.buildActivity(CallLogActivity.class);
        TabHost tabs = controller.get().getTabHost();
        tabs.addView(new TabWidget(app), new ViewGroup.LayoutParams(0, 0));
        tabs.getChildAt(0).setId(android.R.id.tabs);
        tabs.addView(new FrameLayout(app), new ViewGroup.LayoutParams(0, 0));
        tabs.getChildAt(1).setId(android.R.id.tabcontent);
        controller.setup();
        String[] tags = { "allCallLog", "missedCallLog", "receivedCallLog", "dialledCallLog" };
        Class<?>[] screens = { AllCallLogActivity.class, MissedCallLogActivity.class,
                ReceivedCallLogActivity.class, DialledCalLogActivity.class };
        for (int i = 0; i < 4; i++) {
            // Each tag's tab content intent names the matching list activity.
            assertEquals(screens[i].getName(), shadowOf(shadowOf(tabs).getSpecByTag(tags[i]))
                    .getContentAsIntent().getComponent().getClassName());
        }
    }

    @Test
    public void formatterRules() {
        // Highest byte first: 0xC0 is 192, 0xA8 is 168, then 0 and 1.
        assertEquals("192.168.0.1", CallLogFormatter.intToIp(0xC0A80001));
        // 59999 ms shows as 00:59, so partial seconds are cut, not rounded.
        assertEquals("00:59", CallLogFormatter.formatDuration(59999));
        for (int i = 0; i < 1000; i++) {
            // 1000 draws check that randomInt never returns a negative value.
            assertTrue(CallLogFormatter.randomInt() >= 0);
        }
    }
}
