/*
 * Runs one of two backup steps, chosen by caseIndex. Index 0 passes the bytes to the activity's
 * runWithYubikey with a BackupCallback. Any other index restores the activity's pendingSecret from
 * them.
 */
package nl.norlavo.wisp.ui;

public final class BackupDataTask implements Runnable {
    public final int caseIndex;
    public final BackupActivity activity;
    public final byte[] data;

    public BackupDataTask(BackupActivity backupActivity, byte[] bytes, int i) {
        this.caseIndex = i;
        this.activity = backupActivity;
        this.data = bytes;
    }

    @Override
    public final void run() {
        int i = this.caseIndex;
        byte[] byteArray = this.data;

        BackupActivity backupActivity = activity;

        // pendingSecret is read when run executes, not when the task is built.
        switch (i) {
            case 0:
                backupActivity.runWithYubikey(byteArray, new BackupCallback(backupActivity, 0));
                return;
            default:
                // Any other case restores the stored pendingSecret using the given bytes.
                backupActivity.restoreBackup(backupActivity.pendingSecret, byteArray);
        }
    }
}
