/*
 * Keeps one match against the phone in a static field, read lazily from private preferences as
 * Base64 of the match's bytes and written back by keep. choose lists a carry-on entry, then the
 * kinds played against the phone, then the solo kinds. A pick goes to chooseLevel for race kinds
 * or to newGame otherwise, and both end in begin, which replaces the current match, saves it and
 * opens the board. The strength picked in newGame is remembered for the next dialog, and current
 * and read are only touched under the class lock.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.game.Game;
import nl.norlavo.wisp.game.GameKind;
import nl.norlavo.wisp.game.PhoneMatch;
import nl.norlavo.wisp.game.Strength;

/**
 * The games played against the phone, one at a time.
 *
 * <p>The current match is kept in the preferences, so it can be carried on even past a restart
 * of the app; starting a new game replaces it.</p>
 */
final class PhoneGames {

    private static final String PREFS = "wisp_phone_games";
    private static final String MATCH = "match";
    private static final String LEVEL = "level";

    /** The match in progress, once read from the preferences. */
    private static PhoneMatch current;
    /**
     * Once set, the preferences are not read again even if current stayed null, so an absent or
     * unreadable kept match costs one read only.
     */
    private static boolean read;

    private PhoneGames() {}

    /** The match now in progress, read from disk the first time asked. */
    static synchronized PhoneMatch current(Context context) {
        if (current == null && !read) {
            // Set before decoding so that a failed decode is not retried on the next call.
            read = true;
            String bytes = prefs(context).getString(MATCH, null);
            if (bytes != null) {
                try {
                    // NO_WRAP matches the encoding used in keep.
                    current = PhoneMatch.fromBytes(Base64.decode(bytes, Base64.NO_WRAP),
                            new SecureRandom());
                } catch (IOException | IllegalArgumentException e) {
                    // current stays null, so the match counts as absent; the stored string stays
                    // in the preferences until begin writes a new one.
                    Log.w("PhoneGames", "A kept game couldn't be read; it's gone");
                }
            }
        }
        return current;
    }

    /** Keeps the match for next time. */
    static void keep(Context context) {
        // The match is copied under the lock, and the encoding and writing happen outside it.
        PhoneMatch kept;
        synchronized (PhoneGames.class) {
            kept = current;
        }
        // With no match nothing is written, and any earlier stored string is left as it was.
        if (kept == null) {
            return;
        }
        // The present wall-clock time is handed to toBytes along with the match.
        String bytes = Base64.encodeToString(kept.toBytes(System.currentTimeMillis()),
                Base64.NO_WRAP);
        prefs(context).edit().putString(MATCH, bytes).apply();
    }

    /** Starts it, keeps it and opens the board. */
    private static void begin(Activity activity, PhoneMatch match) {
        synchronized (PhoneGames.class) {
            current = match;
            // Marking it read stops a later first call to current from loading an older kept match
            // over this one.
            read = true;
        }
        // Saved before the board opens, so a restart of the app right after still finds this
        // match.
        keep(activity);
        activity.startActivity(GameActivity.forPhone(activity));
    }

    private static SharedPreferences prefs(Context context) {
        // The application context is used so every caller gets the same preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Opens the games list: the match in progress if there is one, the kinds that can be met, and
     * the solitaires.
     */
    static void choose(Activity activity) {
        PhoneMatch game = current(activity);
        // Only a match still PLAYING is offered for carrying on; a finished one stays current but
        // is not listed.
        boolean inProgress = game != null && game.game().status == Game.Status.PLAYING;
        List<CharSequence> labels = new ArrayList<>();
        List<GameKind> kinds = new ArrayList<>();
        // The carry-on label takes index 0 in labels but has no entry in kinds, which is why the
        // pick is shifted at the lookup below.
        if (inProgress) {
            labels.add(activity.getString(R.string.phone_game_carry_on,
                    GameNames.title(activity, game.kind)));
        }
        for (GameKind kind : GameKind.values()) {
            if (PhoneMatch.plays(kind)) {
                kinds.add(kind);
                labels.add(activity.getString(R.string.phone_game_against,
                        GameNames.title(activity, kind)));
            }
        }
        for (GameKind kind : GameKind.values()) {
            if (PhoneMatch.solo(kind)) {
                kinds.add(kind);
                labels.add(activity.getString(R.string.phone_game_alone,
                        GameNames.title(activity, kind)));
            }
        }
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.phone_game_menu_title)
                .setItems(labels.toArray(new CharSequence[0]), (dialog, which) -> {
                    // Carrying on reopens the board on the kept match without touching it.
                    if (inProgress && which == 0) {
                        activity.startActivity(GameActivity.forPhone(activity));
                        return;
                    }
                    // Example: with a match in progress, picking item 3 gives kinds.get(2), the
                    // third kind listed.
                    GameKind kind = kinds.get(which - (inProgress ? 1 : 0));
                    // Race kinds ask for a speed, and the rest ask for strength and who starts.
                    if (kind.race()) {
                        chooseLevel(activity, kind);
                    } else {
                        newGame(activity, kind);
                    }
                })
                .show();
    }

    /** How fast to run a solitaire. */
    static void chooseLevel(Activity activity, final GameKind kind) {
        // The order matches the labels, so the picked index selects the level string handed to
        // PhoneMatch.alone.
        final String[] levels = {"easy", "normal", "hard"};
        CharSequence[] labels = {activity.getString(R.string.game_level_easy),
                activity.getString(R.string.game_level_normal),
                activity.getString(R.string.game_level_hard)};
        new MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.phone_game_alone, GameNames.title(activity, kind)))
                .setItems(labels, (dialog, which) ->
                        begin(activity, PhoneMatch.alone(kind, levels[which], new SecureRandom())))
                .show();
    }

    /** Asks for the strength and who starts, then starts. */
    static void newGame(Activity activity, final GameKind kind) {
        // Same file name as prefs(), but opened through the activity itself.
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A one-element array so the dialog's lambdas can change it; the stored index both checks
        // a radio item and later picks the Strength constant.
        final int[] level = {prefs.getInt(LEVEL, Strength.NORMAL.ordinal())};
        CharSequence[] levels = {activity.getString(R.string.phone_game_easy),
                activity.getString(R.string.phone_game_normal)};
        // Kinds without colours get plain "you start" wording; otherwise the label names your
        // colour, which is white when you start and white moves first.
        int youStart = !kind.colours ? R.string.phone_game_you_start
                : kind.firstIsWhite ? R.string.game_new_white : R.string.game_new_black;
        // Mirrors youStart: when the phone starts, you get the colour that moves second.
        int phoneStarts = !kind.colours ? R.string.phone_game_phone_starts
                : kind.firstIsWhite ? R.string.game_new_black : R.string.game_new_white;
        new MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.phone_game_new, GameNames.title(activity, kind)))
                .setSingleChoiceItems(levels, level[0], (dialog, which) -> level[0] = which)
                .setPositiveButton(youStart, (dialog, which) -> start(activity, kind, true, level[0]))
                .setNegativeButton(phoneStarts, (dialog, which) -> start(activity, kind, false, level[0]))
                .show();
    }

    private static void start(Activity activity, GameKind kind, boolean youStart, int level) {
        // The chosen strength is saved so the next newGame dialog starts with it checked.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(LEVEL, level).apply();
        begin(activity, new PhoneMatch(kind, youStart, Strength.values()[level], new SecureRandom()));
    }
}
