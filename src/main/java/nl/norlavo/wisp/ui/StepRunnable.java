/*
 * Runs a deferred action for a SoundPillController, chosen by kind: a state change, opening this
 * app's page in system settings, or starting a recording.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.runner.LinkState;

/** Runs one of the sound pill's deferred actions. */
public final class StepRunnable implements Runnable {
    public final int kind;
    public final SoundPillController host;

    public StepRunnable(SoundPillController host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override public void run() {
        switch (kind) {
            case 0 -> {
                LinkState s = host.state;
                // Level 12 is set only if the level is still 2 when this runs, so a state reached
                // in the meantime is kept.
                if (s.level == 2) {
                    s.level = 12;
                    host.refreshUi();
                }
            }
            case 1 -> {
                Context c = host.context;
                Intent i = new Intent(
                        "android.settings.APPLICATION_DETAILS_SETTINGS",
                        Uri.fromParts("package", c.getPackageName(), null));
                c.startActivity(i);
            }
            default -> host.startRecording();
        }
    }
}
