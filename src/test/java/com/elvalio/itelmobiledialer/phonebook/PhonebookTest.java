/*
 * Robolectric tests that drive the phonebook screens against an in-memory contacts provider, which
 * setUp registers under ContactsContract.AUTHORITY before each test. The long test adds contacts
 * through AddContactActivity and checks several screens in turn: the Contacts tab's letter
 * headers, the search filter, and the details screen with its numbers and favourite star. It then
 * checks the call bar that broadcasts to the dialer, and the result code 500 that closes the
 * screen which opened the details. The helpers read contacts back through
 * ContactsHelper.queryPhoneContacts and take its cursor columns 0 and 1 as id and display name.
 * contactsTab waits for the fragment's list by pumping the main looper. The other tests cover the
 * side index, a contact with a number but no name, cursor closing, and the options bar animation.
 */
package com.elvalio.itelmobiledialer.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
public class PhonebookTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before each test and builds a new ContactsStandIn whose SQLite database is in
        // memory, so every test starts with no contacts. The app's resolver calls on the contacts
        // authority reach it.
        Robolectric.buildContentProvider(ContactsStandIn.class).create(ContactsContract.AUTHORITY);
    }

    /**
     * Counts the rows the app's own phone-contacts query returns, closing the cursor before
     * returning.
     */
    private int contactCount() {
        Cursor cursor = ContactsHelper.queryPhoneContacts(app);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Types a name and a phone into AddContactActivity and presses its add button. Validation and
     * the insert happen inside that click.
     */
    private void add(AddContactActivity screen, String name, String phone) {
        ((EditText) screen.findViewById(R.id.name)).setText(name);
        ((EditText) screen.findViewById(R.id.phone)).setText(phone);
        screen.findViewById(R.id.add_button).performClick();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Scans every row and returns column 0 of the last row whose column 1 equals the name, or null
     * when no row matches.
     */
    private static String contactId(String name) {
        Cursor cursor = ContactsHelper.queryPhoneContacts(RuntimeEnvironment.getApplication());
        String id = null;
        while (cursor.moveToNext()) {
            if (cursor.getString(1).equals(name)) {
                id = cursor.getString(0);
            }
        }
        return id;
    }

    /** The phonebook's Contacts tab, once its list holds the given number of rows. */
    private static ContactsFragment contactsTab(int rows) throws InterruptedException {
        ContactViewActivity viewer = Robolectric.buildActivity(ContactViewActivity.class).setup().visible().get();
        // "android:switcher:<pager id>:0" is the tag FragmentPagerAdapter gives the fragment at
        // page 0, here the Contacts tab.
        ContactsFragment fragment = (ContactsFragment) viewer.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":0");
        // The list fills asynchronously, so this loop idles the main looper and sleeps 20 ms per
        // round for at most 5 s. It returns even when fewer rows arrived, leaving the caller's
        // assertions to report it.
        long deadline = System.currentTimeMillis() + 5000;
        while (fragment.adapter.getCount() < rows && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return fragment;
    }

    @Test
    public void addListSearchFavoriteAndCallAContact() throws Exception {
        AddContactActivity adder = Robolectric.buildActivity(AddContactActivity.class).setup().get();
        // Invalid input comes first: an empty name, then an empty phone. Each shows its own toast,
        // and the count of 0 proves neither was stored.
        add(adder, "", "111");
        assertEquals("Please insert name first!!", ShadowToast.getTextOfLatestToast());
        add(adder, "Adam", "");
        assertEquals("Please insert phone no first!!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, contactCount());
        add(adder, "Adam", "111");
        assertEquals("Contact Successfully Created!!", ShadowToast.getTextOfLatestToast());
        // A successful add starts PhoneBookActivity.
        assertEquals(PhoneBookActivity.class.getName(),
                shadowOf(adder).getNextStartedActivity().getComponent().getClassName());
        add(adder, "anna", "222");
        // Bob's number carries a plus, spaces and parentheses, so the call check below can see
        // them stripped: "+1 (555) 010" becomes "1555010".
        add(adder, "Bob", "+1 (555) 010");
        assertEquals(3, contactCount());
        // Looks the name up by number, so "222" must give "anna".
        assertEquals("anna", ContactsHelper.lookupDisplayName(app, "222"));

        // Contacts tab: one header per initial, ignoring case; a tap opens the details.
        ContactsFragment fragment = contactsTab(3);
        Activity viewer = fragment.getActivity();
        ListView list = fragment.getListView();
        // Each entry is header text plus name when the row's header is visible, else the name
        // alone.
        String[] headers = new String[3];
        View bobRow = null;
        for (int i = 0; i < 3; i++) {
            // Builds each row afresh and reads its IndexedRowHolder from the view tag. bobRow ends
            // as row 2, which the expected order makes Bob.
            View row = fragment.adapter.getView(i, null, list);
            IndexedRowHolder holder = (IndexedRowHolder) row.getTag();
            headers[i] = holder.header.getVisibility() == View.VISIBLE ? holder.header.getText() + holder.name.getText().toString()
                    : holder.name.getText().toString();
            bobRow = row;
        }
        // The expected order is Adam, anna, Bob, sorted ignoring case. Adam shows "A", anna shows
        // no header because her initial matches "A" ignoring case, and Bob shows "B".
        assertEquals("[AAdam, anna, BBob]", java.util.Arrays.toString(headers));
        ((IndexedRowHolder) bobRow.getTag()).content.performClick();
        // Tapping the row content starts ShowDetailsActivity for a result, carrying the contact id
        // in the "_id" extra.
        Intent details = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals(ShowDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(contactId("Bob"), details.getStringExtra("_id"));

        // Search tab: the list follows the typed text.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The search screen starts with all 3 contacts. The cursor kept here must be closed once
        // typing swaps in a filtered one.
        assertEquals(3, search.resultList.getAdapter().getCount());
        Cursor all = ((CursorAdapter) search.resultList.getAdapter()).getCursor();
        search.searchText.setText("b");
        assertTrue(all.isClosed());
        ListAdapter found = search.resultList.getAdapter();
        // Typing "b" keeps only Bob; "Adam" and "anna" have no word starting with b.
        assertEquals(1, found.getCount());
        assertEquals("Bob", text(found.getView(0, null, search.resultList), R.id.tvName));

        // Details: numbers with their labels, the star toggles the favourite.
        ContentValues home = new ContentValues();
        // A second phone row of type Home is inserted straight into the data table. Bob's contact
        // id serves as raw_contact_id because the provider gives a raw contact the same _id as its
        // contact.
        home.put("raw_contact_id", contactId("Bob"));
        home.put("mimetype", "vnd.android.cursor.item/phone_v2");
        home.put("data1", "999");
        home.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, home);
        ShowDetailsActivity shown = Robolectric.buildActivity(ShowDetailsActivity.class, details).setup().get();
        assertEquals("Bob", text(shown.findViewById(R.id.show_details), R.id.display_name));
        ListView numbers = shown.findViewById(R.id.phoneno);
        View first = numbers.getAdapter().getView(0, null, numbers);
        // Numbers appear in insertion order, number in text1 and type label in text2. The mobile
        // number added on screen comes first, then 999 as Home.
        assertEquals("+1 (555) 010 Mobile", text(first, android.R.id.text1) + " " + text(first, android.R.id.text2));
        View second = numbers.getAdapter().getView(1, null, numbers);
        assertEquals("999 Home", text(second, android.R.id.text1) + " " + text(second, android.R.id.text2));
        // The star toggles the favourite flag. After one click Bob is a favourite and the only row
        // of ShowFavoriteActivity; a second click clears the flag.
        shown.findViewById(R.id.fav).performClick();
        assertTrue(ContactsHelper.isFavorite(app, contactId("Bob")));
        ListView favorites = Robolectric.buildActivity(ShowFavoriteActivity.class).setup().get().findViewById(R.id.favorite);
        assertEquals(1, favorites.getAdapter().getCount());
        assertEquals("Bob", text(favorites.getAdapter().getView(0, null, favorites), android.R.id.text1));
        shown.findViewById(R.id.fav).performClick();
        assertFalse(ContactsHelper.isFavorite(app, contactId("Bob")));

        // A number opens the bar; Back hides it first; call sends the digits to the dialer.
        final List<String> sent = new ArrayList<String>();
        // Records each dialer broadcast as its extra keys plus the "startcall" value, so the
        // assertion also proves no other extra is sent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(new ArrayList<String>(intent.getExtras().keySet()) + "=" + intent.getStringExtra("startcall"));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        View bar = shown.findViewById(R.id.show_options_layout);
        // Clicking a number shows the options bar. Back first hides that bar and leaves the
        // activity running.
        first.performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        shown.onBackPressed();
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(shown.isFinishing());
        first.performClick();
        shown.findViewById(R.id.call_button).performClick();
        // LocalBroadcastManager delivers asynchronous broadcasts through a main-looper handler, so
        // the looper must run before the receiver has anything.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast, whose only extra is startcall with the digits of "+1 (555) 010".
        assertEquals("[[startcall]=1555010]", sent.toString());
        // After the call the details screen finishes with result code 500.
        assertEquals(500, shadowOf(shown).getResultCode());
        assertTrue(shown.isFinishing());

        // The result closes the screen that opened the details.
        found.getView(0, null, search.resultList).performClick();
        Intent fromSearch = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(contactId("Bob"), fromSearch.getStringExtra("_id"));
        shadowOf(search).receiveResult(fromSearch, 500, null);
        assertTrue(search.isFinishing());
        assertEquals(500, shadowOf(search).getResultCode());
    }

    @Test
    public void sideIndexLetterSelectsTheFirstRowOfItsSection() throws Exception {
        AddContactActivity adder = Robolectric.buildActivity(AddContactActivity.class).setup().get();
        // Sorted, these are Bram, Cato, cees, Dirk at rows 0 to 3, with C covering two rows.
        add(adder, "Bram Vos", "111");
        add(adder, "Cato Lind", "222");
        add(adder, "cees Dam", "333");
        add(adder, "Dirk Jan", "444");
        ContactsFragment fragment = contactsTab(4);
        // Runs what is still posted after the rows arrive, before the side index's letters are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> selected = new ArrayList<String>();
        for (int i = 0; i < fragment.sideIndex.getChildCount(); i++) {
            TextView letter = (TextView) fragment.sideIndex.getChildAt(i);
            // Touches each letter at its vertical centre with an ACTION_DOWN at x 10. The selected
            // list row must be the first of that letter's section: B is 0, C is 1 and D is 3.
            float y = (letter.getTop() + letter.getBottom()) / 2f;
            fragment.sideIndex.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
            selected.add(letter.getText() + "=" + fragment.getListView().getSelectedItemPosition());
        }
        assertEquals("[B=0, C=1, D=3]", selected.toString());
    }

    /** The stand-in, keeping every cursor it hands out. */
    public static class Opened extends ContactsStandIn {
        /**
         * Static, so it holds every cursor any Opened instance returned, in order.
         */
        static final List<Cursor> cursors = new ArrayList<Cursor>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Cursor cursor = super.query(uri, projection, selection, args, order);
            cursors.add(cursor);
            return cursor;
        }
    }

    @Test
    public void namelessContactWithANumberLeavesTheSideIndexWhole() throws Exception {
        // Registers Opened under the same authority after setUp, so the app's queries in this test
        // go through it and are recorded.
        Robolectric.buildContentProvider(Opened.class).create(ContactsContract.AUTHORITY);
        ContentValues phone = new ContentValues();
        // A raw contact with no values gets no display_name. The phone row then gives it a number,
        // so it has a phone but no name.
        phone.put("raw_contact_id", ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues())));
        phone.put("mimetype", "vnd.android.cursor.item/phone_v2");
        phone.put("data1", "123");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
        add(Robolectric.buildActivity(AddContactActivity.class).setup().get(), "Bram Vos", "111");
        ContactsFragment fragment = contactsTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The side index still starts with "B", from Bram Vos.
        assertEquals("B", ((TextView) fragment.sideIndex.getChildAt(0)).getText());
        // Every cursor handed out must be either the one the adapter still uses or already closed.
        for (Cursor cursor : Opened.cursors) {
            assertTrue(cursor == fragment.adapter.getCursor() || cursor.isClosed());
        }
    }

    @Test
    public void optionsBarSlidesIn() {
        Activity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        // Calls the focus callback directly, then expects the options buttons to carry a
        // TranslateAnimation.
        options.onWindowFocusChanged(true);
        assertTrue(options.findViewById(R.id.options_buttons).getAnimation() instanceof android.view.animation.TranslateAnimation);
    }
}
