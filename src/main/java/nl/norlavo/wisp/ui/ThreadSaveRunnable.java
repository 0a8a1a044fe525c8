/*
 * Toggles a song's favourite status in two hops. A mode 0 instance hands an equal mode 1 instance
 * to the activity's background executor, and mode 1 does the store work there. Constructor
 * argument order picks the mode: the Song2 before the boolean gives 0, and after it gives 1.
 */
package nl.norlavo.wisp.ui;

import app.features.MessageStore;

import app.music.FavoritesStore;

import app.synth.Song2;

/** Saves an item to the favourites or to the message store, off the UI thread. */
public final class ThreadSaveRunnable implements Runnable {
    public final int mode;
    public final ThreadActivity activity;
    public final Song2 data;
    public final boolean fromSync;

    public ThreadSaveRunnable(ThreadActivity activity, Song2 data, boolean fromSync) {
        this.mode = 0;
        this.activity = activity;
        this.data = data;
        this.fromSync = fromSync;
    }

    public ThreadSaveRunnable(ThreadActivity activity, boolean fromSync, Song2 data) {
        this.mode = 1;
        this.activity = activity;
        this.fromSync = fromSync;
        this.data = data;
    }

    @Override public void run() {
        switch (mode) {
            case 0 -> {
                ThreadActivity a = activity;
                Song2 p = data;
                boolean fs = fromSync;
                a.backgroundExecutor.execute(new ThreadSaveRunnable(a, fs, p));
            }
            default -> {
                ThreadActivity a = activity;
                boolean fs = fromSync;
                Song2 p = data;
                try {
                    // fromSync is whether the song is liked already: true unlikes it, false likes it
                    // now.
                    if (fs) {
                        FavoritesStore.remove(a, p);
                    } else {
                        MessageStore store = MessageStore.getInstance(a);
                        byte[] bytes = p.toBytes();
                        // The add runs while holding the MessageStore instance's monitor.
                        synchronized (store) {
                            FavoritesStore.add(a, p);
                        }
                    }
                    // Only a like posts ThreadActionTask2 kind 15 to the main handler. An
                    // exception on either path is caught and dropped, so no task is posted then.
                    if (!fs) a.mainHandler.post(new ThreadActionTask2(a, 15));
                } catch (Exception ignored) {}
            }
        }
    }
}
