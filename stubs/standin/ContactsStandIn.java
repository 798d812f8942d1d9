// Stand-in for the platform contacts provider (authority com.android.contacts), which Robolectric
// does not have. It keeps contacts and their phone numbers in an in-memory SQLite database and
// serves only what the app's phonebook, call log and SMS screens use: inserting raw contacts and
// their name/phone data rows (applyBatch with back references), the contacts list with
// has_phone_number and starred, the name filter, the phone rows of a contact, the phone number
// lookup, and updating starred. A raw contact is its own contact here (same _id).
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class ContactsStandIn extends ContentProvider {

    private static final int CONTACTS = 1, FILTER = 2, RAW_CONTACTS = 3, DATA = 4, PHONES = 5,
            LOOKUP = 6;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI("com.android.contacts", "contacts", CONTACTS);
        matcher.addURI("com.android.contacts", "contacts/filter/*", FILTER);
        matcher.addURI("com.android.contacts", "raw_contacts", RAW_CONTACTS);
        matcher.addURI("com.android.contacts", "data", DATA);
        matcher.addURI("com.android.contacts", "data/phones", PHONES);
        matcher.addURI("com.android.contacts", "phone_lookup/*", LOOKUP);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                        + " starred INTEGER DEFAULT 0, has_phone_number INTEGER DEFAULT 0)");
                d.execSQL("CREATE TABLE phone (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " data1 TEXT, data2 INTEGER)");
                d.execSQL("CREATE VIEW phones AS SELECT phone._id, contact_id, display_name, data1, data2,"
                        + " starred, replace(replace(replace(replace(data1, ' ', ''), '-', ''), '(', ''),"
                        + " ')', '') AS digits FROM phone JOIN contacts ON contacts._id = contact_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
                // one schema only
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table = "contacts";
        String where = selection;
        String[] args = selectionArgs;
        switch (matcher.match(uri)) {
            case CONTACTS:
                break;
            case FILTER:
                where = and(selection, "(display_name LIKE ? || '%' OR display_name LIKE '% ' || ? || '%')");
                args = append(selectionArgs, uri.getLastPathSegment(), uri.getLastPathSegment());
                break;
            case PHONES:
                table = "phones";
                break;
            case LOOKUP:
                // Matched on the number in the path, and on the caller's selection as well.
                table = "phones";
                where = and(selection, "digits = ?");
                args = append(selectionArgs, uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = db.query(table, projection, where, args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        switch (matcher.match(uri)) {
            case RAW_CONTACTS:
                id = db.insert("contacts", "display_name", new ContentValues());
                break;
            // Any data row whose mimetype is not the name type is stored as a phone number here
            // and sets has_phone_number. The platform provider keeps emails and other kinds apart
            // and sets that flag only for phone rows.
            case DATA:
                String rawId = values.getAsString("raw_contact_id");
                if ("vnd.android.cursor.item/name".equals(values.getAsString("mimetype"))) {
                    ContentValues name = new ContentValues();
                    name.put("display_name", values.getAsString("data1"));
                    db.update("contacts", name, "_id = ?", new String[] { rawId });
                    id = Long.parseLong(rawId);
                } else {
                    ContentValues phone = new ContentValues();
                    phone.put("contact_id", rawId);
                    phone.put("data1", values.getAsString("data1"));
                    phone.put("data2", values.getAsInteger("data2"));
                    id = db.insert("phone", null, phone);
                    db.execSQL("UPDATE contacts SET has_phone_number = 1 WHERE _id = ?", new Object[] { rawId });
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only the contacts URI can be updated in this stub, unlike the platform provider, which
        // also updates raw contacts and data rows.
        if (matcher.match(uri) != CONTACTS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int count = db.update("contacts", values, selection, selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting always throws in this stub, whereas the platform provider deletes contacts and
        // data rows.
        throw new UnsupportedOperationException("the app deletes no contacts");
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, unlike the platform provider, which returns the
        // MIME type of its contact and data URIs.
        return null;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(Uri.parse("content://com.android.contacts"), null);
    }

    private static String and(String selection, String clause) {
        return selection == null ? clause : "(" + selection + ") AND " + clause;
    }

    private static String[] append(String[] args, String... more) {
        int n = args == null ? 0 : args.length;
        String[] all = new String[n + more.length];
        for (int i = 0; i < n; i++) {
            all[i] = args[i];
        }
        System.arraycopy(more, 0, all, n, more.length);
        return all;
    }
}
