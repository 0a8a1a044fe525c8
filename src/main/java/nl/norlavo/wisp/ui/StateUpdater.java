/*
 * Runnable that changes the LinkState of the SoundPillController held as the holder's host, then
 * refreshes its UI.
 */
package nl.norlavo.wisp.ui;

import app.runner.LinkState;
import m.HostTask;

public final class StateUpdater implements Runnable {
    public final int variant;
    public final HostTask holder;

    public StateUpdater(HostTask holder, int i) {
        this.variant = i;
        this.holder = holder;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.variant) {
            case 0:
                SoundPillController soundPillController = (SoundPillController) this.holder.host;
                LinkState linkState = soundPillController.state;
                // Variant 0 sets level 11 only when the state is unconfirmed and not at level 4;
                // otherwise it changes nothing.
                if (!linkState.confirmed && linkState.level != 4) {
                    linkState.level = 11;
                    soundPillController.refreshUi();
                    return;
                }
                return;
            default:
                // Any other variant releases the player first, then resets active and confirmed
                // and sets level 7.
                SoundPillController soundPillController2 = (SoundPillController) this.holder.host;
                soundPillController2.releasePlayer();
                LinkState linkState2 = soundPillController2.state;
                linkState2.active = false;
                linkState2.confirmed = false;
                linkState2.level = 7;
                soundPillController2.refreshUi();
                return;
        }
    }
}
