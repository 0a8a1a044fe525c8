/*
 * Runnable that reports a failed restore by handing the BackupException's code to the backup
 * activity's error display.
 */
package nl.norlavo.wisp.ui;

import nl.norlavo.wisp.crypto.BackupException;

// 0: show the result · otherwise: close the pending dialog, then show the result.
public final class BackupResultRunnable implements Runnable {

    public final BackupActivity activity;
    public final int mode;
    public final BackupException result;

    public BackupResultRunnable(BackupActivity activity, BackupException result, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        int m = this.mode;
        // Each mode reads exc.code, so result must be non-null whatever the mode.
        BackupException exc = this.result;
        BackupActivity ba = this.activity;
        switch (m) {
            case 0:
                ba.showRestoreError(exc.code);
                break;
            default:
                // The dialog is dismissed before the error is shown, which is what separates this
                // mode from mode 0.
                ba.dismissPendingDialog();
                ba.showRestoreError(exc.code);
                break;
        }
    }
}
