/*
 * Covers the messenger screen and a conversation on a registered dialer. store writes messages
 * straight into CallLogDatabase. The tests then check the contacts and chats tabs, that a chat row
 * or contact row opens MessageActivity for its number, and that a conversation lists only its own
 * number's messages, each on the proper side. Sending and receiving a MESSAGE through the switch
 * must update the conversation, the database and the chats tab; row tells the sides apart by the
 * row layout's horizontal gravity.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.dialer.DialerHarness;
import com.elvalio.itelmobiledialer.model.MessageEntry;
import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The messenger's tabs and lists, a conversation, MESSAGE out and in through the switch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessengerTest {

    private DialerHarness dialer;

    @Before
    public void setUp() throws Exception {
        dialer = DialerHarness.registered();
    }

    @After
    public void tearDown() {
        dialer.close();
    }

    private static void store(String number, String content, int type, long time) {
        MessageEntry message = new MessageEntry();
        message.number = number;
        message.content = content;
        // type is stored as a short; here 1 marks a message from the other party and 0 one the
        // user sent, which row() reports as left and right.
        message.type = (short) type;
        message.time = time;
        CallLogDatabase.getInstance(RuntimeEnvironment.getApplication()).addMessage(message);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The row's text, and "he" or "me" by the side its layout puts it on. */
    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Masking drops the vertical bits, so LEFT combined with CENTER_VERTICAL still compares
        // equal to LEFT.
        int gravity = ((LinearLayout) row).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
        // Any other gravity gives the prefix "? ", which no assertion expects.
        return (gravity == Gravity.LEFT ? "he " : gravity == Gravity.RIGHT ? "me " : "? ") + text(row, R.id.message);
    }

    /** Taps a row and returns the number the started conversation is for. */
    private static String open(MessengerActivity messenger, int listId) {
        ListView list = (ListView) messenger.findViewById(listId);
        // Tapping the first row must start MessageActivity, with the tapped number in its number
        // extra.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent started = shadowOf(messenger).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("number");
    }

    @Test
    public void messengerTabsAndWhatOpensAConversation() {
        // Two messages for 555 and one for 666 give two chats; the newest, "latest" at time 2000,
        // must head the list.
        store("555", "hi", 1, 1000);
        store("555", "latest", 0, 2000);
        store("666", "other", 1, 1500);
        long id = ContentUris.parseId(dialer.gui.getContentResolver().insert(
                ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues phone = new ContentValues();
        phone.put("raw_contact_id", id);
        phone.put("mimetype", "vnd.android.cursor.item/phone_v2");
        // The contact's number contains a dash, and opening it passes only the digits, 5550199.
        phone.put("data1", "555-0199");
        dialer.gui.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
        MessengerActivity messenger = Robolectric.buildActivity(MessengerActivity.class).setup().get();
        assertNotNull(shadowOf(messenger.tabHost).getSpecByTag("contacts"));
        assertNotNull(shadowOf(messenger.tabHost).getSpecByTag("chats"));
        ListView chats = (ListView) messenger.findViewById(R.id.chats);
        // One row per number, not per message.
        assertEquals(2, chats.getCount());
        // A chat row's status shows the latest message for its number.
        assertEquals("latest", text(chats.getAdapter().getView(0, null, chats), R.id.status));
        assertEquals("555", open(messenger, R.id.chats));
        assertEquals("5550199", open(messenger, R.id.contacts));
    }

    @Test
    public void conversationSendsAndReceivesThroughTheSwitch() throws Exception {
        store("5550123", "from him", 1, 1000);
        store("5550123", "from me", 0, 2000);
        store("666", "elsewhere", 1, 1500);
        MessengerActivity messenger = Robolectric.buildActivity(MessengerActivity.class).setup().get();
        MessageActivity conversation = Robolectric.buildActivity(MessageActivity.class,
                new Intent().putExtra("number", "5550123")).setup().get();
        ListView list = (ListView) conversation.findViewById(R.id.messages);
        assertEquals(2, list.getCount());
        assertEquals("he from him", row(list, 0));
        assertEquals("me from me", row(list, 1));

        // A send with an empty text box does nothing, so only the following send reaches the
        // switch and exactly one message is recorded.
        conversation.onSend(null);
        ((EditText) conversation.findViewById(R.id.text)).setText("Grüße aus Köln!");
        conversation.onSend(null);
        dialer.waitFor(() -> dialer.operatorSwitch.answers.contains("200 MESSAGE"));
        assertEquals(1, dialer.operatorSwitch.messages.size());
        assertArrayEquals(new String[] { "alice", "5550123", "Grüße aus Köln!" }, dialer.operatorSwitch.messages.get(0));
        // Content-Length counts UTF-8 bytes: the 15-character text holds three two-byte letters,
        // ü, ß and ö, giving 18.
        assertTrue(dialer.operatorSwitch.lastRequest("MESSAGE").contains("Content-Length: 18\r\n"));
        // The sent message is appended to the open conversation on the user's side.
        assertEquals("me Grüße aus Köln!", row(list, 2));

        // The switch now sends a MESSAGE to the client from 5550123.
        dialer.operatorSwitch.messageClient("5550123", "pong");
        // Waits until the incoming message has been added as the fourth row.
        dialer.waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals("he pong", row((ListView) conversation.findViewById(R.id.messages), 3));
        // The dialer answered the switch's MESSAGE with 200, exactly once.
        assertEquals("[200 MESSAGE]", dialer.operatorSwitch.clientAnswers.toString());
        Cursor stored = CallLogDatabase.getInstance(conversation).getMessages("5550123");
        // All four messages for this number are in the database: the two stored, the one sent and
        // the one received.
        assertEquals(4, stored.getCount());
        stored.close();
        ListView chats = (ListView) messenger.findViewById(R.id.chats);
        // The chats tab opened earlier shows the incoming text as its latest status.
        assertEquals("pong", text(chats.getAdapter().getView(0, null, chats), R.id.status));
    }
}
