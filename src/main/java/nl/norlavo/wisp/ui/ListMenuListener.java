/*
 * Handles taps in a list screen's popup menu by item id. Id 1 flips the hide-done setting, and 4
 * sends the items. Ids 6 and 2 open confirmation dialogs whose positive button hands the activity
 * a ListActionClickListener with code 1 or 0. Any other id returns false.
 */
package nl.norlavo.wisp.ui;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.appcompat.app.AlertController.AlertParams;
import android.view.MenuItem;
import android.widget.PopupMenu;

import nl.norlavo.wisp.R;

public final class ListMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final ListActivity activity;
    /**
     * Hide-done state captured when the menu was built; since it is final, every click on this
     * listener sets the same opposite value.
     */
    public final boolean enabled;

    public ListMenuListener(ListActivity activity, boolean enabled) {
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override // android.widget.PopupMenu.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem item) {
        boolean handled;
        int action = item.getItemId();
        ListActivity activity = this.activity;
        if (action == 1) {
            activity.setHideDone(!this.enabled);
        } else if (action == 6) {
            MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity);
            AlertParams alertParams = dialogBuilder.P;
            // Title and message are written straight into the builder's alert parameters,
            // formatting the list's display name and its name into the string resources.
            alertParams.mTitle = activity.getString(R.string.list_delete_title, activity.listModel.getDisplayName());
            alertParams.mMessage = activity.getString(R.string.list_delete_body, activity.listName);
            dialogBuilder.setNegativeButton(android.R.string.cancel, null);
            dialogBuilder.setPositiveButton(R.string.action_delete, new ListActionClickListener(activity, 1));
            dialogBuilder.show();
        } else if (action == 2) {
            MaterialAlertDialogBuilder dialogBuilder2 = new MaterialAlertDialogBuilder(activity);
            dialogBuilder2.setTitle(R.string.list_start_over_title);
            dialogBuilder2.setMessage(R.string.list_start_over_body);
            dialogBuilder2.setNegativeButton(android.R.string.cancel, null);
            dialogBuilder2.setPositiveButton(R.string.list_start_over, new ListActionClickListener(activity, 0));
            dialogBuilder2.show();
        } else if (action == 4) {
            activity.sendItems(true);
        } else {
            // Returning false tells the popup this id was not consumed here.
            handled = false;
            return handled;
        }
        handled = true;
        return handled;
    }
}
