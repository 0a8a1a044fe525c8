/*
 * Routes three kinds of callbacks into CombinedChatActivity's shared fields. A Boolean activity
 * result runs the activity's deferred action, progress events move the voice-playback marker in
 * the message list, and functions are run on its background executor.
 */
package nl.norlavo.wisp.ui;

import android.os.SystemClock;

import java.util.function.Function;

import androidx.activity.result.ActivityResultCallback;

public final class CombinedChatCallbacks implements ProgressListener, ActivityResultCallback, FunctionReceiver {
    public final CombinedChatActivity activity;

    public CombinedChatCallbacks(CombinedChatActivity combinedChatActivity) {
        this.activity = combinedChatActivity;
    }

    @Override
    public void onActivityResult(Object obj) {
        CombinedChatActivity combinedChatActivity;

        boolean granted = (Boolean) obj;
        combinedChatActivity = activity;
        Runnable runnable = combinedChatActivity.pendingAction;
        // Clearing the action first means it runs at most once, and it is dropped when the result
        // is false.
        combinedChatActivity.pendingAction = null;

        if (granted && runnable != null) {
            runnable.run();
        }
    }

    @Override
    public void onProgress(long previousId, long currentId) {
        CombinedChatActivity combinedChatActivity;

        combinedChatActivity = this.activity;

        // An id of -2 drives the recorder: leaving it (say -2 to 7) clears its playing state, and
        // entering it (7 to -2) sets it.
        if (previousId == -2) {
            VoiceRecordTouchListener voiceRecordTouchListener = combinedChatActivity.voiceRecorder;

            if (voiceRecordTouchListener != null) {
                voiceRecordTouchListener.setPlaying(false);
            }
        }
        ChatAdapter chatAdapter = combinedChatActivity.messageAdapter;
        // Only a changed id resets the timestamp and rebinds every row with PLAYBACK_PAYLOAD.
        if (currentId != chatAdapter.activeVoiceId) {
            chatAdapter.activeVoiceId = currentId;
            chatAdapter.playbackPosition = SystemClock.uptimeMillis();
            chatAdapter.notifyItemRangeChanged(0, chatAdapter.getItemCount(), ChatAdapter.PLAYBACK_PAYLOAD);
        }
        if (currentId == -2) {
            VoiceRecordTouchListener voiceRecordTouchListener = combinedChatActivity.voiceRecorder;

            if (voiceRecordTouchListener != null) {
                voiceRecordTouchListener.setPlaying(true);
            }
        }
    }

    @Override
    public void subscribe(Function function) {
        this.activity.backgroundExecutor.execute(new FunctionRunnable(function, 0));
    }
}
