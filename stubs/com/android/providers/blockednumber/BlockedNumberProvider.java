// Stand-in for the phone's blocked-numbers store (the OS's blocked-number provider, which
// Robolectric lacks): a ContentProvider over SQLite for the authority "com.android.blockednumber".
// Numbers are rows of BlockedNumberContract.BlockedNumbers (inserted, listed and deleted as on the
// OS); the calls behind BlockedNumberContract.canCurrentUserBlockNumbers, isBlocked and unblock
// answer from those rows, a number matching a row when their digits (and leading +) agree.
// A launcher or a test installs it, as the OS would.
package com.android.providers.blockednumber;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BlockedNumberContract;
import android.provider.BlockedNumberContract.BlockedNumbers;
import android.telephony.PhoneNumberUtils;

public class BlockedNumberProvider extends ContentProvider {
    public static final String AUTHORITY = BlockedNumberContract.AUTHORITY;
    private static final String TABLE = "blocked";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // With no file name the database lives in memory, so every blocked number is lost when the
        // provider is created anew. The OS store keeps them on disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + BlockedNumbers.COLUMN_ID
                        + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + BlockedNumbers.COLUMN_ORIGINAL_NUMBER + " TEXT NOT NULL, "
                        + BlockedNumbers.COLUMN_E164_NUMBER + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String key(String number) {
        return number == null ? "" : PhoneNumberUtils.normalizeNumber(number);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        switch (method) {
            // Always true here, for any user, where the OS answers according to which user is
            // current.
            case "can_current_user_block_numbers":
                result.putBoolean("can_block", true);
                break;
            case "is_blocked":
                try (Cursor c = helper.getReadableDatabase().query(TABLE, null,
                        BlockedNumbers.COLUMN_E164_NUMBER + " = ?", new String[] {key(arg)},
                        null, null, null)) {
                    result.putBoolean("blocked", c.moveToFirst());
                }
                break;
            case "unblock":
                result.putInt("num_deleted", helper.getWritableDatabase().delete(TABLE,
                        BlockedNumbers.COLUMN_E164_NUMBER + " = ?", new String[] {key(arg)}));
                break;
            default:
                return null;
        }
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put(BlockedNumbers.COLUMN_E164_NUMBER,
                key(values.getAsString(BlockedNumbers.COLUMN_ORIGINAL_NUMBER)));
        long id = helper.getWritableDatabase().insert(TABLE, null, row);
        return ContentUris.withAppendedId(BlockedNumbers.CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/blocked_number";
    }
}
