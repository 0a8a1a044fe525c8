/*
 * Turns taps on the list screen into ListActivity calls. Most modes only delegate, but mode 1
 * works out the bulk tick or untick itself. Modes 1 and 5 do nothing while listModel is null, so
 * taps before the list is loaded are ignored. Mode 0 shares soundPillController and selectedIds
 * with the activity.
 */
package nl.norlavo.wisp.ui;

import android.view.View;

import app.list.codec.ListItem2;
import nl.norlavo.wisp.R;

// Tap handlers for the list screen. Cases: 0 resets the sound pill or starts the background
// task, 1 ticks (or unticks) every item with an undo snackbar, 2 sends items (true),
// 3 shows done items, 4 closes the screen, 5 opens the overflow menu, 6 adds the input
// field's text as an item, other sends items (false).
public final class ListMenuClickListener implements View.OnClickListener {
    public final int mode;
    public final ListActivity activity;

    public ListMenuClickListener(ListActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                // With the pill active, the selection is dropped and the controller reset;
                // otherwise the background task is queued.
                if (activity.soundPillController.state.active) {
                    activity.selectedIds = null;
                    activity.soundPillController.reset();
                } else {
                    // True only when the list is loaded, has nothing pending and is empty.
                    activity.executor.execute(new ActivityRunnable(activity,
                            activity.getApplicationContext(),
                            !(activity.listModel == null
                                    || activity.listModel.hasPending()
                                    || !activity.listModel.buildList().isEmpty()),
                            0));
                }
                break;
            case 1:
                if (activity.listModel == null) break;
                java.util.ArrayList open = new java.util.ArrayList();
                java.util.ArrayList done = new java.util.ArrayList();
                java.util.ArrayList items = activity.listModel.buildList();
                int count = items.size();
                for (int i = 0; i < count; ++i) {
                    ListItem2 item = (ListItem2) items.get(i);
                    (item.checked ? done : open).add(item.key);
                }
                // Any open item means all open items get ticked; only when none are open are the
                // done ones unticked. Three open and two done ticks three, while none open and two
                // done unticks two.
                boolean markDone = !open.isEmpty();
                java.util.ArrayList<String> ids = markDone ? open : done;
                // An empty list reaches neither the store nor the snackbar.
                if (ids.isEmpty()) break;
                // The change is submitted before the snackbar shows; undo uses the same ids and
                // direction through ActionClickListener3.
                app.features.ListStore.submitLoad(activity, activity.address, activity.listId,
                        new ListConsumer(ids, markDone, 0));
                // A duration argument of 0 is Snackbar.LENGTH_LONG.
                com.google.android.material.snackbar.Snackbar bar = com.google.android.material.snackbar.Snackbar.make(activity.findViewById(R.id.root),
                        markDone
                                ? activity.getResources().getQuantityString(R.plurals.list_ticked_all, ids.size(), ids.size())
                                : activity.getResources().getQuantityString(R.plurals.list_unticked_all, ids.size(), ids.size()),
                        0);
                // The anchor places the snackbar above the send button.
                bar.setAnchorView(activity.sendButton);
                bar.setAction(R.string.sudoku_undo, new ActionClickListener3(activity, ids, markDone));
                bar.show();
                break;
            case 2:
                activity.sendItems(true);
                break;
            case 3:
                activity.setHideDone(false);
                break;
            case 4:
                activity.finish();
                break;
            case 5:
                if (activity.listModel == null) break;
                android.widget.PopupMenu popup = new android.widget.PopupMenu(activity, v);
                boolean hidden = activity.isHideDone();
                // Menu ids 1, 2, 4 and 6 are what ListMenuListener gets. The first label follows
                // the current hide-done state, and the same flag is passed to the listener.
                popup.getMenu().add(0, 1, 0,
                        hidden ? R.string.list_show_done : R.string.list_hide_done);
                popup.getMenu().add(0, 2, 0, R.string.list_start_over);
                popup.getMenu().add(0, 4, 0, R.string.list_send_whole);
                popup.getMenu().add(0, 6, 0, R.string.list_delete);
                popup.setOnMenuItemClickListener(new ListMenuListener(activity, hidden));
                popup.show();
                break;
            case 6:
                activity.addItemFromInput();
                break;
            default:
                activity.sendItems(false);
                break;
        }
    }
}
