package nl.norlavo.wisp.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;

import nl.norlavo.wisp.R;

/**
 * Handles the list screen's popup menu. enabled holds the current hide-done setting when the menu
 * is built.
 */
public final class ListMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final ListActivity activity;
    public final boolean enabled;

    public ListMenuListener(ListActivity activity, boolean enabled) {
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override // android.widget.PopupMenu.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem item) {
        boolean handled;
        int i6 = ListActivity.DEFAULT_FLAGS;
        int action = item.getItemId();
        ListActivity activity = this.activity;
        if (action == 1) {
            // Sends the opposite of the value captured at construction. A stale listener would
            // write the old state.
            activity.setHideDone(!this.enabled);
        } else if (action == 6) {
            // Delete and start over run only after confirmation; cancel has no listener and just
            // closes the dialog.
            g3.b_2 dialogBuilder = new g3.b_2(activity);
            g.c_2 alertParams = (g.c_2) dialogBuilder.N;
            alertParams.e = activity.getString(R.string.list_delete_title, activity.listModel.displayName());
            alertParams.g = activity.getString(R.string.list_delete_body, activity.listName);
            dialogBuilder.k(android.R.string.cancel, null);
            dialogBuilder.n(R.string.action_delete, new ListActionClickListener(activity, 1));
            dialogBuilder.h();
        } else if (action == 2) {
            g3.b_2 dialogBuilder2 = new g3.b_2(activity);
            dialogBuilder2.o(R.string.list_start_over_title);
            dialogBuilder2.j(R.string.list_start_over_body);
            dialogBuilder2.k(android.R.string.cancel, null);
            dialogBuilder2.n(R.string.list_start_over, new ListActionClickListener(activity, 0));
            dialogBuilder2.h();
        } else if (action == 4) {
            activity.sendItems(true);
        } else {
            // Unknown ids return false, so other handlers can still process the item.
            handled = false;
            return handled;
        }
        handled = true;
        return handled;
    }
}
