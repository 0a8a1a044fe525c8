package nl.norlavo.wisp.sms;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.TimeZone;

/**
 * Counts of messages Wisp has sent, in total, automatically and this month, kept locally along
 * with the user's monthly limit.
 */
public final class SmsStats {

    private static final String FILE = "wisp_stats";

    private SmsStats() {}

    /**
     * Counts one sent message. Rolls the per-month counter over if the month has turned since the
     * last send.
     */
    public static synchronized void sent(Context context, boolean automatic) {
        SharedPreferences prefs = prefs(context);
        String month = thisMonth();
        // The month and its count are written in one edit, so they always change together. For
        // example, a stored count of 40 from last month becomes 1.
        SharedPreferences.Editor edit = prefs.edit()
                .putLong("sent_total", prefs.getLong("sent_total", 0) + 1)
                .putString("month", month)
                .putInt("month_count", MonthlyLimit.afterSend(prefs.getString("month", null),
                        prefs.getInt("month_count", 0), month));
        if (automatic) {
            edit.putLong("sent_automatic", prefs.getLong("sent_automatic", 0) + 1);
        }
        edit.apply();
    }

    public static long total(Context context) {
        return prefs(context).getLong("sent_total", 0);
    }

    public static long automatic(Context context) {
        return prefs(context).getLong("sent_automatic", 0);
    }

    /** The current month key ("YYYY-MM") in the default time zone. */
    private static String thisMonth() {
        // The month turns at midnight in the device's current zone, so changing zones can shift
        // the rollover.
        return MonthlyLimit.monthKey(System.currentTimeMillis(), TimeZone.getDefault());
    }

    /**
     * This month's count so far. The count rolls over the first time it is read after the month
     * turns (via {@link MonthlyLimit#now}).
     */
    public static int thisMonthCount(Context context) {
        SharedPreferences prefs = prefs(context);
        // Reading does not write: the stored count stays until the next send replaces it.
        return MonthlyLimit.now(prefs.getString("month", null),
                prefs.getInt("month_count", 0), thisMonth());
    }

    /** The user's configured monthly limit; defaults to {@link MonthlyLimit#DEFAULT_LIMIT}. */
    public static int monthlyLimit(Context context) {
        return prefs(context).getInt("monthly_limit", MonthlyLimit.DEFAULT_LIMIT);
    }

    public static void setMonthlyLimit(Context context, int limit) {
        // A negative limit is stored as 0, which switches the warning off.
        prefs(context).edit().putInt("monthly_limit", Math.max(0, limit)).apply();
    }

    /** Whether to show the over-limit warning: over now, and not dismissed for this month. */
    public static boolean overMonthlyLimit(Context context) {
        return MonthlyLimit.warn(thisMonthCount(context), monthlyLimit(context),
                prefs(context).getString("limit_hidden", null), thisMonth());
    }

    /** Hides the over-limit warning for the rest of this month. */
    public static void hideLimitWarningThisMonth(Context context) {
        // The dismissal matches only this month's key, so the warning can show again once the
        // month turns.
        prefs(context).edit().putString("limit_hidden", thisMonth()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
}
