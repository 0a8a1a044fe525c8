/*
 * Runs list-screen jobs by mode. Mode 0 commits the pending hidden items, refreshes the views and
 * offers an undo snackbar. Mode 1 posts a mode-2 copy of itself to the main thread, and any other
 * mode saves the selection and note.
 */
package nl.norlavo.wisp.ui;

import java.util.ArrayList;

import app.list.codec.ListChange;
import app.listeners.ClickDispatcher;
import nl.norlavo.wisp.R;

public final class ListActionRunnable implements Runnable {
  public final int mode;

  public final ListActivity activity;

  public ListActionRunnable(ListActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0:
        final ListActivity activity = this.activity;
        // Nothing to do when no items are waiting to be hidden or the activity is closing.
        if (activity.hiddenItemIds.isEmpty() || activity.isFinishing()) return;
        // Wait until the list stops scrolling.
        if (activity.itemsRecycler.getScrollState() != 0) {
          activity.itemsRecycler.postDelayed(activity.refreshRunnable, 500);
          return;
        }
        // Ids and names are copied out before the map is cleared, because the undo action needs
        // the ids.
        final ArrayList<Long> hiddenIds = new ArrayList<>(activity.hiddenItemIds.keySet());
        // The hidden names are joined with ", " and cut by truncateUtf8 with a limit of 60.
        final String hiddenNames =
            ListChange.truncateUtf8(String.join(", ", activity.hiddenItemIds.values()), 60);
        activity.hiddenItemIds.clear();
        if (activity.listModel != null) activity.refreshViews();
        final com.google.android.material.snackbar.Snackbar undoBar =
            com.google.android.material.snackbar.Snackbar.make(
                activity.findViewById(R.id.root),
                activity.getString(R.string.list_just_hidden, hiddenNames),
                5000);
        undoBar.setAnchorView(activity.sendButton);
        // The undo action receives the copied ids; the snackbar stays for 5000 ms and is kept on
        // the activity as sessionHelper.
        undoBar.setAction(R.string.sudoku_undo, new ClickDispatcher(activity, 10, hiddenIds));
        activity.sessionHelper = undoBar;
        undoBar.show();
        return;
      case 1:
        var activity1 = this.activity;
        activity1.postToMain(new ListActionRunnable(activity1, 2));
        return;
      default:
        this.activity.persistSelectionAndNote();
        return;
    }
  }
}
