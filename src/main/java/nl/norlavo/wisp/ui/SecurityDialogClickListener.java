/*
 * Runs the action chosen by the option fixed at construction when a dialog button in
 * ContactSecurityActivity is clicked; the which argument is ignored. Option 0 opens identity
 * setup. Option 1 turns sharing on for the contact and reloads the safety number. Option 2 queues
 * a SecurityRunnable with mode 1, and any other value queues one with mode 0, both on the
 * activity's executor.
 */
package nl.norlavo.wisp.ui;

import android.content.DialogInterface;
import android.content.Intent;

import app.messaging.NotificationHelper;

public final class SecurityDialogClickListener implements DialogInterface.OnClickListener {
    public final int option;
    public final ContactSecurityActivity activity;

    public SecurityDialogClickListener(ContactSecurityActivity activity, int option) {
        this.option = option;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (option) {
            case 0:
                activity.startActivity(new Intent(activity, IdentitySetupActivity.class));
                break;
            case 1:
                NotificationHelper.setSharing(activity, activity.contactAddress, true);
                activity.loadSafetyNumber();
                break;
            case 2:
                activity.executor.execute(new SecurityRunnable(activity, 1));
                break;
            default:
                activity.executor.execute(new SecurityRunnable(activity, 0));
                break;
        }
    }
}
