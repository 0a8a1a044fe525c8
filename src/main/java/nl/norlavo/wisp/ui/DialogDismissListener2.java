/*
 * Click listener that dismisses its dialog.
 */
package nl.norlavo.wisp.ui;

import android.app.Dialog;
import android.view.View;

public final class DialogDismissListener2 implements View.OnClickListener {
    public final int variant;
    public final Dialog dialog;

    public DialogDismissListener2(Dialog dialog, int i) {
        this.variant = i;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Case 0 and the default both dismiss, so any variant value gives the same result.
        switch (this.variant) {
            case 0:
                this.dialog.dismiss();
                return;
            default:
                this.dialog.dismiss();
                return;
        }
    }
}
