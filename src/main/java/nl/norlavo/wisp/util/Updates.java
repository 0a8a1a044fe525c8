package nl.norlavo.wisp.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Remembers the newest major version known to be available. */
public final class Updates {

    /** The project's website. */
    public static final String WEBSITE = "https://wisp.example/";

    private static final String PREFS = "wisp_updates";
    private static final String NEWEST = "newest_major";

    private Updates() {}

    /**
     * Records the major version a published entry claims, and says whether that is news.
     *
     * <p>Synchronised so two callers cannot both report the same version as newer.
     */
    public static synchronized boolean noteNewer(Context context, int major) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // With nothing stored the threshold is 1, so 2 is news the first time and 1 never is.
        if (major <= Math.max(1, preferences.getInt(NEWEST, 0))) {
            return false;
        }
        // apply() updates the in-memory value at once, so the next call under this lock already
        // sees it.
        preferences.edit().putInt(NEWEST, major).apply();
        return true;
    }

    /** The newest recorded major version above 1, or 0. */
    public static int newerAvailable(Context context) {
        int version = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(NEWEST, 0);
        return version > 1 ? version : 0;
    }
}
