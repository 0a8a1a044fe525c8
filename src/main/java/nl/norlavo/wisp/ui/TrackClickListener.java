package nl.norlavo.wisp.ui;

import android.view.View;

import app.synth.Genre;
import app.synth.Song2;

/**
 * Click handler for a song entry in {@link MusicActivity}; {@code kind} picks the action.
 */
public final class TrackClickListener implements View.OnClickListener {

    public final int kind;

    public final MusicActivity activity;

    public final Song2 song;

    public TrackClickListener(MusicActivity activity, Song2 song, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.song = song;
    }

    @Override
    public final void onClick(View v) {
        // Kind 0 selects and plays the song from the start, but only under the check below; any
        // other kind hands the song to MusicTask2 step 3 on the activity's executor.
        switch (kind) {
        case 0:
            // Only a song of a known genre made by generator 1 is selected and played.
            Genre genre = Genre.fromCode(song.style);
            if (genre != null && song.generator == 1) {
                activity.selectSong(song);
                activity.startPlayback(0f);
            }
            return;
        default:
            // The song itself is passed, so the task works on this entry even if another song is
            // selected meanwhile.
            activity.executor.execute(new MusicTask2(activity, song, 3));
            return;
        }
    }
}
