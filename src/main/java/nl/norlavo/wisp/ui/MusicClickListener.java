/*
 * For each button, reads and updates the activity's current song, playing state and liked state,
 * and hands slower work to the activity's executor as tasks.
 */
package nl.norlavo.wisp.ui;

import android.view.View;

import app.media.SingingVoice;
import app.media.SongPlayer2;
import app.features.GameHelper;
import app.synth.Song2;
import nl.norlavo.wisp.R;

/**
 * Button handlers of {@link MusicActivity}; {@code kind} picks the button.
 */
public final class MusicClickListener implements View.OnClickListener {

    public final int kind;

    public final MusicActivity activity;

    public MusicClickListener(MusicActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
        case 0:
            SingingVoice voice = SingingVoice.getInstance(activity);
            // The voice instance is fetched on the click thread and handed to UiTask kind 11,
            // which runs on the executor.
            activity.executor.execute(new UiTask(activity, 11, voice));
            return;
        case 1:
            // Acts as a toggle: it stops the shared player if the current song plays, and
            // otherwise calls startPlayback with 0.
            if (activity.isCurrentSongPlaying()) {
                SongPlayer2.INSTANCE.stop();
            } else {
                activity.startPlayback(0f);
            }
            return;
        case 2:
            // The playing state is read before selectSong, so the new random song starts only when
            // the previous one was playing.
            final boolean wasPlaying = activity.isCurrentSongPlaying();
            activity.selectSong(GameHelper.randomSong(activity, activity.random));
            if (wasPlaying) {
                activity.startPlayback(0f);
            }
            return;
        case 3:
            final Song2 song = activity.currentSong;
            // The field is flipped and its new value captured in one step; song is read first, so
            // the task receives the song shown at click time.
            final boolean liked = activity.liked ^= true;
            activity.updateLikeButton();
            activity.executor.execute(new ActivityRunnable(activity, liked, song, 3));
            return;
        default:
            final DialogBuilder sheet = new DialogBuilder(activity,
                    activity.getString(R.string.music_share_how, activity.currentSong.keySignature()));
            sheet.addItem(R.drawable.ic_lock, activity.getString(R.string.music_share_in_chat),
                    activity.getString(R.string.music_share_in_chat_line),
                    new MusicTask(activity, 2));
            sheet.addItem(R.drawable.ic_share, activity.getString(R.string.music_share_file),
                    activity.getString(R.string.music_share_file_line),
                    new MusicTask(activity, 3));
            sheet.show();
            return;
        }
    }
}
