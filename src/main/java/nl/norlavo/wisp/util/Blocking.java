package nl.norlavo.wisp.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.BlockedNumberContract;
import android.telecom.TelecomManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashSet;
import java.util.Set;

import nl.norlavo.wisp.secure.PhoneNumbers;
import nl.norlavo.wisp.sms.SmsRole;

/**
 * The system's blocklist, touched only by the default SMS app.
 */
public final class Blocking {

    private static final String TAG = "Blocking";

    private Blocking() {}

    /**
     * Whether blocking works at all: we must be the default SMS app and the current user must be
     * allowed to block numbers.
     */
    public static boolean available(@NonNull Context context) {
        try {
            // Any exception from either check counts as not available.
            return SmsRole.isDefault(context) && BlockedNumberContract.canCurrentUserBlockNumbers(context);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks both the raw number and its normalised form.
     */
    public static boolean isBlocked(@NonNull Context context, @NonNull String address) {
        // When blocking isn't available, nothing counts as blocked.
        if (!available(context)) return false;
        try {
            // A match in either form is enough; a failing check ends the loop and reports not
            // blocked.
            for (String form : forms(context, address)) {
                if (BlockedNumberContract.isBlocked(context, form)) return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "Couldn't check the blocked numbers", e);
        }
        return false;
    }

    /**
     * Adds the address to the system blocklist.
     *
     * <p>Stored in its normalised form when that is an international number starting with
     * {@code +}, otherwise as given.
     */
    public static boolean block(@NonNull Context context, @NonNull String address) {
        if (!available(context)) return false;
        try {
            // Already blocked in some form: nothing is inserted, so repeated calls add no
            // duplicates.
            if (isBlocked(context, address)) return true;
            String normalized = PhoneNumbers.normalize(context, address);
            // Only a normalised form starting with '+' replaces the number as typed.
            String original = normalized.startsWith("+") ? normalized : address;
            ContentValues values = new ContentValues();
            values.put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, original);
            context.getContentResolver().insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, values);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Couldn't block", e);
            return false;
        }
    }

    /** Removes the address from the system blocklist, in every form it may be stored in. */
    public static void unblock(@NonNull Context context, @NonNull String address) {
        if (!available(context)) return;
        try {
            // Every form is unblocked, since the number may have been stored raw or normalised.
            for (String form : forms(context, address)) {
                BlockedNumberContract.unblock(context, form);
            }
        } catch (Exception e) {
            Log.w(TAG, "Couldn't unblock", e);
        }
    }

    /** The settings screen the system keeps for its own blocked numbers. */
    @Nullable
    public static Intent manageIntent(@NonNull Context context) {
        TelecomManager telecom = context.getSystemService(TelecomManager.class);
        // Null when there is no telecom service to ask.
        return telecom == null ? null : telecom.createManageBlockedNumbersIntent();
    }

    /** As given, and as normalised. */
    @NonNull
    private static Set<String> forms(@NonNull Context context, @NonNull String address) {
        // Keeps the raw form first; a normalised form equal to it is kept once, and an empty one
        // is dropped.
        LinkedHashSet<String> forms = new LinkedHashSet<>();
        forms.add(address);
        String normalized = PhoneNumbers.normalize(context, address);
        if (!normalized.isEmpty()) forms.add(normalized);
        return forms;
    }
}
