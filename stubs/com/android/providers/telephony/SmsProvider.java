// Stand-in for the phone's SMS store (the OS's telephony provider, which Robolectric lacks): a
// ContentProvider over SQLite for the authorities "sms" (content://sms, its inbox, sent, draft,
// outbox, failed and queued folders, single messages, and conversations) and "mms-sms" (the
// thread id of a recipient, as Telephony.Threads.getOrCreateThreadId asks for it, and the
// conversation list). Messages get the thread of their address; threads keep their date, count,
// snippet and read state; observers of content://sms hear of every change. A launcher or a test
// installs it under both authorities, as the OS would.
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public class SmsProvider extends ContentProvider {
    public static final String AUTHORITY_SMS = "sms";
    public static final String AUTHORITY_MMS_SMS = "mms-sms";

    private static final int SMS_ALL = 1;
    private static final int SMS_ID = 2;
    private static final int SMS_FOLDER = 3;
    private static final int SMS_FOLDER_ID = 4;
    private static final int SMS_CONVERSATIONS = 5;
    private static final int SMS_CONVERSATION_ID = 6;
    private static final int THREAD_ID = 7;
    private static final int THREADS = 8;
    private static final int THREAD = 9;

    private static final String[] FOLDERS =
            {"inbox", "sent", "draft", "outbox", "failed", "queued"};
    private static final Uri SMS_URI = Uri.parse("content://sms");
    private static final Uri MMS_SMS_URI = Uri.parse("content://mms-sms/");

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY_SMS, null, SMS_ALL);
        MATCHER.addURI(AUTHORITY_SMS, "#", SMS_ID);
        for (String folder : FOLDERS) {
            MATCHER.addURI(AUTHORITY_SMS, folder, SMS_FOLDER);
            MATCHER.addURI(AUTHORITY_SMS, folder + "/#", SMS_FOLDER_ID);
        }
        MATCHER.addURI(AUTHORITY_SMS, "conversations", SMS_CONVERSATIONS);
        MATCHER.addURI(AUTHORITY_SMS, "conversations/#", SMS_CONVERSATION_ID);
        MATCHER.addURI(AUTHORITY_MMS_SMS, "threadID", THREAD_ID);
        MATCHER.addURI(AUTHORITY_MMS_SMS, "conversations", THREADS);
        MATCHER.addURI(AUTHORITY_MMS_SMS, "conversations/#", THREAD);
    }

    /** The latest message of each thread, with the thread's message count. */
    private static final String CONVERSATIONS = "(SELECT sms.thread_id AS thread_id,"
            + " groups.msg_count AS msg_count, sms.body AS snippet, sms.date AS date"
            + " FROM sms JOIN (SELECT thread_id, MAX(date) AS max_date, COUNT(*) AS msg_count"
            + " FROM sms GROUP BY thread_id) AS groups"
            + " ON sms.thread_id = groups.thread_id AND sms.date = groups.max_date"
            + " GROUP BY sms.thread_id)";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "mmssms.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " thread_id INTEGER, address TEXT, person INTEGER, date INTEGER,"
                        + " date_sent INTEGER DEFAULT 0, protocol INTEGER,"
                        + " read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER,"
                        + " reply_path_present INTEGER, subject TEXT, body TEXT,"
                        + " service_center TEXT, locked INTEGER DEFAULT 0,"
                        + " sub_id INTEGER DEFAULT -1, error_code INTEGER DEFAULT 0,"
                        + " creator TEXT, seen INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE canonical_addresses"
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
                db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0,"
                        + " recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
                        + " read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0,"
                        + " type INTEGER DEFAULT 0, error INTEGER DEFAULT 0,"
                        + " has_attachment INTEGER DEFAULT 0)");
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
            case SMS_ID:
            case SMS_FOLDER_ID:
                return "vnd.android.cursor.item/sms";
            case THREAD_ID:
                return "vnd.android-dir/mms-sms";
            default:
                return "vnd.android.cursor.dir/sms";
        }
    }

    /** The message type of a folder URI such as content://sms/inbox. */
    private static int folderType(Uri uri) {
        return Arrays.asList(FOLDERS).indexOf(uri.getPathSegments().get(0)) + 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = helper.getWritableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        List<String> where = new ArrayList<>();
        String defaultOrder = "date DESC";
        switch (MATCHER.match(uri)) {
            case SMS_ALL:
                builder.setTables("sms");
                break;
            case SMS_ID:
                builder.setTables("sms");
                builder.appendWhere("_id = ?");
                where.add(uri.getLastPathSegment());
                break;
            case SMS_FOLDER:
                builder.setTables("sms");
                builder.appendWhere("type = ?");
                where.add(String.valueOf(folderType(uri)));
                break;
            case SMS_FOLDER_ID:
                builder.setTables("sms");
                builder.appendWhere("type = ? AND _id = ?");
                where.add(String.valueOf(folderType(uri)));
                where.add(uri.getLastPathSegment());
                break;
            case SMS_CONVERSATIONS:
                builder.setTables(CONVERSATIONS);
                break;
            case SMS_CONVERSATION_ID:
                builder.setTables("sms");
                builder.appendWhere("thread_id = ?");
                where.add(uri.getLastPathSegment());
                break;
            case THREAD_ID: {
                MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
                cursor.addRow(new Object[] {threadId(db, uri.getQueryParameters("recipient"))});
                return cursor;
            }
            // Threads and conversations here reflect only SMS rows, since no MMS are held; the OS
            // provider merges both kinds.
            case THREADS:
                builder.setTables("threads");
                break;
            case THREAD:
                builder.setTables("sms");
                builder.appendWhere("thread_id = ?");
                where.add(uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = builder.query(db, projection, selection,
                concat(where, selectionArgs), null, null,
                TextUtils.isEmpty(sortOrder) ? defaultOrder : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), SMS_URI);
        return cursor;
    }

    private static String[] concat(List<String> first, String[] second) {
        List<String> all = new ArrayList<>(first);
        if (second != null) {
            all.addAll(Arrays.asList(second));
        }
        return all.toArray(new String[0]);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        int match = MATCHER.match(uri);
        // Any caller may insert here, whereas on a device only the default SMS app's writes are
        // kept.
        if (match != SMS_ALL && match != SMS_FOLDER) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues values = initial == null ? new ContentValues() : new ContentValues(initial);
        if (match == SMS_FOLDER) {
            values.put(Telephony.Sms.TYPE, folderType(uri));
        }
        Integer type = values.getAsInteger(Telephony.Sms.TYPE);
        if (type == null) {
            type = Telephony.Sms.MESSAGE_TYPE_INBOX;
            values.put(Telephony.Sms.TYPE, type);
        }
        if (!values.containsKey(Telephony.Sms.DATE)) {
            values.put(Telephony.Sms.DATE, System.currentTimeMillis());
        }
        if (type != Telephony.Sms.MESSAGE_TYPE_INBOX && !values.containsKey(Telephony.Sms.READ)) {
            values.put(Telephony.Sms.READ, 1);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        long id;
        try {
            Long thread = values.getAsLong(Telephony.Sms.THREAD_ID);
            String address = values.getAsString(Telephony.Sms.ADDRESS);
            if ((thread == null || thread <= 0) && address != null) {
                values.put(Telephony.Sms.THREAD_ID,
                        threadId(db, Arrays.asList(address.split("[,;]"))));
            }
            id = db.insertOrThrow("sms", null, values);
            updateThreads(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChanged();
        return ContentUris.withAppendedId(SMS_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] where = where(uri, selection, selectionArgs);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        int count;
        try {
            count = db.update("sms", values, where[0], Arrays.copyOfRange(where, 1, where.length));
            updateThreads(db);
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
        String[] where = where(uri, selection, selectionArgs);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        int count;
        try {
            count = db.delete("sms", where[0], Arrays.copyOfRange(where, 1, where.length));
            // Threads without messages are removed, as the OS drops obsolete threads.
            db.execSQL("DELETE FROM threads WHERE _id NOT IN"
                    + " (SELECT thread_id FROM sms WHERE thread_id IS NOT NULL)");
            updateThreads(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChanged();
        }
        return count;
    }

    /** The URI's own condition joined to the caller's: the clause, then its arguments. */
    private static String[] where(Uri uri, String selection, String[] selectionArgs) {
        List<String> clause = new ArrayList<>();
        List<String> args = new ArrayList<>();
        switch (MATCHER.match(uri)) {
            case SMS_ALL:
                break;
            case SMS_ID:
                clause.add("_id = ?");
                args.add(uri.getLastPathSegment());
                break;
            case SMS_FOLDER:
                clause.add("type = ?");
                args.add(String.valueOf(folderType(uri)));
                break;
            case SMS_FOLDER_ID:
                clause.add("type = ? AND _id = ?");
                args.add(String.valueOf(folderType(uri)));
                args.add(uri.getLastPathSegment());
                break;
            case SMS_CONVERSATION_ID:
            case THREAD:
                clause.add("thread_id = ?");
                args.add(uri.getLastPathSegment());
                break;
            case SMS_CONVERSATIONS:
            case THREADS:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (!TextUtils.isEmpty(selection)) {
            clause.add("(" + selection + ")");
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        List<String> result = new ArrayList<>();
        result.add(clause.isEmpty() ? null : TextUtils.join(" AND ", clause));
        result.addAll(args);
        return result.toArray(new String[0]);
    }

    /** The thread of these recipients, made on first use, as the OS keeps them. */
    private long threadId(SQLiteDatabase db, List<String> recipients) {
        TreeSet<Long> ids = new TreeSet<>();
        for (String recipient : recipients) {
            if (!TextUtils.isEmpty(recipient.trim())) {
                ids.add(recipientId(db, recipient.trim()));
            }
        }
        String key = TextUtils.join(" ", ids);
        try (Cursor cursor = db.query("threads", new String[] {"_id"}, "recipient_ids = ?",
                new String[] {key}, null, null, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        ContentValues values = new ContentValues();
        values.put("recipient_ids", key);
        values.put("date", System.currentTimeMillis());
        return db.insertOrThrow("threads", null, values);
    }

    private long recipientId(SQLiteDatabase db, String address) {
        boolean email = address.contains("@");
        try (Cursor cursor = db.query("canonical_addresses", new String[] {"_id", "address"},
                null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                String known = cursor.getString(1);
                // Only phone numbers match loosely; a sender named by letters matches itself alone.
                if (email ? known.equalsIgnoreCase(address) : address.matches(".*\\p{L}.*") ? known.equals(address)
                        : PhoneNumberUtils.compare(getContext(), known, address)) {
                    return cursor.getLong(0);
                }
            }
        }
        ContentValues values = new ContentValues();
        values.put("address", address);
        return db.insertOrThrow("canonical_addresses", null, values);
    }

    private static void updateThreads(SQLiteDatabase db) {
        db.execSQL("UPDATE threads SET"
                + " message_count = (SELECT COUNT(*) FROM sms WHERE sms.thread_id = threads._id"
                + " AND sms.type != " + Telephony.Sms.MESSAGE_TYPE_DRAFT + "),"
                + " date = COALESCE((SELECT MAX(date) FROM sms"
                + " WHERE sms.thread_id = threads._id), date),"
                + " snippet = (SELECT body FROM sms WHERE sms.thread_id = threads._id"
                + " ORDER BY date DESC, _id DESC LIMIT 1),"
                + " read = (SELECT COUNT(*) = 0 FROM sms WHERE sms.thread_id = threads._id"
                + " AND sms.read = 0),"
                + " error = (SELECT COUNT(*) FROM sms WHERE sms.thread_id = threads._id"
                + " AND sms.type = " + Telephony.Sms.MESSAGE_TYPE_FAILED + ")");
    }

    private void notifyChanged() {
        Context context = getContext();
        context.getContentResolver().notifyChange(SMS_URI, null);
        context.getContentResolver().notifyChange(MMS_SMS_URI, null);
    }
}
