/*
 * Packages a playback call as a Runnable: run hands the stored SongPlayer2 to the stored
 * SongPlayer's playSong, which loops until the song ends or is stopped.
 */
package app.media;

/// Runs [SongPlayer#playSong] for the given listener.
public final class PlaybackRunnable implements Runnable {
    public final int mode;
    public final SongPlayer2 track;
    public final SongPlayer player;

    public PlaybackRunnable(SongPlayer2 track, SongPlayer player, int mode) {
        this.mode = mode;
        this.track = track;
        this.player = player;
    }

    @Override
    public final void run() {
        // Both cases make the same call, so mode does not change what run does.
        switch (this.mode) {
            case 0:
                player.playSong(track);
                return;
            default:
                player.playSong(track);
                return;
        }
    }
}
