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
        Long[] presets = {900L, 3600L, 21600L, 43200L, 86400L, 604800L, 2419200L};
        ArrayList arrayList = new ArrayList(7);
        for (int i = 0; i < 7; i++) {
            Long seconds = presets[i];
            arrayList.add(Objects.requireNonNull(seconds));
        }
        durations = Collections.unmodifiableList(arrayList);
    }

    /**
     * Returns an expiry in milliseconds, or -1 for none. A zero duration or mark == -1 means none.
     * When fromTime is false, the base time comes from mark, and a null mark means none. Example: 3600 s
     * on a base of 1000 gives 3601000.
     */
    public static long resolveExpiry(ArrayList changes, long time, boolean fromTime, Long mark) {
        long duration = lookupDuration(changes, time);
        if (duration == 0 || (mark != null && mark.longValue() == -1)) {
            return -1L;
        }
        if (!fromTime) {
            if (mark == null) {
                return -1L;
            }
            time = mark.longValue();
        }
        return (duration * 1000) + time;
    }

    public static String describePeerSetting(long seconds) {
        if (seconds == 0) {
            return "⏱ They asked to stop disappearing messages.";
        }
        return "⏱ They asked to make messages disappear after " + formatDuration(seconds) + ".";
    }

    public static String describeSetting(long seconds) {
        if (seconds == 0) {
            return "⏱ Messages no longer disappear.";
        }
        return "⏱ Messages now disappear after " + formatDuration(seconds) + ".";
    }

    /**
     * Uses the largest unit that divides the value exactly: 7200 gives "2 hours" and 90 gives "90
     * seconds". 0 matches no unit and gives "0 seconds".
     */
    public static String formatDuration(long seconds) {
        long[] jArr = {604800, 86400, 3600, 60, 1};
        String[] strArr = {"week", "day", "hour", "minute", "second"};
        for (int i10 = 0; i10 < 5; i10++) {
            long j11 = jArr[i10];
            if (seconds >= j11 && seconds % j11 == 0) {
                long j12 = seconds / j11;
                StringBuilder sb2 = new StringBuilder();
                sb2.append(j12);
                sb2.append(" ");
                sb2.append(strArr[i10]);
                sb2.append(j12 == 1 ? "" : "s");
                return sb2.toString();
            }
        }
        return seconds + " seconds";
    }

    /**
     * Entries are {threshold, duration} pairs and must be sorted by threshold in ascending order,
     * because the scan stops at the first greater threshold. Returns the duration of the last
     * threshold <= time, or 0 when there is none.
     */
    public static long lookupDuration(ArrayList changes, long time) {
        Iterator it = changes.iterator();
        long j11 = 0;
        while (it.hasNext()) {
            long[] jArr = (long[]) it.next();
            if (jArr[0] > time) {
                break;
            }
            j11 = jArr[1];
        }
        return j11;
    }
}
