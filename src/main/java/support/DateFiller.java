package support;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Telephony;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.features.MessageStore;

/**
 * Background work started with the process. Kind 3 dates the rows kept beside SMS rows
 * (secure_bodies, unencrypted_warnings) that were stored before their SMS date was known, from the
 * provider, and drops those whose SMS row is gone, since SMS ids are reused.
 */
public final class DateFiller implements Runnable {
    public final int kind;
    public final Context context;

    public DateFiller(int kind, Context context) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public void run() {
        switch (kind) {
            case 3:
                fillMissingDates(context.getApplicationContext());
                return;
            default:
                throw new IllegalArgumentException("DateFiller kind " + kind);
        }
    }

    public static void fillMissingDates(Context context) {
        // Without READ_SMS the provider dates cannot be read, so nothing is stamped or dropped.
        if (context.checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        MessageStore store = MessageStore.getInstance(context);
        for (String table : new String[]{"secure_bodies", "unencrypted_warnings"}) {
            List<Long> dateless = new ArrayList<>();
            synchronized (store) {
                try (Cursor c = store.db().query(table, new String[]{"sms_id"}, "sms_date IS NULL", null, null, null, null)) {
                    while (c.moveToNext()) {
                        dateless.add(c.getLong(0));
                    }
                }
            }
            if (dateless.isEmpty()) {
                continue;
            }
            // The provider is read outside the store lock.
            Map<Long, Long> dates = datesOf(context, dateless);
            if (dates == null) {
                return; // provider unreadable this run: touch nothing
            }
            List<Long> drop = new ArrayList<>();
            synchronized (store) {
                SQLiteDatabase db = store.db();
                db.beginTransaction();
                try {
                    for (Long id : dateless) {
                        Long date = dates.get(id);
                        if (date == null) {
                            drop.add(id);
                            continue;
                        }
                        ContentValues v = new ContentValues();
                        v.put("sms_date", date);
                        // Only rows still dateless are stamped, so a date written meanwhile stays.
                        db.update(table, v, "sms_id = ? AND sms_date IS NULL", new String[]{String.valueOf(id)});
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // A secure body whose SMS is gone takes everything kept beside it along. Only rows
                // still dateless go, so a row stored meanwhile for a reused id stays.
                for (Long id : drop) {
                    if (db.delete(table, "sms_id = ? AND sms_date IS NULL", new String[]{String.valueOf(id)}) > 0
                            && table.equals("secure_bodies")) {
                        store.deleteById(id);
                    }
                }
            }
        }
    }

    /** The provider dates of the SMS rows that still exist, or null when the provider can't be read. */
    public static Map<Long, Long> datesOf(Context context, List<Long> ids) {
        Map<Long, Long> dates = new HashMap<>();
        // In batches, to stay under SQLite's limit on query parameters.
        for (int from = 0; from < ids.size(); from += 500) {
            List<Long> batch = ids.subList(from, Math.min(ids.size(), from + 500));
            String[] args = new String[batch.size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = String.valueOf(batch.get(i));
            }
            String where = Telephony.Sms._ID + " IN (" + String.join(",", Collections.nCopies(args.length, "?")) + ")";
            try (Cursor c = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                    new String[]{Telephony.Sms._ID, Telephony.Sms.DATE}, where, args, null)) {
                if (c == null) {
                    return null;
                }
                while (c.moveToNext()) {
                    dates.put(c.getLong(0), c.getLong(1));
                }
            } catch (RuntimeException e) {
                Log.w("DateFiller", "SMS dates unreadable", e);
                return null;
            }
        }
        return dates;
    }
}
