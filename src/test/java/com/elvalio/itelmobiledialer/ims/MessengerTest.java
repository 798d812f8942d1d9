package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.model.MessageEntry;
import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J12 without the switch: tabs, stored conversations, incoming broadcast, empty text. */
@RunWith(RobolectricTestRunner.class)
public class MessengerTest {

    private static void store(String number, String content, int type, long time) {
        MessageEntry message = new MessageEntry();
        message.number = number;
        message.content = content;
        message.type = (short) type;
        message.time = time;
        CallLogDatabase.getInstance(RuntimeEnvironment.getApplication()).addMessage(message);
    }

    private static int horizontalGravity(View row) {
        return ((LinearLayout) row).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    @Test
    public void messengerTabsAndChats() {
        store("555", "hi", 1, 1000);
        store("555", "latest", 0, 2000);
        store("666", "other", 1, 1500);
        MessengerActivity messenger = Robolectric.buildActivity(MessengerActivity.class).setup().get();
        assertNotNull(shadowOf(messenger.tabHost).getSpecByTag("contacts"));
        assertNotNull(shadowOf(messenger.tabHost).getSpecByTag("chats"));
        ListView chats = (ListView) messenger.findViewById(R.id.chats);
        assertEquals(2, chats.getCount());
        View row = chats.getAdapter().getView(0, null, chats);
        assertEquals("555", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("latest", ((TextView) row.findViewById(R.id.status)).getText().toString());
        chats.performItemClick(row, 0, 0);
        Intent started = shadowOf(messenger).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("555", started.getStringExtra("number"));
    }

    @Test
    public void conversationRowsIncomingAndEmptyText() {
        store("555", "from him", 1, 1000);
        store("555", "from me", 0, 2000);
        store("666", "elsewhere", 1, 1500);
        MessageActivity conversation = Robolectric.buildActivity(MessageActivity.class,
                new Intent().putExtra("number", "555")).setup().get();
        ListView list = (ListView) conversation.findViewById(R.id.messages);
        assertEquals(2, list.getCount());
        View he = list.getAdapter().getView(0, null, list);
        View me = list.getAdapter().getView(1, null, list);
        assertEquals("from him", ((TextView) he.findViewById(R.id.message)).getText().toString());
        assertEquals(Gravity.LEFT, horizontalGravity(he));
        assertEquals("from me", ((TextView) me.findViewById(R.id.message)).getText().toString());
        assertEquals(Gravity.RIGHT, horizontalGravity(me));

        conversation.onSend(null);
        assertEquals(2, list.getCount());
        assertEquals(2, CallLogDatabase.getInstance(conversation).getMessages("555").getCount());

        store("555", "again", 1, 3000);
        LocalBroadcastManager.getInstance(conversation).sendBroadcast(new Intent("incomingmessage")
                .putExtra("incomingmessage", new String[] { "555", "again" }));
        shadowOf(Looper.getMainLooper()).idle();
        list = (ListView) conversation.findViewById(R.id.messages);
        assertEquals(3, list.getCount());
    }
}
