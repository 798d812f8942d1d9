/*
 * Keeps the app's history in one SQLite file, calllog.db, with three tables: calls, sent SMS and
 * instant messages. Each add method builds a ContentValues row and inserts it through the writable
 * database. Each read method returns a Cursor sorted on the time column, which the caller must
 * close. The helper creates the tables on the first open, and open() only forces that first open
 * to happen early. Every caller goes through getInstance, which ties the helper to the application
 * context.
 */
package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvalio.itelmobiledialer.calllog.CallRecord;
import com.elvalio.itelmobiledialer.data.SmsRecord;
import com.elvalio.itelmobiledialer.model.MessageEntry;

/**
 * The app's own log: calls (type 0 dialled, 1 received, 2 missed), sent SMS and instant messages.
 * Lists come newest first.
 */
public final class CallLogDatabase extends SQLiteOpenHelper {

    /**
     * Shared by every caller; getInstance replaces it when a different application context shows
     * up.
     */
    private static CallLogDatabase instance = null;
    private final Context context;

    private CallLogDatabase(Context context) {
        super(context, "calllog.db", null, 1);
        this.context = context;
    }

    /** One instance per application. */
    public static synchronized CallLogDatabase getInstance(Context context) {
        // The comparison is with the application context, so all activities of the app get the
        // same helper, and only a new application object makes a new one.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new CallLogDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when calllog.db does not exist yet. The time columns hold milliseconds, and
        // _id is present because Android cursor adapters need a column of that name.
        db.execSQL("CREATE TABLE calllog (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER,"
                + " number TEXT, duration INTEGER, time INTEGER)");
        db.execSQL("CREATE TABLE smslog (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                + " content TEXT, time INTEGER)");
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                + " messagecontent TEXT, time INTEGER, messagetype INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // version 1 is the only schema so far
    }

    public void open() {
        getWritableDatabase();
    }

    /**
     * Every call list shares these five columns and the newest-first order; selection and args
     * filter on type, or are both null to return every row.
     */
    private Cursor queryCalls(String selection, String[] args) {
        return getWritableDatabase().query("calllog", new String[] { "_id", "type", "number",
                "duration", "time" }, selection, args, null, null, "time DESC");
    }

    public Cursor getAllCallLogs() {
        return queryCalls(null, null);
    }

    public Cursor getDialledCallLogs() {
        return queryCalls("type = ?", new String[] { "0" });
    }

    public Cursor getReceivedCallLogs() {
        return queryCalls("type = ?", new String[] { "1" });
    }

    public Cursor getMissedCallLogs() {
        return queryCalls("type = ?", new String[] { "2" });
    }

    /**
     * Only type, number, duration and start time are stored; the record's name and connected flag
     * are not written.
     */
    public void addRecord(CallRecord record) {
        ContentValues values = new ContentValues();
        values.put("type", record.type);
        values.put("number", record.number);
        values.put("duration", record.duration);
        values.put("time", record.startTime);
        getWritableDatabase().insert("calllog", null, values);
    }

    public Cursor getSmsLogCursor() {
        return getWritableDatabase().query("smslog", new String[] { "_id", "number", "content",
                "time" }, null, null, null, null, "time DESC");
    }

    /**
     * Sent SMS go to smslog, while the overload that takes a MessageEntry writes the separate
     * messages table.
     */
    public void addMessage(SmsRecord record) {
        ContentValues values = new ContentValues();
        values.put("number", record.number);
        values.put("content", record.message);
        values.put("time", record.time);
        getWritableDatabase().insert("smslog", null, values);
    }

    /** The instant messages exchanged with one number, oldest first. */
    public Cursor getMessages(String number) {
        return getWritableDatabase().query("messages", new String[] { "_id", "number",
                "messagecontent", "time", "messagetype" }, "number = ?", new String[] { number },
                null, null, "time ASC");
    }

    /** One row per number that has messages: the latest message of each, newest first. */
    public Cursor getConversations() {
        // Grouping by number with MAX(time) makes SQLite take the other columns from the row with
        // the latest time. Each row therefore carries that conversation's newest text, and _id is
        // that row's id.
        return getWritableDatabase().query("messages", new String[] { "_id", "number",
                "messagecontent", "MAX(time)" }, null, null, "number", null, "MAX(time) DESC");
    }

    /** Stores an instant message (type 1 incoming) and returns its new id. */
    public long addMessage(MessageEntry message) {
        ContentValues values = new ContentValues();
        values.put("number", message.number);
        values.put("messagecontent", message.content);
        values.put("time", message.time);
        values.put("messagetype", message.type);
        // insert gives -1 when the row could not be written.
        return getWritableDatabase().insert("messages", null, values);
    }
}
