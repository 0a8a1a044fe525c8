// Stand-in for the phone's contacts store (the OS's contacts provider, which Robolectric lacks):
// a ContentProvider over SQLite for the authority "com.android.contacts". Contacts are written as
// on the OS, as raw contacts with data rows (a StructuredName row names the contact, Phone rows
// give its numbers), and read through ContactsContract.Contacts (also by lookup URI),
// CommonDataKinds.Phone (all numbers, one number, or those matching a filter) and PhoneLookup
// (the contacts with a number equal to the one asked for). A launcher or a test installs it, as
// the OS would.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ContactsProvider2 extends ContentProvider {
    public static final String AUTHORITY = ContactsContract.AUTHORITY;

    private static final int CONTACTS = 1;
    private static final int CONTACT_ID = 2;
    private static final int CONTACT_LOOKUP = 3;
    private static final int CONTACT_LOOKUP_ID = 4;
    private static final int RAW_CONTACTS = 5;
    private static final int RAW_CONTACT_ID = 6;
    private static final int DATA = 7;
    private static final int DATA_ID = 8;
    private static final int PHONES = 9;
    private static final int PHONE_ID = 10;
    private static final int PHONES_FILTER = 11;
    private static final int PHONE_LOOKUP = 12;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/#", CONTACT_ID);
        MATCHER.addURI(AUTHORITY, "contacts/lookup/*", CONTACT_LOOKUP);
        MATCHER.addURI(AUTHORITY, "contacts/lookup/*/#", CONTACT_LOOKUP_ID);
        MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACT_ID);
        MATCHER.addURI(AUTHORITY, "data", DATA);
        MATCHER.addURI(AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(AUTHORITY, "data/phones/#", PHONE_ID);
        MATCHER.addURI(AUTHORITY, "data/phones/filter", PHONES_FILTER);
        MATCHER.addURI(AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
        MATCHER.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
    }

    /** Every data row with its raw contact's and contact's columns. */
    private static final String DATA_VIEW = "(SELECT data._id AS _id,"
            + " data._id AS data_id, data.raw_contact_id AS raw_contact_id,"
            + " raw_contacts.contact_id AS contact_id, data.mimetype AS mimetype,"
            + " data.is_primary AS is_primary, data.is_super_primary AS is_super_primary,"
            + " data.data1 AS data1, data.data2 AS data2, data.data3 AS data3,"
            + " data.data4 AS data4, data.data5 AS data5,"
            + " contacts.display_name AS display_name, contacts.starred AS starred,"
            + " contacts.times_contacted AS times_contacted,"
            + " contacts.last_time_contacted AS last_time_contacted,"
            + " contacts.lookup AS lookup, contacts.has_phone_number AS has_phone_number"
            + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
            + " JOIN contacts ON raw_contacts.contact_id = contacts._id)";

    /** The phone rows, with PhoneLookup's column names beside Phone's. */
    private static final String PHONE_VIEW = "(SELECT *, data1 AS number, data2 AS type,"
            + " data3 AS label, data4 AS normalized_number FROM " + DATA_VIEW
            + " WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "')";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "contacts2.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " display_name TEXT, starred INTEGER DEFAULT 0,"
                        + " times_contacted INTEGER DEFAULT 0,"
                        + " last_time_contacted INTEGER DEFAULT 0, lookup TEXT,"
                        + " has_phone_number INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER, account_name TEXT, account_type TEXT,"
                        + " deleted INTEGER DEFAULT 0)");
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY"
                        + " KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                        + " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0");
                for (int i = 1; i <= 15; i++) {
                    data.append(", data").append(i).append(" TEXT");
                }
                db.execSQL(data.append(")").toString());
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return ContactsContract.Contacts.CONTENT_TYPE;
            case CONTACT_ID:
            case CONTACT_LOOKUP:
            case CONTACT_LOOKUP_ID:
                return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
            case RAW_CONTACTS:
                return ContactsContract.RawContacts.CONTENT_TYPE;
            case RAW_CONTACT_ID:
                return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
            case PHONES:
            case PHONES_FILTER:
                return Phone.CONTENT_TYPE;
            case PHONE_ID:
                return Phone.CONTENT_ITEM_TYPE;
            case PHONE_LOOKUP:
                return ContactsContract.PhoneLookup.CONTENT_TYPE;
            default:
                return ContactsContract.Data.CONTENT_TYPE;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        List<String> args = new ArrayList<>();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                builder.setTables("contacts");
                break;
            case CONTACT_ID:
            case CONTACT_LOOKUP_ID:
                builder.setTables("contacts");
                builder.appendWhere("_id = ?");
                args.add(uri.getLastPathSegment());
                break;
            case CONTACT_LOOKUP:
                builder.setTables("contacts");
                builder.appendWhere("lookup = ?");
                args.add(uri.getPathSegments().get(2));
                break;
            case RAW_CONTACTS:
                builder.setTables("raw_contacts");
                break;
            case RAW_CONTACT_ID:
                builder.setTables("raw_contacts");
                builder.appendWhere("_id = ?");
                args.add(uri.getLastPathSegment());
                break;
            case DATA:
                builder.setTables(DATA_VIEW);
                break;
            case DATA_ID:
                builder.setTables(DATA_VIEW);
                builder.appendWhere("_id = ?");
                args.add(uri.getLastPathSegment());
                break;
            case PHONES:
                builder.setTables(PHONE_VIEW);
                break;
            case PHONE_ID:
                builder.setTables(PHONE_VIEW);
                builder.appendWhere("_id = ?");
                args.add(uri.getLastPathSegment());
                break;
            case PHONES_FILTER: {
                builder.setTables(PHONE_VIEW);
                String term = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : "";
                String digits = PhoneNumberUtils.normalizeNumber(term);
                // A name matches by the start of any of its words, a number by its digits.
                builder.appendWhere("(display_name LIKE ? || '%' OR display_name LIKE '% ' || ?"
                        + " || '%'" + (digits.isEmpty() ? "" : " OR normalized_number LIKE '%'"
                        + " || ? || '%' OR number LIKE '%' || ? || '%'") + ")");
                args.add(term);
                args.add(term);
                if (!digits.isEmpty()) {
                    args.add(digits);
                    args.add(digits);
                }
                break;
            }
            case PHONE_LOOKUP: {
                builder.setTables(PHONE_VIEW);
                List<String> ids = phonesEqualTo(db, uri.getLastPathSegment());
                builder.appendWhere("_id IN (" + TextUtils.join(",",
                        Collections.nCopies(ids.size(), "?")) + ")");
                args.addAll(ids);
                // PhoneLookup's _id is the contact's.
                if (projection != null) {
                    projection = projection.clone();
                    for (int i = 0; i < projection.length; i++) {
                        if (ContactsContract.PhoneLookup._ID.equals(projection[i])) {
                            projection[i] = "contact_id AS _id";
                        }
                    }
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        Cursor cursor = builder.query(db, projection, selection, args.toArray(new String[0]),
                null, null, sortOrder(sortOrder));
        cursor.setNotificationUri(getContext().getContentResolver(),
                ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    /**
     * The OS sorts names with its LOCALIZED collation; the stand-in's SQLite compares them
     * without case instead.
     */
    private static String sortOrder(String sortOrder) {
        return sortOrder == null ? null
                : sortOrder.replaceAll("(?i)COLLATE\\s+LOCALIZED", "COLLATE NOCASE");
    }

    /** The ids of the phone rows whose number is the same phone number as this one. */
    private List<String> phonesEqualTo(SQLiteDatabase db, String number) {
        List<String> ids = new ArrayList<>();
        try (Cursor cursor = db.query(PHONE_VIEW, new String[] {"_id", "number"}, null, null,
                null, null, null)) {
            while (cursor.moveToNext()) {
                String known = cursor.getString(1);
                if (known != null && PhoneNumberUtils.compare(getContext(), known, number)) {
                    ids.add(cursor.getString(0));
                }
            }
        }
        return ids;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        ContentValues values = initial == null ? new ContentValues() : new ContentValues(initial);
        SQLiteDatabase db = helper.getWritableDatabase();
        Uri result;
        db.beginTransaction();
        try {
            switch (MATCHER.match(uri)) {
                case RAW_CONTACTS:
                // Inserting into Contacts makes a contact here. The OS provider refuses such an
                // insert with UnsupportedOperationException and creates contacts only by
                // aggregating raw contacts.
                case CONTACTS: {
                    // Each raw contact is its own contact.
                    ContentValues contact = new ContentValues();
                    for (String key : new String[] {"display_name", "starred", "times_contacted"}) {
                        if (values.containsKey(key)) {
                            contact.put(key, values.getAsString(key));
                        }
                    }
                    long contactId = db.insertOrThrow("contacts", "display_name", contact);
                    ContentValues lookup = new ContentValues();
                    lookup.put("lookup", "wisp" + contactId);
                    db.update("contacts", lookup, "_id = ?",
                            new String[] {String.valueOf(contactId)});
                    ContentValues raw = new ContentValues();
                    raw.put("contact_id", contactId);
                    raw.put("account_name", values.getAsString("account_name"));
                    raw.put("account_type", values.getAsString("account_type"));
                    long rawId = db.insertOrThrow("raw_contacts", null, raw);
                    result = match(uri) == CONTACTS
                            ? ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                                    contactId)
                            : ContentUris.withAppendedId(
                                    ContactsContract.RawContacts.CONTENT_URI, rawId);
                    break;
                }
                case DATA:
                case PHONES: {
                    if (match(uri) == PHONES) {
                        values.put("mimetype", Phone.CONTENT_ITEM_TYPE);
                    }
                    if (Phone.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))
                            && values.getAsString(Phone.NORMALIZED_NUMBER) == null
                            && values.getAsString(Phone.NUMBER) != null) {
                        values.put(Phone.NORMALIZED_NUMBER, normalize(values.getAsString(
                                Phone.NUMBER)));
                    }
                    // A data row is stored here even without raw_contact_id or mimetype, and such
                    // a row is left out of every query through the joined views. The OS provider
                    // throws IllegalArgumentException when either value is missing.
                    long id = db.insertOrThrow("data", null, values);
                    updateContacts(db);
                    result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                    break;
                }
                default:
                    throw new IllegalArgumentException("Cannot insert into " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChanged();
        return result;
    }

    private static int match(Uri uri) {
        return MATCHER.match(uri);
    }

    private String normalize(String number) {
        // The OS provider takes the country from the device's country detection. Here it is the
        // default locale's country, and with no country only the digits are kept.
        String country = Locale.getDefault().getCountry();
        String e164 = TextUtils.isEmpty(country) ? null
                : PhoneNumberUtils.formatNumberToE164(number, country);
        return e164 != null ? e164 : PhoneNumberUtils.normalizeNumber(number);
    }

    /** A contact is named by its StructuredName row, else by its first number. */
    private static void updateContacts(SQLiteDatabase db) {
        db.execSQL("UPDATE contacts SET display_name = COALESCE("
                + "(SELECT data1 FROM data JOIN raw_contacts ON data.raw_contact_id ="
                + " raw_contacts._id WHERE raw_contacts.contact_id = contacts._id"
                + " AND data.mimetype = ? AND data1 IS NOT NULL LIMIT 1),"
                + " (SELECT data1 FROM data JOIN raw_contacts ON data.raw_contact_id ="
                + " raw_contacts._id WHERE raw_contacts.contact_id = contacts._id"
                + " AND data.mimetype = ? ORDER BY data._id LIMIT 1), display_name),"
                + " has_phone_number = EXISTS (SELECT 1 FROM data JOIN raw_contacts"
                + " ON data.raw_contact_id = raw_contacts._id"
                + " WHERE raw_contacts.contact_id = contacts._id AND data.mimetype = ?)",
                new Object[] {StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE,
                    Phone.CONTENT_ITEM_TYPE});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table;
        String where = selection;
        List<String> args = new ArrayList<>();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                table = "contacts";
                break;
            case CONTACT_ID:
            case CONTACT_LOOKUP_ID:
                table = "contacts";
                where = and("_id = ?", selection);
                args.add(uri.getLastPathSegment());
                break;
            case DATA:
                table = "data";
                break;
            case DATA_ID:
            case PHONE_ID:
                table = "data";
                where = and("_id = ?", selection);
                args.add(uri.getLastPathSegment());
                break;
            // Raw contacts cannot be updated here, unlike on the OS, where the raw_contacts URIs
            // accept updates.
            default:
                throw new IllegalArgumentException("Cannot update " + uri);
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            count = db.update(table, values, where, args.toArray(new String[0]));
            updateContacts(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChanged();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String table;
        String where = selection;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                table = "contacts";
                break;
            case CONTACT_ID:
            case CONTACT_LOOKUP_ID:
                table = "contacts";
                where = and("_id = ?", selection);
                args.add(uri.getLastPathSegment());
                break;
            case RAW_CONTACT_ID:
                // Deleting a raw contact removes its row here, then its data, and its contact once
                // no raw contact is left. The OS provider, unless the caller is a sync adapter,
                // only marks the raw contact deleted.
                table = "raw_contacts";
                where = and("_id = ?", selection);
                args.add(uri.getLastPathSegment());
                break;
            case DATA:
                table = "data";
                break;
            case DATA_ID:
            case PHONE_ID:
                table = "data";
                where = and("_id = ?", selection);
                args.add(uri.getLastPathSegment());
                break;
            // Deleting over the whole raw_contacts URI throws here, where the OS provider accepts
            // it with a selection.
            default:
                throw new IllegalArgumentException("Cannot delete " + uri);
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            count = db.delete(table, where, args.toArray(new String[0]));
            // A contact's raw contacts and data go with it.
            db.execSQL("DELETE FROM raw_contacts WHERE contact_id NOT IN"
                    + " (SELECT _id FROM contacts)");
            db.execSQL("DELETE FROM contacts WHERE _id NOT IN"
                    + " (SELECT contact_id FROM raw_contacts)");
            db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN"
                    + " (SELECT _id FROM raw_contacts)");
            updateContacts(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChanged();
        }
        return count;
    }

    private static String and(String own, String selection) {
        return TextUtils.isEmpty(selection) ? own : own + " AND (" + selection + ")";
    }

    private void notifyChanged() {
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }
}
