/*
 * Runs one of three small actions on the combined chat screen, picked by mode: refresh the
 * default-SMS state or show one of two short toasts.
 */
package nl.norlavo.wisp.ui;

import android.widget.Toast;

import nl.norlavo.wisp.R;

/** Cases: 0 = updateDefaultSmsState, 1 = voice-hold hint, other = list-gone notice. */
public final class CombinedChatActionRunnable implements Runnable {
    public final int mode;
    public final CombinedChatActivity activity;

    public CombinedChatActionRunnable(CombinedChatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Modes 1 and default create Toasts, which need a thread with a Looper such as the main
        // thread.
        switch (mode) {
            case 0:
                activity.updateDefaultSmsState();
                break;
            case 1:
                Toast.makeText(activity, R.string.voice_hold_hint, Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(activity, R.string.list_gone, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
