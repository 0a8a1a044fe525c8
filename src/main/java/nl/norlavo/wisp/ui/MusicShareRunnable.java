/*
 * Shows a long toast that reports the result of sharing music. It gives either a failure message
 * or a success message naming what was shared, with a separate wording when the share went by
 * sound.
 */
package nl.norlavo.wisp.ui;

import android.widget.Toast;

import nl.norlavo.wisp.R;

public final class MusicShareRunnable implements Runnable {
    public final MusicActivity activity;
    public final boolean success;
    public final boolean withSound;
    public final String sharedName;

    public MusicShareRunnable(MusicActivity activity, boolean success, boolean withSound, String sharedName) {
        this.activity = activity;
        this.success = success;
        this.withSound = withSound;
        this.sharedName = sharedName;
    }

    @Override
    public final void run() {
        MusicActivity activity = this.activity;
        String text;
        if (!this.success) {
            text = activity.getString(R.string.music_share_failed);
        } else {
            // sharedName fills the format argument of whichever success string is chosen, and it
            // is not used on failure.
            text = activity.getString(this.withSound ? R.string.music_shared_by_sound : R.string.music_shared, sharedName);
        }
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
