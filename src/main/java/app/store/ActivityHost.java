package app.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.delegate.DelegatingAdapter;
import app.delegate.TextDirectionHelper;
import app.features.MessageStore;
import app.game.BattleUtils;
import app.game.GameEvent;
import app.game.GameNode;
import app.game.GameType;

import java.security.SecureRandom;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

/**
 * The game store: one GameNode per conversation key and game kind, kept in the games table
 * (address, kind, state, updated_at) of the message database. Game lines seen in a chat are
 * applied here, and a sea battle gets its random fleet and key here before its first seal goes
 * out.
 */
public final class ActivityHost {

    /** The message store whose database holds the games table (a DelegatingAdapter of kind 28). */
    public final DelegatingAdapter store;
    /** Draws the sea battle fleets and keys; StateOperator(0) reads it too. */
    public final Object random;
    /** Held while one game is read and then changed, so nothing else changes it in between. */
    private final Object lock = new Object();

    public ActivityHost(DelegatingAdapter store, SecureRandom random) {
        this.store = store;
        this.random = random;
    }

    private MessageStore messages() {
        return (MessageStore) store.delegate;
    }

    private SQLiteDatabase database() {
        return messages().helper.getWritableDatabase();
    }

    /** The stored game of this kind for the key, or null; a blob that does not read is no game. */
    public GameNode findGame(GameType type, String key) {
        byte[] bytes = null;
        synchronized (messages()) {
            try (Cursor cursor = database().query("games", new String[]{"state"}, "address = ? AND kind = ?",
                    new String[]{key, String.valueOf(type.code)}, null, null, null)) {
                if (cursor.moveToFirst()) bytes = cursor.getBlob(0);
            }
        }
        if (bytes == null) return null;
        try {
            GameNode game = GameNode.deserialize(bytes);
            return game.kind == type ? game : null;
        } catch (Exception unreadable) {
            return null;
        }
    }

    public GameNode load(GameType type, String key) {
        return findGame(type, key);
    }

    private void put(String key, GameNode game) {
        ContentValues values = new ContentValues();
        values.put("address", key);
        values.put("kind", game.kind.code);
        values.put("state", game.serialize());
        values.put("updated_at", System.currentTimeMillis());
        synchronized (messages()) {
            database().insertWithOnConflict("games", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Changes the stored game with the operator and saves it. Returns false when there is no game
     * or the operator returns the same object.
     */
    @SuppressWarnings("unchecked")
    public boolean save(String key, GameType type, UnaryOperator operator) {
        synchronized (lock) {
            GameNode was = findGame(type, key);
            if (was == null) return false;
            GameNode now = (GameNode) operator.apply(was);
            if (now == null || now == was) return false;
            put(key, now);
            return true;
        }
    }

    public boolean update(String key, GameType type, UnaryOperator operator) {
        return save(key, type, operator);
    }

    /**
     * A game line was seen in the chat. incoming tells whether the other side wrote it; with games
     * turned off (enabled false) only an invitation from the other side is taken in. reply settles
     * which of two crossing invitations stands. Returns whether a changed game was saved.
     */
    public boolean applyText(String key, String text, boolean incoming, boolean enabled, BooleanSupplier reply) {
        GameEvent event = GameEvent.parse(text);
        if (event == null) return false;
        if (!enabled && (!incoming || event.kind != 1)) return false;
        synchronized (lock) {
            GameNode was = findGame(event.game, key);
            TextDirectionHelper step = GameNode.applyMove(was, event, text, !incoming, reply.getAsBoolean());
            GameNode now = withFleetIfNeeded((GameNode) step.heuristic);
            if (now == null || now == was) return false;
            put(key, now);
            return true;
        }
    }

    /**
     * The line that accepts the game of this kind: "yes, let's play", with the seal over a fresh
     * fleet for sea battle. The acceptance is applied to the stored game as this side's own line.
     */
    public String encode(GameType type, String key) {
        synchronized (lock) {
            GameNode was = findGame(type, key);
            GameNode game = withFleetIfNeeded(was);
            String text = GameEvent.acceptText(type);
            if (game != null && type == GameType.SEA_BATTLE && game.decodeKey() != null)
                text = GameEvent.acceptTextWithSeal(type, BattleUtils.fleetToken(game.decodeKey(), game.getOutputBytes()));
            if (game != null) {
                GameNode accepted = (GameNode) GameNode.applyMove(game, GameEvent.parse(text), text, true, false).heuristic;
                if (accepted != null) game = accepted;
                if (game != was) put(key, game);
            }
            return text;
        }
    }

    /**
     * A sea battle that has no fleet yet, has not sent its seal and is not over gets a random
     * fleet and a 16-byte key; any other game comes back as it is.
     */
    private GameNode withFleetIfNeeded(GameNode game) {
        if (game == null || game.kind != GameType.SEA_BATTLE || game.decodeKey() != null
                || game.locked != null || game.status == 6)
            return game;
        SecureRandom rng = (SecureRandom) random;
        byte[] key = new byte[16];
        rng.nextBytes(key);
        return game.withAnswer(BattleUtils.randomFleet(rng), key);
    }
}
