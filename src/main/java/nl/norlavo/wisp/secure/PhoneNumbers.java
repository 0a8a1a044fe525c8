package nl.norlavo.wisp.secure;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import java.util.Locale;

import nl.norlavo.wisp.engine.NumberMatch;

/**
 * One canonical form for a phone number, used to key stores.
 *
 * <p>State that survives a message arriving or changing box must not depend on how a
 * number happened to be typed.
 */
public final class PhoneNumbers {
    private PhoneNumbers() {}

    public static String normalize(Context context, String number) {
        // Every null number maps to the same empty key.
        if (number == null) {
            return "";
        }
        // E.164 against the device's country; otherwise the number with separators stripped.
        String e164 = PhoneNumberUtils.formatNumberToE164(number, country(context));
        if (e164 != null) {
            return e164;
        }
        // Strips whitespace, parentheses, hyphens and dots but keeps "+". For example, "(06)
        // 12-34.56" becomes "0612345 6" without the space, that is "06123456".
        return number.replaceAll("[\\s()\\-.]", "");
    }

    /** Whether two numbers refer to the same line. */
    public static boolean same(Context context, String a, String b) {
        return NumberMatch.same(a, b);
    }

    private static String country(Context context) {
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        String iso = tm != null ? tm.getSimCountryIso() : null;
        if (iso == null || iso.isEmpty()) {
            iso = tm != null ? tm.getNetworkCountryIso() : null;
        }
        // TelephonyManager reports lower-case codes, which are upper-cased for the formatter. The
        // result is empty when neither the SIM nor the network gives a code.
        return iso == null ? "" : iso.toUpperCase(Locale.ROOT);
    }
}
