/*
 * Resolves phone numbers to contact display names, and checks whether a number belongs to a
 * contact, through the contacts PhoneLookup filter URI; both do so only when READ_CONTACTS is
 * granted. lookupName stores each result, contact name or formatted number, in the shared
 * nameCache and answers repeat calls from it. hasContact queries fresh on every call and caches
 * nothing.
 */
package app.messaging;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/** Contact names and phone-number display. */
public abstract class ContactNames {

    /**
     * Maps a raw number to the string lookupName returned for it. Once an entry exists no new
     * query runs, so a number looked up before READ_CONTACTS was granted keeps its formatted form
     * until the entry is removed.
     */
    public static final ConcurrentHashMap nameCache = new ConcurrentHashMap();

    public static String lookupName(Context context, String num) {
        // Null or empty numbers get "?" and are never cached.
        if (num == null || num.isEmpty()) {
            return "?";
        }
        ConcurrentHashMap cache = nameCache;
        String name = (String) cache.get(num);
        if (name != null) {
            return name;
        }
        String cached = null;
        if (context.checkSelfPermission("android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(num));
            try {
                Cursor cursor = context.getContentResolver().query(uri, new String[]{"display_name"}, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            cached = cursor.getString(0);
                        }
                    } catch (Throwable th) {
                        // If reading fails, the cursor is still closed and the first throwable is
                        // rethrown, with any close failure attached as suppressed; the outer catch
                        // then swallows it and leaves cached null.
                        try {
                            cursor.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                        throw th;
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception unused) {
            }
        }
        // A missing contact row, a missing permission and a failed query all end here: the number
        // is formatted for the default locale's country, and the raw number is kept when
        // formatting returns null.
        if (cached == null) {
            cached = PhoneNumberUtils.formatNumber(num, Locale.getDefault().getCountry());
            if (cached == null) {
                cached = num;
            }
        }
        cache.put(num, cached);
        return cached;
    }

    public static boolean hasContact(Context context, String num) {
        if (num == null || num.isEmpty()) {
            return false;
        }
        if (context.checkSelfPermission("android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(num));
        try {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
            boolean z = false;
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        z = true;
                    }
                } catch (Throwable th) {
                    try {
                        cursor.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return z;
        } catch (Exception unused) {
            return false;
        }
    }
}
