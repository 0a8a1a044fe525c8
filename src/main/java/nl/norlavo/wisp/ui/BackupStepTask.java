/*
 * Runs one small step on the backup screen, chosen by the kind given at construction: status
 * messages for failed creation, failed reading or a saved backup, turning the buttons off, and
 * building or dismissing the restore progress dialog. Kinds 1 and 5 only turn the buttons off,
 * kinds 2 and 6 also report a failure, and any kind not listed, including a negative one, falls to
 * the default and reports the backup as saved. Kinds 3 and 4 share pendingDialog, so kind 4 only
 * has something to dismiss after kind 3 has run.
 */
package nl.norlavo.wisp.ui;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.appcompat.app.AlertController.AlertParams;
import nl.norlavo.wisp.R;

public final class BackupStepTask implements Runnable {
    public final int kind;
    public final BackupActivity activity;

    public BackupStepTask(BackupActivity backupActivity, int i) {
        this.kind = i;
        this.activity = backupActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        BackupActivity backupActivity = this.activity;
        switch (i) {
            case 0:
                backupActivity.showStatus(backupActivity.getString(R.string.backup_create_failed));
                return;
            case 1:
                backupActivity.setButtonsEnabled(false);
                return;
            case 2:
                backupActivity.setButtonsEnabled(false);
                backupActivity.showStatus(backupActivity.getString(R.string.backup_read_failed));
                return;
            case 3:
                BackupActivity backupActivity2 = this.activity;
                View view = backupActivity2.getLayoutInflater().inflate(R.layout.dialog_restore_progress, null);
                backupActivity2.stepsContainer = (LinearLayout) view.findViewById(R.id.restore_steps);
                // Four step rows are inflated into restore_steps, matching the four updateStep
                // calls below with indexes 0 to 3; changing the count means changing those calls
                // too.
                for (int i6 = 0; i6 < 4; i6++) {
                    backupActivity2.getLayoutInflater().inflate(R.layout.item_setup_step, backupActivity2.stepsContainer, true);
                }
                // Each row starts with false, no extra text and -1 as its last argument, with only
                // its label taken from the string resources.
                backupActivity2.updateStep(0, false, backupActivity2.getString(R.string.restore_step_opening), null, -1);
                backupActivity2.updateStep(1, false, backupActivity2.getString(R.string.restore_step_contacts), null, -1);
                backupActivity2.updateStep(2, false, backupActivity2.getString(R.string.restore_step_messages), null, -1);
                backupActivity2.updateStep(3, false, backupActivity2.getString(R.string.restore_step_settings), null, -1);
                MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(backupActivity2);
                alertBuilder.setTitle(R.string.restore_progress_title);
                AlertParams dialogParams = alertBuilder.P;
                dialogParams.mView = view;
                // The dialog is not cancelable, so back presses and outside taps leave it open and
                // only code can close it.
                dialogParams.mCancelable = false;
                // The dialog is shown and kept as pendingDialog, which kind 4 dismisses on failure.
                backupActivity2.pendingDialog = alertBuilder.show();
                return;
            case 4:
                // The progress dialog from kind 3 is dismissed first, then the read failure is
                // reported.
                backupActivity.dismissPendingDialog();
                backupActivity.showStatus(backupActivity.getString(R.string.backup_read_failed));
                return;
            case 5:
                backupActivity.setButtonsEnabled(false);
                return;
            case 6:
                backupActivity.setButtonsEnabled(false);
                backupActivity.showStatus(backupActivity.getString(R.string.backup_create_failed));
                return;
            default:
                backupActivity.showStatus(backupActivity.getString(R.string.backup_saved));
                return;
        }
    }
}
