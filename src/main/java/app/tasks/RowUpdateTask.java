package app.tasks;

import android.app.Activity;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import nl.norlavo.wisp.R;

/**
 * The countdown of an opened secret (kind 5): shows the seconds left under the title once a
 * second, and closes the dialog when they run out. refresh[0] is this task, so it can post itself
 * again; more time is added by raising secondsLeft[0].
 */
public final class RowUpdateTask implements Runnable {
    public final int[] secondsLeft;
    public final AlertDialog dialog;
    public final TextView subtitle;
    public final Activity activity;
    public final Handler handler;
    public final Runnable[] refresh;
    public final int kind;

    public RowUpdateTask(int[] secondsLeft, AlertDialog dialog, TextView subtitle, Activity activity, Handler handler,
                         Runnable[] refresh, int kind) {
        this.secondsLeft = secondsLeft;
        this.dialog = dialog;
        this.subtitle = subtitle;
        this.activity = activity;
        this.handler = handler;
        this.refresh = refresh;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (secondsLeft[0] <= 0) {
            dialog.dismiss();
            return;
        }
        subtitle.setText(activity.getString(R.string.secret_seconds_left, secondsLeft[0]));
        secondsLeft[0]--;
        handler.postDelayed(refresh[0], 1000);
    }
}
