/*
 * Connects the backup screen's pickers and byte producers to its executor, with the mode choosing
 * the behaviour. onBytes queues a BackupDataTask in mode 1 for whatever bytes arrive. In mode 1,
 * onActivityResult takes activity.pendingBackup once and hands it, with the picked URI, to a task.
 * In other modes it enables the buttons and queues a task for the picked URI.
 */
package nl.norlavo.wisp.ui;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

/** Cases: 1 = write the pending backup bytes to the picked URI, other = load from the picked URI. */
public final class BackupCallback implements ByteCallback, ActivityResultCallback {
    public final int mode;
    public final BackupActivity activity;

    public BackupCallback(BackupActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onBytes(byte[] bytes) {
        // The received bytes are never handled on the calling thread; they always go to the
        // activity executor.
        activity.executor.execute(new BackupDataTask(activity, bytes, 1));
    }

    @Override
    public void onActivityResult(Object data) {
        switch (mode) {
            case 1:
                Uri uri2 = (Uri) data;
                byte[] pendingData = activity.pendingBackup;
                // Clearing the field before the null check means a later result can never reuse
                // the same bytes.
                activity.pendingBackup = null;
                if (uri2 == null || pendingData == null) {
                    // A cancelled picker (null URI) or missing pending bytes writes nothing, and
                    // the buttons are disabled.
                    activity.setButtonsEnabled(false);
                } else {
                    activity.executor.execute(new androidx.emoji2.text.l_2(activity, uri2, pendingData, 18));
                }
                break;
            default:
                Uri uri1 = (Uri) data;
                // A cancelled pick gives null, and then the button state is left as it was.
                if (uri1 == null) break;
                activity.setButtonsEnabled(true);
                activity.executor.execute(new androidx.activity.RunnableDispatcher(activity, 19, uri1));
                break;
        }
    }
}
