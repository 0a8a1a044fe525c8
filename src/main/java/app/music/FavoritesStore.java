package app.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import app.features.MessageStore;
import app.synth.Song2;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The liked songs, kept sealed in the liked_songs table of the message store, newest first. A
 * row that cannot be opened or read as a song is left out of the list and left in the table.
 */
public final class FavoritesStore {
    public static final String LABEL = "liked-song";

    private FavoritesStore() {
    }

    /** The liked songs, most recently liked first. */
    public static ArrayList<Song2> load(Context context) {
        MessageStore store = MessageStore.getInstance(context);
        ArrayList<Song2> songs = new ArrayList<>();
        synchronized (store) {
            try (Cursor c = store.db().query("liked_songs", new String[] {"song"}, null, null, null, null, "liked_at DESC, id DESC")) {
                while (c.moveToNext()) {
                    try {
                        songs.add(Song2.fromBytes(store.open(LABEL, c.getBlob(0))));
                    } catch (RuntimeException skipped) {
                        // a row that cannot be opened or parsed is not listed
                    }
                }
            }
        }
        return songs;
    }

    /** Adds the song unless it is liked already. */
    public static void add(Context context, Song2 song) {
        MessageStore store = MessageStore.getInstance(context);
        synchronized (store) {
            if (load(context).contains(song)) return;
            ContentValues values = new ContentValues();
            values.put("song", store.seal(LABEL, song.toBytes()));
            values.put("liked_at", System.currentTimeMillis());
            store.db().insert("liked_songs", null, values);
        }
    }

    /** Removes every row that holds the song. */
    public static void remove(Context context, Song2 song) {
        MessageStore store = MessageStore.getInstance(context);
        byte[] bytes = song.toBytes();
        synchronized (store) {
            try (Cursor c = store.db().query("liked_songs", new String[] {"id", "song"}, null, null, null, null, null)) {
                while (c.moveToNext()) {
                    try {
                        if (Arrays.equals(store.open(LABEL, c.getBlob(1)), bytes)) {
                            store.db().delete("liked_songs", "id = ?", new String[] {String.valueOf(c.getLong(0))});
                        }
                    } catch (RuntimeException ignored) {
                        // rows that cannot be opened stay
                    }
                }
            }
        }
    }

    /** Likes the song, or unlikes it when it is liked already. */
    public static void toggle(Context context, Song2 song) {
        if (load(context).contains(song)) {
            remove(context, song);
        } else {
            add(context, song);
        }
    }
}
