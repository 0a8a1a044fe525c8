/*
 * Sets ThreadActivity's SIM slot index and whether it is fixed, so both values are in place before
 * updateSendButtons runs.
 */
package nl.norlavo.wisp.ui;

public final class ThreadStateTask implements Runnable {
    public final ThreadActivity activity;
    public final int index;
    public final boolean flag;

    public ThreadStateTask(ThreadActivity threadActivity, int i, boolean z) {
        this.activity = threadActivity;
        this.index = i;
        this.flag = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ThreadActivity threadActivity = this.activity;
        threadActivity.simSlot = this.index;
        threadActivity.simFixed = this.flag;
        threadActivity.updateSendButtons();
    }
}
