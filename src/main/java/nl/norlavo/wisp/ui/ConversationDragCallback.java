/*
 * Lets the user reorder unchecked list items by dragging and saves the new order when the drag
 * ends. onMove swaps adapter items one step at a time and records the dragged item's key and
 * latest position. clearView turns that position into an index counted among unchecked items and
 * passes it to ListStore with a MoveItemConsumer. It then resets the drag state.
 */
package nl.norlavo.wisp.ui;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

import app.list.codec.ListItem2;
import app.features.ListStore;

public final class ConversationDragCallback extends ItemTouchHelper.Callback {
    public final ListActivity activity;
    /**
     * -1 means nothing has moved in the current drag, and onMove otherwise sets it to the last
     * target position.
     */
    public int movedPosition = -1;
    /**
     * Key of the item picked up. It is captured on the first successful swap only, since later
     * swaps move the same item.
     */
    public String movedId;

    public ConversationDragCallback(ListActivity listActivity) {
        super();
        this.activity = listActivity;
    }

    // Only unchecked items may be dragged up or down; swiping is disabled.
    @Override
    public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        return (position >= 0 && !((ListItem2) this.activity.itemAdapter.items.get(position)).checked) ? 196611 : 0;
    }

    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        ChatListAdapter chatListAdapter = this.activity.itemAdapter;
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        // Refuses to swap with a checked item, so a drag cannot pass into checked rows.
        if (from >= 0 && to >= 0 && !((ListItem2) chatListAdapter.items.get(to)).checked) {
            if (this.movedId == null) {
                this.movedId = ((ListItem2) chatListAdapter.items.get(from)).key;
            }
            Collections.swap(chatListAdapter.items, from, to);
            chatListAdapter.notifyItemMoved(from, to);
            this.movedPosition = to;
            return true;
        }
        return false;
    }

    @Override
    public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        super.clearView(recyclerView, holder);
        String id = this.movedId;
        int position = this.movedPosition;
        // Target index counts only the unchecked items before the drop position.
        int targetIndex = position < 0 ? -1 : 0;
        // For example, a drop at position 3 over items unchecked, checked, unchecked gives
        // targetIndex 2.
        int index = 0;
        while (true) {
            int end = this.movedPosition;
            ListActivity listActivity = this.activity;
            if (index < end) {
                if (!((ListItem2) listActivity.itemAdapter.items.
                        get(index)).checked) {
                    targetIndex++;
                }
                index++;
            } else {
                // The drag state is reset before saving, so the next drag starts fresh even when
                // nothing was moved.
                this.movedId = null;
                this.movedPosition = -1;
                if (id != null && targetIndex >= 0) {
                    // Drops the activity's cached id order before the load that applies the move.
                    listActivity.itemOrder.ids = null;
                    ListStore.submitLoad(listActivity, listActivity.address, listActivity.listId, new MoveItemConsumer(id, targetIndex));
                    return;
                }
                return;
            }
        }
    }
}
