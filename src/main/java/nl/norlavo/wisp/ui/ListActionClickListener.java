/*
 * Dialog button handler for a list screen that picks one of two ListStore actions by the mode
 * fixed at construction, reading the activity's address and listId at click time.
 */
package nl.norlavo.wisp.ui;

import android.content.DialogInterface;

import java.util.concurrent.ExecutorService;


public final class ListActionClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final ListActivity activity;

    public ListActionClickListener(ListActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The loop never repeats, because both branches return on the first pass.
        for (ListActivity owner = this.activity; ; ) {
            ListActivity target = owner;
            switch (mode) {
                case 0:
                    // Mode 0 submits a load for this list, with a DeselectAllConsumer as its
                    // callback.
                    app.features.ListStore.submitLoad(target, target.address, target.listId, new DeselectAllConsumer());
                    return;
                default:
                    String recipientId = target.address;
                    int listId = target.listId;
                    @SuppressWarnings("unused")
                    ExecutorService executorService = app.features.ListStore.loadExecutor;
                    // Any other mode queues a task on ListStore.loadExecutor, and that task
                    // receives the application context rather than the activity.
                    app.features.ListStore.loadExecutor.execute(new androidx.activity.l_2(target.getApplicationContext(), recipientId, listId, 4));
                    return;
            }
        }
    }
}
