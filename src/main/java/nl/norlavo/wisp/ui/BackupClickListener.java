/*
 * Handles the clicks of two backup buttons; the kind passed at construction picks the action, with
 * 0 starting a backup and any other value opening the document picker.
 */
package nl.norlavo.wisp.ui;

import android.view.View;

import java.security.SecureRandom;

import app.delegate.TaskDispatcher;
import app.math.BackupCodec;
import app.math.WispUtils;
import nl.norlavo.wisp.R;

public final class BackupClickListener implements View.OnClickListener {
    public final int kind;
    public final BackupActivity activity;

    public BackupClickListener(BackupActivity backupActivity, int i) {
        this.kind = i;
        this.activity = backupActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.kind;
        BackupActivity backupActivity = this.activity;
        switch (i) {
            case 0:
                backupActivity.setButtonsEnabled(true);
                // When the switch is on, 32 bytes from SecureRandom go both to runWithYubikey and
                // to the TaskDispatcher passed with them, so both get the same bytes; otherwise
                // the work goes to the activity's executor.
                if (backupActivity.yubikeySwitch.isChecked()) {
                    SecureRandom random = new SecureRandom();
                    byte[] magic = BackupCodec.magic;
                    byte[] bArr = new byte[32];
                    random.nextBytes(bArr);
                    backupActivity.runWithYubikey(bArr, new TaskDispatcher(backupActivity, 6, bArr));
                    return;
                }
                backupActivity.executor.execute(new androidx.emoji2.text.l_2(backupActivity, null, null, 19));
                return;
            default:
                // Without the default SMS role, only a status message is shown and the picker is
                // not launched.
                if (!WispUtils.isSmsRoleHeld(backupActivity)) {
                    backupActivity.showStatus(backupActivity.getString(R.string.backup_needs_default));
                    return;
                } else {
                    backupActivity.saveLauncher.launch(new String[]{"*/*"});
                    return;
                }
        }
    }
}
