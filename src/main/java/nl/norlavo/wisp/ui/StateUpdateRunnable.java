/*
 * Records the result of one step on the sound pill's link state and redraws it.
 */
package nl.norlavo.wisp.ui;

import app.runner.LinkState;

import m.HostTask;

/** Sets the link state level from the outcome of a step. */
public final class StateUpdateRunnable implements Runnable {
    public final HostTask holder;
    public final boolean success;
    public final int index;
    public final int count;

    public StateUpdateRunnable(HostTask holder, boolean success, int index, int count) {
        this.holder = holder;
        this.success = success;
        this.index = index;
        this.count = count;
    }

    @Override public void run() {
        SoundPillController c = (SoundPillController) holder.host;
        LinkState s = c.state;
        // A success on the last step, such as index 2 of count 3, sets level 5. An earlier success
        // sets 4, and a failure sets 6.
        if (success) s.level = index + 1 == count ? 5 : 4; else s.level = 6;
        c.refreshUi();
    }
}
