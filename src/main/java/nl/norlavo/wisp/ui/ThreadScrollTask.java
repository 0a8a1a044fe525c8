package nl.norlavo.wisp.ui;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Decides where the message list of {@link ThreadActivity} scrolls to after a load.
 */
public final class ThreadScrollTask implements Runnable {

    public final ThreadActivity activity;
    public final boolean keepPosition;
    public final long targetId;
    public final LinearLayoutManager layoutManager;
    public final int offset;

    public ThreadScrollTask(ThreadActivity activity, boolean keepPosition, long targetId,
            LinearLayoutManager layoutManager, int offset) {
        this.activity = activity;
        this.keepPosition = keepPosition;
        this.targetId = targetId;
        this.layoutManager = layoutManager;
        this.offset = offset;
    }

    @Override
    public final void run() {
        // A pending scroll target wins over the other scroll decisions and is
        // consumed before they are made.
        if (activity.pendingScrollId >= 0) {
            final long scrollId = activity.pendingScrollId;
            activity.pendingScrollId = -1;
            activity.scrollToPosition(scrollId);
        } else if ((activity.autoScroll || keepPosition) && activity.messageAdapter.getItemCount() > 0) {
            // The index passed is messageAdapter.getItemCount() minus 1, and it is only used when a() is
            // above zero, so it is never negative.
            activity.messagesView.scrollToPosition(activity.messageAdapter.getItemCount() - 1);
        } else if (activity.messagesLoading && targetId >= 0) {
            // This branch runs only while a load is in progress and targetId is non-negative. A
            // negative position from j skips the call.
            final int position = activity.messageAdapter.findPositionById(targetId);
            if (position >= 0) {
                layoutManager.scrollToPositionWithOffset(position, offset);
            }
        }
        // Both flags are cleared on every run, whichever branch was taken, so a decision never
        // carries over to the next load.
        activity.messagesLoading = false;
        activity.autoScroll = false;
    }
}
