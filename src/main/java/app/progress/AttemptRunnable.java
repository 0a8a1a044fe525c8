package app.progress;

import m.HostTask;
import nl.norlavo.wisp.ui.SoundPillController;

/**
 * Posted on the main thread before a text goes out over a sound link: kind 1 shows piece index + 1
 * of count as being sent on the pill.
 */
public final class AttemptRunnable implements Runnable {
    public final HostTask holder;
    public final int index;
    public final int count;
    public final int kind;

    public AttemptRunnable(HostTask holder, int index, int count, int kind) {
        this.holder = holder;
        this.index = index;
        this.count = count;
        this.kind = kind;
    }

    @Override
    public void run() {
        SoundPillController controller = (SoundPillController) holder.host;
        controller.state.level = SoundPillController.LEVEL_SENDING;
        controller.progress = new int[] {index + 1, Math.max(1, count)};
        controller.refreshUi();
    }
}
