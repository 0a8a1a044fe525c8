package nl.norlavo.wisp.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import androidx.annotation.NonNull;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Helpers for resolving phone numbers to contact names. */
public final class ContactNames {

    /**
     * Keyed by the address exactly as given, so differently written numbers are cached apart;
     * holds fallbacks as well as names, until clear().
     */
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    private ContactNames() {}

    /** Forgets every resolved name, so they are looked up again. */
    public static void clear() {
        CACHE.clear();
    }

    /** Whether a number belongs to somebody in your contacts. */
    public static boolean inContacts(@NonNull Context context, String address) {
        if (address == null || address.isEmpty()) return false;
        // Without the permission there is nothing to look up.
        if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // Uri.encode escapes characters such as '#' and '/' that would otherwise break the path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(address));
        try {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{
                    ContactsContract.PhoneLookup._ID}, null, null, null)) {
                // Any matching row means a contact; a failed query counts as none.
                return cursor != null && cursor.moveToFirst();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /** Returns the contact name for the number, or the number itself when there is none. */
    @NonNull
    public static String displayName(@NonNull Context context, String address) {
        // A missing address gives "?" and is never cached.
        if (address == null || address.isEmpty()) return "?";
        String cached = CACHE.get(address);
        if (cached != null) return cached;

        String name = null;
        // Without the permission the formatted number is cached, so a later grant only shows names
        // after clear().
        if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(address));
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{
                    ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } catch (Exception e) {
                // A failed lookup falls back to the formatted number.
            }
        }
        // The fallback is cached too, so a contact added later only appears after clear().
        if (name == null) name = formatNumber(address);
        CACHE.put(address, name);
        return name;
    }

    @NonNull
    private static String formatNumber(@NonNull String rawPhone) {
        String formatted = PhoneNumberUtils.formatNumber(
                rawPhone, Locale.getDefault().getCountry());
        // formatNumber gives null when it can't format the number for the country.
        return formatted != null ? formatted : rawPhone;
    }
}
