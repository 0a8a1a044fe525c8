/*
 * Fills a TextView with a music voice title, in one of three modes chosen by the mode field. Mode
 * 0 looks up the label for a voice name and posts a mode 2 task to the UI thread with that label.
 * Mode 1 shows the chat-specific text, and mode 2 (or any other value) shows the label, or the
 * automatic text when the label is null.
 */
package nl.norlavo.wisp.ui;

import android.widget.TextView;

import java.util.ArrayList;

import app.media.SingingVoice;
import app.media.VoiceEntry;
import nl.norlavo.wisp.R;

public final class MusicTitleTask implements Runnable {
    public final int mode;
    public final MusicActivity activity;
    public final TextView view;
    public final String key;

    public MusicTitleTask(MusicActivity activity, TextView view, String key, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.view = view;
        this.key = key;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        String key = this.key;
        TextView view = this.view;
        MusicActivity activity = this.activity;
        switch (mode) {
            case 0: {
                ArrayList list = SingingVoice.getInstance(activity).listVoices();
                int size = list.size();
                String label = null;
                int index = 0;
                while (index < size) {
                    Object entry = list.get(index);
                    index++;
                    VoiceEntry voice = (VoiceEntry) entry;
                    // The loop does not stop at a match, so with duplicate names the last matching
                    // label wins; a null key matches nothing and leaves label null, which later
                    // shows the automatic text.
                    if (voice.name.equals(key)) {
                        label = voice.label;
                    }
                }
                activity.runOnUiThread(new MusicTitleTask(activity, view, label, 2));
                return;
            }
            case 1: {
                view.setText(activity.getString(R.string.music_for_chat, key));
                return;
            }
            default: {
                // Nothing is set once the activity is destroyed, since this step runs after the
                // lookup has been posted back.
                if (!activity.isDestroyed()) {
                    view.setText(key == null ? activity.getString(R.string.music_voice_automatic) : key);
                }
                return;
            }
        }
    }

    /**
     * Shortcut for mode 0; the key and view arguments come in the opposite order to the main
     * constructor.
     */
    public MusicTitleTask(MusicActivity activity, String key, TextView view) {
        this.mode = 0;
        this.activity = activity;
        this.key = key;
        this.view = view;
    }
}
