package nl.norlavo.wisp.ui;

import app.media.SongPlayer2;
import com.google.android.material.slider.Slider;

/**
 * Holds one MusicActivity reference, fixed at construction. As the progress slider's touch
 * listener it marks the activity as seeking while the thumb is held, and on release seeks the
 * playing song, or starts the current one, at the slider's position (0 to 1000).
 */
public final class MusicActivityHolder implements Slider.OnSliderTouchListener {

    public final MusicActivity activity;

    public MusicActivityHolder(MusicActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStartTrackingTouch(Slider slider) {
        activity.seeking = true;
    }

    @Override
    public void onStopTrackingTouch(Slider slider) {
        activity.seeking = false;
        float fraction = slider.getValue() / 1000f;
        if (activity.isCurrentSongPlaying()) {
            SongPlayer2.INSTANCE.seek(fraction);
        } else {
            activity.startPlayback(fraction);
        }
    }
}
