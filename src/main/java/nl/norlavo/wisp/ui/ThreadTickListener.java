package nl.norlavo.wisp.ui;

import app.media.OnFinishListener;
import app.media.SongPlayer2;

// Refreshes the chat list when the player's current position changes.
public final class ThreadTickListener implements OnFinishListener {
    public final ThreadActivity activity;

    public ThreadTickListener(ThreadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFinished() {
        ChatAdapter adapter = activity.messageAdapter;
        long playing = SongPlayer2.INSTANCE.getPosition();
        // Only a changed position triggers a refresh, so repeated ticks at the same value do no
        // work.
        if (playing != adapter.playingVoiceId) {
            adapter.playingVoiceId = playing;
            // Notify with a payload so bound rows update in place.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), ChatAdapter.PAYLOAD);
        }
    }
}
