/*
 * Dialog button handler that reads the dialog's checkbox when the button is clicked. It then
 * queues a ContextActionRunnable on the activity executor with that choice and the stored context,
 * chat info and label.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.google.android.material.checkbox.MaterialCheckBox;

import app.chat.ChatInfo;

/** Runs the confirmed action with the state of the dialog's checkbox. */
public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final MaterialCheckBox checkBox;
    public final Context context;
    public final ChatInfo listener;
    public final String label;

    public ConfirmDialogClickListener(MainActivity activity, MaterialCheckBox checkBox, Context context, ChatInfo listener, String label) {
        this.activity = activity;
        this.checkBox = checkBox;
        this.context = context;
        this.listener = listener;
        this.label = label;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The checkbox is read at click time, so the tick state at the moment of confirming is
        // what gets passed on.
        boolean banNumber = checkBox.isChecked();
        // The work goes to the executor instead of running inside the dialog's click callback.
        activity.executor.execute(new ContextActionRunnable(activity, context, listener, banNumber, label));
    }
}
