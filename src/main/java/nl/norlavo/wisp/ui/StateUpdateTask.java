/*
 * Applies a boolean to the LinkState of the SoundPillController held by a HostTask, then refreshes
 * its UI. Kind 0 sets confirmed and moves level to match; any other kind only sets locked.
 */
package nl.norlavo.wisp.ui;

import m.HostTask;
import app.runner.LinkState;
import app.runner.SoundLink;

public final class StateUpdateTask implements Runnable {

    public final int kind;
    public final boolean enabled;
    public final HostTask holder;

    public StateUpdateTask(final HostTask holder, final boolean enabled, final int kind) {
        this.kind = kind;
        this.holder = holder;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                final SoundPillController soundPillController = (SoundPillController)this.holder.host;
                final LinkState state = soundPillController.state;
                // confirmed2 is true only when enabled is set and a player exists; enabled true
                // with a null player gives false.
                final boolean b = soundPillController.player != null;
                final boolean confirmed = state.confirmed;
                final boolean enabled = this.enabled;
                final boolean confirmed2 = enabled && b;
                state.confirmed = confirmed2;
                // When confirmed, level becomes 3 unless it is 4; when not, levels 3, 5 and 6 drop
                // to 2 and others stay as they are.
                if (confirmed2 && state.level != 4) {
                    state.level = 3;
                }
                else if (!confirmed2) {
                    final int level = state.level;
                    if (level == 3 || level == 5 || level == 6) {
                        state.level = 2;
                    }
                }
                // Only a change from not confirmed to confirmed queues DispatchTask kind 15 on
                // ioExecutor with the application context and active player; a repeated true, or
                // no active player, queues nothing.
                if (confirmed2 && !confirmed) {
                    final SoundLink activePlayer = soundPillController.activePlayer();
                    if (activePlayer != null) {
                        soundPillController.ioExecutor.execute(new DispatchTask(soundPillController, soundPillController.context.getApplicationContext(), activePlayer, 15));
                    }
                }
                soundPillController.refreshUi();
                return;
            }
            default: {
                final SoundPillController soundPillController2 = (SoundPillController)this.holder.host;
                soundPillController2.state.locked = this.enabled;
                soundPillController2.refreshUi();
                return;
            }
        }
    }
}
