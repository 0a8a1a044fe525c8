/*
 * Does one of two list jobs for a thread, picked by constructor. The (exists, ...) form sets mode
 * 0, which opens the list if it exists and otherwise shows a toast. The other form sets mode 1,
 * which saves a checked state through BackupKeyStore, reads a count back and hands both to a
 * ThreadStateTask on the UI thread.
 */
package nl.norlavo.wisp.ui;

import android.widget.Toast;

import app.math.BackupKeyStore;
import nl.norlavo.wisp.R;

public final class ListLaunchRunnable implements Runnable {
  public final int mode;

  public final ThreadActivity activity;

  public final String address;

  public final int value;

  public final boolean flag;

  public ListLaunchRunnable(ThreadActivity activity, String address, int value, boolean flag) {
    mode = 1;
    this.activity = activity;
    this.address = address;
    this.value = value;
    this.flag = flag;
  }

  /**
   * The argument order differs from the other constructor, but flag and value end up in the same
   * fields: exists and listId here, the checked state and list id there.
   */
  public ListLaunchRunnable(boolean exists, ThreadActivity activity, String address, int listId) {
    this.mode = 0;
    this.flag = exists;
    this.activity = activity;
    this.address = address;
    this.value = listId;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0:
        if (flag) {
          activity.startActivity(ListActivity.newIntent(value, activity, address));
        } else {
          Toast.makeText(activity, R.string.list_gone, Toast.LENGTH_SHORT).show();
        }
        return;
      default:
        final var address = this.address;
        final var listId = value;
        final var isChecked = flag;
        final var activity = this.activity;
        BackupKeyStore.save(
            activity, address, listId, isChecked);

        // The count is read only after the save has been made.
        final var totalLists = BackupKeyStore.simSlotFor(activity, address);

        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise.
        activity.runOnUiThread(
            new ThreadStateTask(
                activity, totalLists, isChecked));
    }
  }
}
