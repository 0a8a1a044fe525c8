/*
 * Lets selected chat messages be dragged sideways to fire onTriggered without a swipe ever
 * completing. Both the escape velocity and the swipe threshold are Float.MAX_VALUE, so the item
 * returns to its place on release. onChildDraw fires the callback once when the finger drags past
 * threshold. The shared swiped flag guards this and resets only after release, once the item is
 * back at rest.
 */
package nl.norlavo.wisp.ui;

import android.graphics.Canvas;
import android.view.HapticFeedbackConstants;

import androidx.recyclerview.widget.RecyclerView;

import java.util.function.Consumer;
import java.util.function.Predicate;

import app.chat.ChatMessage;
import androidx.recyclerview.widget.ItemTouchHelper;

/**
 * A touch-helper callback that lets only some items be swiped and fires a callback once per drag
 * at a distance threshold (vibrating as feedback).
 */
public final class SwipeToTriggerCallback extends ItemTouchHelper.Callback {

    /**
     * True from the trigger until the item is released with dX back at 0; it blocks a second
     * trigger within one drag.
     */
    public boolean swiped;
    public final ChatAdapter adapter;
    public final Predicate<ChatMessage> filter;
    public final float threshold;
    public final Consumer<ChatMessage> onTriggered;

    public SwipeToTriggerCallback(ChatAdapter adapter, Predicate<ChatMessage> filter, float threshold,
                                  Consumer<ChatMessage> onTriggered) {
        this.adapter = adapter;
        this.filter = filter;
        this.threshold = threshold;
        this.onTriggered = onTriggered;
    }

    @Override
    public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        // Only MessageViewHolder rows can move; other rows, and rows whose position yields no
        // message, get 0 and cannot be dragged.
        ChatMessage message = holder instanceof MessageViewHolder
                ? adapter.getMessageAt(holder.getAdapterPosition()) : null;
        // swipe flags for one direction, both while idle and while swiping
        return message != null && filter.test(message)
                ? 2056 : 0;
    }

    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder first, RecyclerView.ViewHolder second) {
        // Reordering by drag is never accepted.
        return false;
    }

    @Override
    public final float getSwipeEscapeVelocity(float min) {
        return Float.MAX_VALUE;
    }

    @Override
    public final float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        return Float.MAX_VALUE;
    }

    @Override
    public final void onChildDraw(Canvas c, RecyclerView r, RecyclerView.ViewHolder h, float dX,
                                float dY, int actionState, boolean isCurrentlyActive) {
        // the item can be dragged at most a little past the threshold
        float clamped = Math.min(dX, threshold * 1.2F);
        // With threshold 100 the drawn offset stops at 120, and the trigger needs the finger down
        // with the clamped offset at 100 or more; negative offsets pass through the min unchanged.
        if (isCurrentlyActive && clamped >= threshold && !swiped) {
            swiped = true;
            h.itemView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // The position is read at trigger time; a null message skips the callback, but swiped
            // stays set for the rest of the drag.
            ChatMessage message = adapter.getMessageAt(h.getAdapterPosition());
            if (message != null) {
                onTriggered.accept(message);
            }
        }
        if (!isCurrentlyActive && dX == 0.0F) {
            swiped = false;
        }
        super.onChildDraw(c, r, h, clamped, dY, actionState, isCurrentlyActive);
    }
}
