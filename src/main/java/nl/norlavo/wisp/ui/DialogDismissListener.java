/*
 * Dismisses its dialog on click; every mode, the default included, does the same thing, so the
 * stored mode does not change behavior.
 */
package nl.norlavo.wisp.ui;

import android.view.View;

import android.app.Dialog;

public final class DialogDismissListener implements View.OnClickListener {
    public final int mode;
    public final Dialog dialog;
    public DialogDismissListener(Dialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                dialog.dismiss();
                break;
            case 1:
                dialog.dismiss();
                break;
            case 2:
                dialog.dismiss();
                break;
            default:
                dialog.dismiss();
        }
    }
}
