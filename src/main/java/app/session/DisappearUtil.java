package app.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public abstract class DisappearUtil {

    /**
     * Preset durations in seconds: 15 minutes, 1 hour, 6 hours, 12 hours, 1 day, 1 week and 4
     * weeks.
     */
    public static final List durations;

    static {
        Long[] lArr = {900L, 3600L, 21600L, 43200L, 86400L, 604800L, 2419200L};
        ArrayList arrayList = new ArrayList(7);
        for (int i10 = 0; i10 < 7; i10++) {
            Long l10 = lArr[i10];
            arrayList.add(Objects.requireNonNull(l10));
        }
        durations = Collections.unmodifiableList(arrayList);
    }

    /**
     * Returns an expiry in milliseconds, or -1 for none. A zero duration or l10 == -1 means none.
     * When z10 is false, the base time comes from l10, and a null l10 means none. Example: 3600 s
     * on a base of 1000 gives 3601000.
     */
    public static long resolveExpiry(ArrayList arrayList, long j10, boolean z10, Long l10) {
        long duration = lookupDuration(arrayList, j10);
        if (duration == 0 || (l10 != null && l10.longValue() == -1)) {
            return -1L;
        }
        if (!z10) {
            if (l10 == null) {
                return -1L;
            }
            j10 = l10.longValue();
        }
        return (duration * 1000) + j10;
    }

    public static String describePeerSetting(long j10) {
        if (j10 == 0) {
            return "⏱ They asked to stop disappearing messages.";
        }
        return "⏱ They asked to make messages disappear after " + formatDuration(j10) + ".";
    }

    public static String describeSetting(long j10) {
        if (j10 == 0) {
            return "⏱ Messages no longer disappear.";
        }
        return "⏱ Messages now disappear after " + formatDuration(j10) + ".";
    }

    /**
     * Uses the largest unit that divides the value exactly: 7200 gives "2 hours" and 90 gives "90
     * seconds". 0 matches no unit and gives "0 seconds".
     */
    public static String formatDuration(long j10) {
        long[] jArr = {604800, 86400, 3600, 60, 1};
        String[] strArr = {"week", "day", "hour", "minute", "second"};
        for (int i10 = 0; i10 < 5; i10++) {
            long j11 = jArr[i10];
            if (j10 >= j11 && j10 % j11 == 0) {
                long j12 = j10 / j11;
                StringBuilder sb2 = new StringBuilder();
                sb2.append(j12);
                sb2.append(" ");
                sb2.append(strArr[i10]);
                sb2.append(j12 == 1 ? "" : "s");
                return sb2.toString();
            }
        }
        return j10 + " seconds";
    }

    /**
     * Entries are {threshold, duration} pairs and must be sorted by threshold in ascending order,
     * because the scan stops at the first greater threshold. Returns the duration of the last
     * threshold <= j10, or 0 when there is none.
     */
    public static long lookupDuration(ArrayList arrayList, long j10) {
        Iterator it = arrayList.iterator();
        long j11 = 0;
        while (it.hasNext()) {
            long[] jArr = (long[]) it.next();
            if (jArr[0] > j10) {
                break;
            }
            j11 = jArr[1];
        }
        return j11;
    }
}
