package nl.norlavo.wisp.songs;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import nl.norlavo.wisp.music.Song;
import nl.norlavo.wisp.secure.SecureStore;

/**
 * The user's liked songs. Songs are stored in the secure store in their
 * serialized form ({@link Song#serialize}) and parsed back on reading.
 */
public final class LikedSongs {

    private LikedSongs() {}

    /** The liked songs. */
    public static List<Song> all(Context context) {
        List<Song> songs = new ArrayList<>();
        // Entries that cannot be parsed are dropped from the result but stay in the store. Nothing
        // here can remove them, since unlike needs a Song.
        for (byte[] bytes : SecureStore.get(context).likedSongs()) {
            try {
                songs.add(Song.parse(bytes));
            } catch (IllegalArgumentException skipped) {
                // an entry that cannot be parsed: not listed
            }
        }
        return songs;
    }

    /** Whether {@code song} is liked. */
    public static boolean contains(Context context, Song song) {
        // Every call parses the whole list, and a match depends on Song equality.
        return all(context).contains(song);
    }

    /** Adds {@code song} to the liked songs. */
    public static void like(Context context, Song song) throws Exception {
        SecureStore.get(context).likeSong(song.serialize());
    }

    /** Removes {@code song} from the liked songs. */
    public static void unlike(Context context, Song song) {
        SecureStore.get(context).unlikeSong(song.serialize());
    }
}
