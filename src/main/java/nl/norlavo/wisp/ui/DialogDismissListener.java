package nl.norlavo.wisp.ui;

import android.view.View;

import widgets.AppDialog;

/**
 * Every mode only dismisses the dialog, so the mode makes no difference in behaviour.
 */
public final class DialogDismissListener implements View.OnClickListener {
    public final int mode;
    public final AppDialog dialog;
    public DialogDismissListener(AppDialog dialog, int mode) {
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
