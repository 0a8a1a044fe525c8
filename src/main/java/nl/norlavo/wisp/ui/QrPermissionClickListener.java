/*
 * Handles the buttons of a dialog in the QR exchange screen, and kind selects the action. Kind 0
 * continues without a code, moves the activity to a state that depends on whether it has already
 * shared, and redraws. Any other kind stores allow_sharing as true.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.content.DialogInterface;

public final class QrPermissionClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final QrExchangeActivity activity;

    public QrPermissionClickListener(QrExchangeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        int kind = this.kind;
        QrExchangeActivity activity = this.activity;
        switch (kind) {
            case 0:
                activity.withoutCode = true;
                // Sets state 7 when shared is already set and 2 otherwise. updateUi must follow so
                // the screen shows the new state.
                activity.state = activity.shared ? 7 : 2;
                activity.updateUi();
                return;
            default:
                Context applicationContext = activity.getApplicationContext();
                // apply() writes in the background. The activity's state and screen are left
                // unchanged here.
                applicationContext.getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).edit().
                        putBoolean("allow_sharing", true).apply();
                return;
        }
    }
}
