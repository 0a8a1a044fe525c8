package listeners;

import android.view.View;

import app.color.DispatchRunnable;
import nl.norlavo.wisp.ui.ThreadActivity;

/**
 * OK on the over-the-monthly-limit banner (kind 3): hides the warning for this month, for the SIM
 * index given or, when it is negative, for the total count.
 */
public final class IntClick implements View.OnClickListener {
    public final ThreadActivity activity;
    public final int value;
    public final int kind;

    public IntClick(ThreadActivity activity, int value, int kind) {
        this.activity = activity;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        activity.backgroundExecutor.execute(new DispatchRunnable(activity, value, 7));
    }
}
