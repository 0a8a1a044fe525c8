package listing;

import androidx.recyclerview.widget.RecyclerView;

import nl.norlavo.wisp.ui.CombinedChatActivity;
import nl.norlavo.wisp.ui.MainActivity;
import nl.norlavo.wisp.ui.ThreadActivity;

/**
 * Scroll listener of a screen's list; kind picks the screen. Kind 2 is the main conversation list:
 * the new-chat button folds to its icon while the list moves down and unfolds again at the top.
 */
public final class ScrollHandler extends RecyclerView.OnScrollListener {
    public final int kind;
    public final Object host;

    public ScrollHandler(int kind, Object host) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        switch (kind) {
            case 2: {
                MainActivity activity = (MainActivity) host;
                if (dy > 0 && activity.fab.isExtended()) {
                    activity.fab.shrink();
                } else if (!recyclerView.canScrollVertically(-1) && !activity.fab.isExtended()) {
                    activity.fab.extend();
                }
                break;
            }
            case 1: {
                // The combined chat: once the user moves the list, the next refresh keeps the
                // place instead of jumping to the newest message (ChatScrollRunnable).
                if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                    ((CombinedChatActivity) host).recordingPaused = true;
                }
                break;
            }
            case 3: {
                // The chat: at the top of what is loaded, while older messages remain, the next
                // older page loads; the row on top stays where it is (ThreadScrollTask).
                ThreadActivity activity = (ThreadActivity) host;
                if (dy < 0 && !recyclerView.canScrollVertically(-1) && activity.draftPending
                        && !activity.messagesLoading) {
                    activity.messagesLoading = true;
                    activity.pageSize += 300;
                    activity.loadMessages();
                }
                break;
            }
            default:
                break;
        }
    }
}
