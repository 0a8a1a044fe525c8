/*
 * Runs the given action whenever audio focus is lost, whether for good, for a while, or with
 * ducking allowed. Gains and any other focus change are ignored.
 */
package app.voice;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    public final Runnable action;

    public AudioFocusListener(Runnable action) {
        this.action = action;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                action.run();
                break;
        }
    }
}
