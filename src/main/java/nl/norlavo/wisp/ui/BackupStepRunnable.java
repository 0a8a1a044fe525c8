/*
 * Pushes restore-progress rows to the owner's step list. Step 0 updates row 0 with flag true and
 * row 1 with flag false, and any other step updates only row 3 with flag false.
 */
package nl.norlavo.wisp.ui;

import nl.norlavo.wisp.R;
import util.views.ChessRegistry;

public final class BackupStepRunnable implements Runnable {
    public final int step;
    public final ChessRegistry activity;

    public BackupStepRunnable(final ChessRegistry activity, final int step) {
        this.step = step;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Each call passes null and -1 unchanged; only the row index, flag and label string differ
        // between the cases.
        switch (this.step) {
            case 0:
                this.activity.owner.updateStep(0, true, this.activity.owner.getString(R.string.restore_step_opened), null, -1);
                this.activity.owner.updateStep(1, false, this.activity.owner.getString(R.string.restore_step_contacts), null, -1);
                break;
            default:
                this.activity.owner.updateStep(3, false, this.activity.owner.getString(R.string.restore_step_settings), null, -1);
                break;
        }
    }
}
