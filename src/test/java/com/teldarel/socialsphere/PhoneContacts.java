package com.teldarel.socialsphere;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The phone's contacts for the tests. Robolectric has no contacts provider, so this stands in for
 * it: raw contacts and their data rows (name, phone numbers), inserted as a phone's contacts app
 * does, and read back through the phone numbers view (ContactsContract.CommonDataKinds.Phone).
 */
public class PhoneContacts extends ContentProvider
{
    /**
     * In-memory database created in onCreate; its contacts exist only as long as this provider
     * instance.
     */
    private SQLiteDatabase db;

    /** Registers the provider on this phone; once per test, before the contacts are used. */
    public static void install()
    {
        // Registering under ContactsContract.AUTHORITY sends every contacts URI the app resolves
        // to this class.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with one mobile number, as the contacts app does; returns its phone row's id. */
    public static long add(String name, String number) throws Exception
    {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A raw contact with no account, like a contact saved only on the phone.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
        // The back reference fills RAW_CONTACT_ID with the id returned by operation 0, the raw
        // contact.
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, number).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        // applyBatch runs the three operations in order, each through insert below.
        ContentProviderResult[] results = RuntimeEnvironment.getApplication().getContentResolver()
                .applyBatch(ContactsContract.AUTHORITY, ops);
        // results[2] belongs to the phone row; parseId reads the id at the end of its URI.
        return ContentUris.parseId(results[2].uri);
    }

    @Override
    public boolean onCreate()
    {
        // A null path gives an in-memory database.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 INTEGER)");
        // Both contact_id and lookup are the raw contact id, has_phone_number is always 1, and
        // data1 and data2 hold the number and its type, the columns Phone.NUMBER and Phone.TYPE
        // name.
        db.execSQL("CREATE VIEW phones AS SELECT data._id AS _id, raw_contacts._id AS contact_id,"
                + " raw_contacts._id AS lookup, display_name,"
                + " 1 AS has_phone_number, mimetype, data1, data2 FROM data JOIN raw_contacts"
                + " ON raw_contact_id = raw_contacts._id WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        long id;
        if (uri.equals(RawContacts.CONTENT_URI)) {
            // The values given for a raw contact are ignored; the display_name null-column hack
            // lets SQLite insert a row from empty values.
            id = db.insert("raw_contacts", "display_name", new ContentValues());
        } else if (uri.equals(Data.CONTENT_URI)) {
            ContentValues row = new ContentValues();
            row.put("raw_contact_id", values.getAsLong(Data.RAW_CONTACT_ID));
            row.put("mimetype", values.getAsString(Data.MIMETYPE));
            // Both name and number go in data1 and the phone type in data2, the generic columns
            // that StructuredName and Phone use.
            row.put("data1", values.getAsString("data1"));
            row.put("data2", values.getAsInteger("data2"));
            id = db.insert("data", null, row);
            // The name is copied onto its raw contact so the phones view can show it as
            // display_name.
            if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))) {
                db.execSQL("UPDATE raw_contacts SET display_name = ? WHERE _id = ?",
                        new Object[] {values.getAsString("data1"), values.getAsLong(Data.RAW_CONTACT_ID)});
            }
        } else {
            throw new UnsupportedOperationException("insert " + uri);
        }
        // Observers registered for this URI or an ancestor, such as cursors from query, are told
        // about the insert.
        getContext().getContentResolver().notifyChange(uri, null);
        // The new row's id is appended to the URI it was inserted at, which add then parses.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // Only the phone numbers URI is answered; any other query throws.
        if (!uri.equals(Phone.CONTENT_URI)) {
            throw new UnsupportedOperationException("query " + uri);
        }
        Cursor cursor = db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor watches the authority root, so the notifyChange of every insert, made on a
        // URI below it, reaches open cursors.
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // Deleting is not supported and always throws.
        throw new UnsupportedOperationException("delete " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        // Updating through the resolver is not supported and always throws.
        throw new UnsupportedOperationException("update " + uri);
    }
}
