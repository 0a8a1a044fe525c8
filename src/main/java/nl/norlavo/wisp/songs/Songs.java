package nl.norlavo.wisp.songs;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import nl.norlavo.wisp.music.Song;
import nl.norlavo.wisp.music.Style;
import app.features.SmsFacade;

/**
 * The app's music settings: background music and sing along, both off until switched on, and the
 * styles the music is taken from.
 */
public final class Songs {
    private static final String PREFS = "wisp_music";

    private Songs() {
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Background music on - off by default. */
    public static boolean enabled(Context c) {
        // The same key is written by setEnabled(); off when never set.
        return prefs(c).getBoolean("enabled", false);
    }

    public static void setEnabled(Context c, boolean on) {
        prefs(c).edit().putBoolean("enabled", on).apply();
        // Switching off also stops the song now playing; switching on starts nothing.
        if (!on) {
            SongPlayer.get().stop();
        }
        SmsFacade.notifyListeners();
    }

    /** Sing along on - off by default. */
    public static boolean sing(Context c) {
        return prefs(c).getBoolean("sing", false);
    }

    /** Switches the singing on the song that might be playing right now, too. */
    public static void setSing(Context c, boolean on) {
        prefs(c).edit().putBoolean("sing", on).apply();
        SongPlayer.get().setSinging(on);
    }

    /** The styles the music is taken from - one or several to mix. */
    public static EnumSet<Style> styles(Context c) {
        var p = prefs(c);
        var selected = EnumSet.noneOf(Style.class);
        // Style codes are stored as decimal strings in a set; null means the set was never
        // written.
        var stored = p.getStringSet("styles", null);
        if (stored == null) {
            // No style set stored: a single stored style, or the default.
            var one = Style.of(p.getInt("style", Style.LOUNGE.code));
            if (one != null) {
                selected.add(one);
            }
        } else {
            for (var code : stored) {
                try {
                    var style = Style.of(Integer.parseInt(code));
                    if (style != null) { // unknown codes are skipped
                        selected.add(style);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return selected;
    }

    public static void setStyles(Context c, Set<Style> chosen) {
        var codes = new HashSet<String>();
        for (var style : chosen) {
            codes.add(String.valueOf(style.code));
        }
        // An empty set is stored as is; pick() then treats it as all styles.
        prefs(c).edit().putStringSet("styles", codes).apply();
    }

    /**
     * A song in one of the selected styles, picked at random each time it is asked for. An empty
     * selection means everything; several means whichever of them comes up.
     */
    public static Song next(Context c, SecureRandom random) {
        return Song.random(pick(styles(c), random), random);
    }

    /** One of the selected styles, chosen at random; an empty selection means all of them. */
    public static Style pick(Set<Style> styles, SecureRandom random) {
        // EnumSet.copyOf() throws on an empty plain collection, hence the empty check. The list
        // allows picking by index.
        var pool = new ArrayList<>(styles.isEmpty() ? EnumSet.allOf(Style.class) : EnumSet.copyOf(styles));
        return pool.get(random.nextInt(pool.size()));
    }
}
