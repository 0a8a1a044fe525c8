package nl.norlavo.wisp.ui;

import android.view.View;

import nl.norlavo.wisp.engine.PendingAutomatic;

// Tap handler that runs a ThreadAction for the entry on the activity's background executor.
// Mode 0 starts the action with argument 1, any other mode with argument 0.
public final class ThreadActionClickListener implements View.OnClickListener {
    public final int mode;
    public final ThreadActivity activity;
    public final PendingAutomatic action;

    public ThreadActionClickListener(ThreadActivity activity, PendingAutomatic action, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        // Only mode 0 passes argument 1; every other mode, negative ones included, passes 0. The
        // tap itself only queues the action; it runs later on the background executor.
        switch (mode) {
            case 0:
                activity.backgroundExecutor.execute(new ThreadAction(activity, action, 1));
                break;
            default:
                activity.backgroundExecutor.execute(new ThreadAction(activity, action, 0));
                break;
        }
    }
}
