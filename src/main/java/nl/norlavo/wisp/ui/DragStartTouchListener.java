/*
 * Starts dragging a list row as soon as its handle is pressed, using the ItemTouchHelper held by
 * the adapter's activity.
 */
package nl.norlavo.wisp.ui;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;

public final class DragStartTouchListener implements View.OnTouchListener {

    public final ChatListAdapter owner;

    public final ContactViewHolder viewHolder;

    public DragStartTouchListener(ChatListAdapter owner, ContactViewHolder viewHolder) {
        this.owner = owner;
        this.viewHolder = viewHolder;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // touching the handle starts dragging the row right away
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The owner's activity must be a ListActivity, or the cast throws; a null helper skips
            // the drag.
            ItemTouchHelper helper = ((ListActivity) this.owner.activity).itemTouchHelper;
            if (helper != null) helper.startDrag(this.viewHolder);
        }
        // Returning false leaves the event unconsumed, so the view's other touch handling still
        // runs.
        return false;
    }
}
