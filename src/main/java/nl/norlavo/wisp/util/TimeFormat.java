package nl.norlavo.wisp.util;

import android.content.Context;
import android.text.format.DateFormat;

import android.icu.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import nl.norlavo.wisp.R;

/** Timestamps for the conversation list and day headers. */
public final class TimeFormat {

    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    private TimeFormat() {}

    public static boolean sameDay(long a, long b) {
        // Both moments are read in the default time zone; the same day means the same year and day
        // of year.
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(a);
        Calendar cb = Calendar.getInstance();
        cb.setTimeInMillis(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /** Local midnight at the start of that timestamp's day. */
    public static long startOfDay(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Clock time only, following the system 12/24-hour setting. */
    public static String clock(Context context, long t) {
        return DateFormat.getTimeFormat(context).format(new Date(t));
    }

    /** The time shown on a row of the conversation list. */
    public static String listTime(Context context, long timestamp) {
        long now = System.currentTimeMillis();
        if (sameDay(timestamp, now)) {
            return clock(context, timestamp);
        }
        // Counted in whole calendar days.
        if (daysAgo(timestamp, now) < 7) {
            // One to six days back shows the weekday. A timestamp later than now counts as
            // negative days and lands here too.
            return pattern("EEE", timestamp);
        }
        if (sameYear(timestamp, now)) {
            return pattern("dMMM", timestamp);
        }
        return pattern("dMMMyyyy", timestamp);
    }

    /** The label dividing two days' worth of a thread. */
    public static String dayHeader(Context context, long timestamp) {
        long now = System.currentTimeMillis();
        long daysAgo = daysAgo(timestamp, now);
        // Zero means the same local day; a future timestamp gives a negative count and falls to
        // the weekday below.
        if (daysAgo == 0) {
            return context.getString(R.string.today);
        }
        if (daysAgo == 1) {
            return context.getString(R.string.yesterday);
        }
        if (daysAgo < 7) {
            return pattern("EEEE", timestamp);
        }
        // The year only for dates in an earlier year.
        if (sameYear(timestamp, now)) {
            return pattern("EEEdMMM", timestamp);
        }
        return pattern("dMMMyyyy", timestamp);
    }

    /**
     * Whole calendar days between two moments, by their local midnights so a daylight-saving shift
     * lands on the day it belongs to.
     *
     * <p>Rounded, because a day around a daylight-saving change is 23 or 25 hours long.
     */
    private static long daysAgo(long timestamp, long now) {
        // For example, midnights 47 hours apart across a spring-forward give 47 / 24 ≈ 1.96, which
        // rounds to 2.
        return Math.round((startOfDay(now) - startOfDay(timestamp)) / (double) DAY_MS);
    }

    private static boolean sameYear(long a, long b) {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(a);
        Calendar cb = Calendar.getInstance();
        cb.setTimeInMillis(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR);
    }

    /** A date formatted with this locale's best pattern for the given skeleton. */
    private static String pattern(String skeleton, long t) {
        Locale locale = Locale.getDefault();
        String bestPattern = DateFormat.getBestDateTimePattern(locale, skeleton);
        // The skeleton only lists fields; the locale decides order and separators, so "dMMM"
        // becomes "MMM d" in US English.
        return new SimpleDateFormat(bestPattern, locale).format(new Date(t));
    }
}
