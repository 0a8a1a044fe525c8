package nl.norlavo.wisp.sms;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The rule for counting messages per month and warning over a limit, kept free of Android so it
 * can be tested without a device.
 *
 * The counter rolls over by comparing the month it was last written in with the month it is now
 * in, rather than by being wiped at the turn of the month.
 */
final class MonthlyLimit {

    static final int DEFAULT_LIMIT = 500;

    private MonthlyLimit() {}

    /** A month as counted: "YYYY-MM", zero-padded so it sorts chronologically. */
    static String monthKey(long now, TimeZone zone) {
        Calendar cal = Calendar.getInstance(zone);
        cal.setTimeInMillis(now);
        // Locale.ROOT keeps ASCII digits on every device locale. MONTH is zero-based, so January
        // becomes "-01".
        return String.format(Locale.ROOT, "%04d-%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
    }

    /** After one more send, given what was stored and the month now. */
    static int afterSend(String storedMonth, int storedCount, String currentMonth) {
        // A null stored month, before the first send, never equals the current key, so the count
        // restarts at 1.
        return currentMonth.equals(storedMonth) ? storedCount + 1 : 1;
    }

    /** What the count reads as now: zero once the month it was kept in is over. */
    static int now(String storedMonth, int storedCount, String currentMonth) {
        return currentMonth.equals(storedMonth) ? storedCount : 0;
    }

    /** Whether to warn: over the limit, configured at all, and not dismissed for this month. */
    static boolean warn(int count, int limit, String hiddenMonth, String currentMonth) {
        // A limit of 0 switches the warning off. A dismissal only matches the month it was made
        // in.
        return limit > 0 && count > limit && !currentMonth.equals(hiddenMonth);
    }
}
