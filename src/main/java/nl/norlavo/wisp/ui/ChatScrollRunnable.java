/*
 * Deferred task for the chat screen. When run, it clears the activity's recordingPaused flag, and
 * it scrolls the message list to its last item only when fromUser is false and atBottom is true.
 */
package nl.norlavo.wisp.ui;

public final class ChatScrollRunnable implements Runnable {
    public final CombinedChatActivity activity;
    public final boolean fromUser;
    public final boolean atBottom;

    public ChatScrollRunnable(CombinedChatActivity activity, boolean fromUser, boolean atBottom) {
        this.activity = activity;
        this.fromUser = fromUser;
        this.atBottom = atBottom;
    }

    @Override public final void run() {
        CombinedChatActivity activity = this.activity;
        boolean fromUser = this.fromUser;
        boolean atBottom = this.atBottom;
        // The flag is cleared on every run, before the scroll decision and whatever its outcome.
        activity.recordingPaused = false;
        // Move to the last item when the list is non-empty and the flags allow it.
        if (!fromUser && atBottom && activity.messageAdapter.getItemCount() > 0) {
            activity.messageList.scrollToPosition(activity.messageAdapter.getItemCount() - 1);
        }
    }
}
