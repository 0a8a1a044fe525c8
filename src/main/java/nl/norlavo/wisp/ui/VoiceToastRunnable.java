package nl.norlavo.wisp.ui;

import android.widget.Toast;

import nl.norlavo.wisp.R;

/** Voice message toasts: 0 = unavailable, any other value = unreadable. */
public final class VoiceToastRunnable implements Runnable {
    public final int which;
    public final SoundPlayer owner;
    public VoiceToastRunnable(SoundPlayer owner, int which) {
        this.which = which;
        this.owner = owner;
    }

    /**
     * Both messages use Toast.LENGTH_LONG and take the owner's host as their context.
     */
    public final void run() {
        switch (this.which) {
            case 0:
                Toast.makeText(this.owner.host, R.string.voice_unavailable, Toast.LENGTH_LONG).show();
                return;
            default:
                Toast.makeText(this.owner.host, R.string.voice_unreadable, Toast.LENGTH_LONG).show();
                return;
        }
    }
}
