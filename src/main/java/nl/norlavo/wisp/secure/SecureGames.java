package nl.norlavo.wisp.secure;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.norlavo.wisp.crypto.IdentityStore;
import nl.norlavo.wisp.engine.ContactStatus;
import nl.norlavo.wisp.engine.LocalTransport;
import nl.norlavo.wisp.engine.StoredContact;
import nl.norlavo.wisp.game.Game;
import nl.norlavo.wisp.game.GameKeeper;
import nl.norlavo.wisp.game.GameKind;
import nl.norlavo.wisp.game.GameText;

/**
 * The games of one conversation, kept in the secure store and played over encrypted
 * messages.
 */
public final class SecureGames {

    private static final String TAG = "WispGames";
    private static final String SETTINGS = "wisp_settings";

    private static volatile GameKeeper keeper;

    private SecureGames() {}

    /**
     * Built lazily once. Every later call reuses the store taken from the first context.
     */
    private static GameKeeper keeper(Context base) {
        if (keeper == null) {
            synchronized (SecureGames.class) {
                if (keeper == null) {
                    SecureStore store = SecureStore.get(base);
                    keeper = new GameKeeper(
                            new GameKeeper.Store() {
                                @Override public byte[] game(String k, int code) {
                                    return store.game(k, code);
                                }
                                @Override public void putGame(String k, int code, byte[] body)
                                        throws Exception {
                                    store.putGame(k, code, body);
                                }
                                @Override public void deleteGame(String k, int code) {
                                    store.deleteGame(k, code);
                                }
                            }, new SecureRandom());
                }
            }
        }
        return keeper;
    }

    // The switch, and what the chip depends on.

    /** Whether games are switched on in this app. Off until the user turns it on. */
    public static boolean enabled(Context base) {
        // Off by default.
        return base.getApplicationContext().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .getBoolean("games", false);
    }

    /** Turns games on or off, and tells the open screens so they follow at once. */
    public static void setEnabled(Context base, boolean on) {
        // apply() updates the in-memory preferences at once, so enabled() already sees the new
        // value when screens are told.
        base.getApplicationContext().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .edit().putBoolean("games", on).apply();
        SecureMessaging.fireChanged();
    }

    /**
     * Whether games can be offered: the switch is on, and the thread is encrypted.
     */
    public static boolean available(Context base, String numbers) {
        return enabled(base) && SecureMessaging.status(base, numbers).isEncrypted();
    }

    /**
     * A game-protocol text arrived or left: hands it to the keeper if the thread is
     * encrypted.
     */
    static void onText(Context base, String numbers, String body, boolean outgoing) {
        try {
            // Parsing comes first, so ordinary texts never trigger a status lookup.
            if (GameText.parse(body) != null
                    && SecureMessaging.status(base, numbers).isEncrypted()) {
                keeper(base).onText(key(base, numbers), body, outgoing,
                        enabled(base), () -> winsTies(base, numbers));
                SecureMessaging.fireChanged();
            }
        } catch (Exception e) {
            // Failures are only logged, never thrown into the message path.
            Log.w(TAG, "a game text couldn't be applied: " + e.getClass().getSimpleName());
        }
    }

    /** The state of one game in a thread, or null. */
    public static Game game(Context base, String numbers, GameKind kind) {
        try {
            return keeper(base).game(key(base, numbers), kind);
        } catch (Exception e) {
            Log.w(TAG, "unreadable game: " + e.getClass().getSimpleName());
            return null;
        }
    }

    /** Every game state in a thread. */
    public static List<Game> games(Context base, String numbers) {
        try {
            return keeper(base).games(key(base, numbers));
        } catch (Exception e) {
            Log.w(TAG, "unreadable games: " + e.getClass().getSimpleName());
            return new ArrayList<>();
        }
    }

    // Moves travel as encrypted messages.

    public static boolean send(Context base, String numbers, String payload) {
        return send(base, numbers, payload, null);
    }

    public static boolean send(Context base, String numbers, String payload,
                               LocalTransport encrypter) {
        return SecureMessaging.send(base, numbers, payload, encrypter);
    }

    /** Proposes a game. */
    public static boolean invite(Context base, String numbers,
                                 GameKind kind, String setup, boolean random) {
        return send(base, numbers, GameText.invite(kind, setup, random));
    }

    /** Proposes a race; the invitation carries a random seed. */
    public static boolean inviteRace(Context base, String numbers,
                                     GameKind kind, String setup) {
        return send(base, numbers,
                GameText.race(kind, setup,
                        String.format(Locale.ROOT, "%016x", new SecureRandom().nextLong())));
    }

    /** Records when the player opened the game. */
    public static void opened(Context base, String numbers, GameKind kind) {
        change(base, () -> keeper(base).change(key(base, numbers), kind,
                g -> g.opened(System.currentTimeMillis())));
    }

    /** Stores the player's progress in a game. */
    public static void saveProgress(Context base, String numbers,
                                    GameKind kind, String data) {
        change(base, () -> keeper(base).change(key(base, numbers), kind,
                g -> g.withProgress(data)));
    }

    /** Invitations waiting in an encrypted thread while games are off. */
    public static List<Game> invitationsWhileOff(Context base, String numbers) {
        // Empty whenever games are on or the thread is not encrypted.
        if (enabled(base) || !SecureMessaging.status(base, numbers).isEncrypted()) {
            return new ArrayList<>();
        }
        try {
            return keeper(base).invitations(key(base, numbers));
        } catch (Exception e) {
            Log.w(TAG, "unreadable games: " + e.getClass().getSimpleName());
            return new ArrayList<>();
        }
    }

    /** Declines an invitation; with games off, the game is forgotten once that is sent. */
    public static boolean decline(Context base, String numbers, GameKind kind) {
        boolean sent = send(base, numbers, GameText.decline(kind));
        // The game is only forgotten after the decline was sent. With games on, its state is kept.
        if (sent && !enabled(base)) forget(base, numbers, kind);
        return sent;
    }

    /** Accepts an invitation, turning games on first if they are off. */
    public static boolean accept(Context base, String numbers, GameKind kind) {
        // Games stay switched on even if the accept below fails.
        if (!enabled(base)) setEnabled(base, true);
        String answer;
        try {
            answer = keeper(base).accept(key(base, numbers), kind);
        } catch (Exception e) {
            Log.w(TAG, "saving a game failed: " + e.getClass().getSimpleName());
            return false;
        }
        // A false return can come from storing the answer or from sending it.
        return send(base, numbers, answer);
    }

    public static void shuffleFleet(Context base, String numbers) {
        change(base, () -> keeper(base).shuffleFleet(key(base, numbers)));
    }

    public static void withdraw(Context base, String numbers, GameKind kind) {
        change(base, () -> keeper(base).withdraw(key(base, numbers), kind));
    }

    public static void playAfterAll(Context base, String numbers, GameKind kind) {
        change(base, () -> keeper(base).playAfterAll(key(base, numbers), kind));
    }

    /** Deletes one game's state in a thread. */
    public static void forget(Context base, String numbers, GameKind kind) {
        // Deletes straight from the store, by the kind's code.
        SecureStore.get(base).deleteGame(key(base, numbers), kind.code);
        SecureMessaging.fireChanged();
    }

    /** Deletes a thread's games outright. */
    public static void deleteAll(Context base, String numbers) {
        // Unlike forget(), this does not tell the open screens.
        SecureStore.get(base).deleteGames(key(base, numbers));
    }

    /** Whether this side moves first if the game is accepted, ties going by identity key. */
    public static boolean meFirstIfAccepted(Context base, String numbers, Game game) {
        return game.meFirstIfAccepted(winsTies(base, numbers));
    }

    private interface Change { void apply() throws Exception; }

    /** Applies a change, logging a failure, and tells the open screens. */
    private static void change(Context base, Change change) {
        try {
            change.apply();
        } catch (Exception e) {
            Log.w(TAG, "saving a game failed: " + e.getClass().getSimpleName());
        }
        // Screens are told even when the change failed.
        SecureMessaging.fireChanged();
    }

    private static String key(Context base, String numbers) {
        // Games are keyed by the same normalized number as drafts.
        return PhoneNumbers.normalize(base, numbers);
    }

    /**
     * Breaks ties in favour of the lower identity key; false when the contact is unknown
     * or anything fails.
     */
    private static boolean winsTies(Context base, String numbers) {
        try {
            ContactStatus status = SecureMessaging.status(base, numbers);
            // Uses the contact from the status when it has one, otherwise the engine's key for
            // these numbers.
            String line = status.otherNumber != null
                    ? status.otherNumber.contact
                    : SecureMessaging.engine(base).keyFor(numbers);
            StoredContact contact = SecureStore.get(base).contact(line);
            byte[] ours = IdentityStore.get(base).publicKey();
            // An unknown contact never wins ties.
            return contact != null
                    && GameKeeper.lowerKey(ours, contact.identityKey);
        } catch (Exception e) {
            return false;
        }
    }
}
