package util.views;

import nl.norlavo.wisp.ui.BackupActivity;
import nl.norlavo.wisp.ui.ProgressUpdateRunnable;

/**
 * Reports how far a restore from a backup file has come to the backup screen that runs it. The
 * restore runs on the screen's executor; each report is posted to the main thread.
 */
public final class ChessRegistry {
    public final BackupActivity owner;
    /** The last percentage posted, so the screen gets one update per percent and not per message. */
    private int lastPercent = -1;

    public ChessRegistry(BackupActivity owner) {
        this.owner = owner;
    }

    /** Restore step 2 (messages): {@code done} of {@code total} written. */
    public void reportProgress(int done, int total) {
        int percent = total == 0 ? 100 : (int) (done * 100L / total);
        if (percent == lastPercent && done != total) {
            return;
        }
        lastPercent = percent;
        owner.postToMain(new ProgressUpdateRunnable(this, done, total, percent, 0));
    }
}
