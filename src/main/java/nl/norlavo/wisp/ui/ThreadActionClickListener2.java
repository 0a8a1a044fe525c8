/*
 * Dialog button handler that queues a ThreadActionTask2 on the activity's backgroundExecutor, with
 * task code 10 for mode 0 and 14 for any other mode.
 */
package nl.norlavo.wisp.ui;

import android.content.DialogInterface;

public final class ThreadActionClickListener2 implements DialogInterface.OnClickListener {

    public final int mode;
    public final ThreadActivity activity;

    public ThreadActionClickListener2(ThreadActivity threadActivity, int mode) {
        this.mode = mode;
        this.activity = threadActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The which argument is not consulted, and the loop never repeats because both branches
        // return on the first pass.
        for (ThreadActivity owner = this.activity; ; ) {
            ThreadActivity target = owner;
            switch (mode) {
                case 0:
                    target.backgroundExecutor.execute(new ThreadActionTask2(target, 10));
                    return;
                default:
                    target.backgroundExecutor.execute(new ThreadActionTask2(target, 14));
                    return;
            }
        }
    }
}
