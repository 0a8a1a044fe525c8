/*
 * Applies a progress update for one of two screens, picked by mode. Mode 0 updates step 2 of the
 * restore screen held by the ChessRegistry's owner with a count line, and marks the step done when
 * count equals total. Any other mode drives the sound-pairing progress bar and status text, but
 * only while pairingState is 2.
 */
package nl.norlavo.wisp.ui;

import android.view.View;

import nl.norlavo.wisp.R;
import util.views.ChessRegistry;

public final class ProgressUpdateRunnable implements Runnable {
  public final int mode;

  public final Object owner;

  public final int count;

  public final int total;

  public final int index;

  public ProgressUpdateRunnable(Object owner, int count, int total, int index, int mode) {
    this.mode = mode;
    this.owner = owner;
    this.count = count;
    this.total = total;
    this.index = index;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0: {
        final var registry = (ChessRegistry) this.owner;
        int messages = count;
        int total = this.total;
        int index = this.index;
        // Example: 40 of 40 marks the step done and passes -1 instead of index; 12 of 40 leaves it
        // open and passes index.
        registry.owner
            .updateStep(
                2,
                messages == total,
                registry.owner.getString(R.string.restore_step_messages),
                registry.owner
                    .getString(R.string.restore_step_messages_count, messages, total),
                messages == total ? -1 : index);
        return;
      }
      default: {
        var activity = (SoundPairingActivity) ((m.HostTask) owner).host;
        int messages = count;
        int total = this.total;
        int phase = index;

        if (activity.pairingState != 2) {
          return;
        }
        // A count of 1 or a total of 0 switches to an indeterminate waiting bar and returns before
        // setMax could receive a zero total.
        if (messages == 1 || total == 0) {
          activity.progressBar.setIndeterminate(true);
          activity.statusPrefix = activity.getString(R.string.sound_waiting, activity.peerName);
          activity.updatePill();
          return;
        }
        // The bar is hidden while it leaves indeterminate mode and is shown again afterwards.
        if (activity.progressBar.isIndeterminate()) {
          activity.progressBar.setVisibility(View.INVISIBLE);
          activity.progressBar.setIndeterminate(false);
          activity.progressBar.setVisibility(View.VISIBLE);
        }
        activity.progressBar.setMax(total);
        activity.progressBar.setProgressCompat(
            phase,
            true);
        // A count of 2 means sending: the replay text when arrived is set, otherwise phase of
        // total. Any other count gets the receiving text; for example count 3, phase 5 and total
        // 20 show receiving 5 of 20.
        activity.statusPrefix =
            messages == 2
                ? activity.arrived
                    ? activity.getString(R.string.sound_playing_again, activity.peerName)
                    : activity.getString(R.string.sound_sending, phase, total)
                : activity.getString(R.string.sound_receiving, activity.peerName, phase, total);
        activity.updatePill();
      }
    }
  }
}
