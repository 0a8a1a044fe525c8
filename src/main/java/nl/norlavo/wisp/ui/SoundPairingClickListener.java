/*
 * Handles the sound-pairing screen's buttons, with the action chosen by caseIndex at construction.
 * Several actions change SoundPairingActivity's shared state, such as its session, pairingState,
 * audible flag and error text, then redraw with updateUi. Longer work goes to the activity's
 * executor as tasks. Starting a scan needs the RECORD_AUDIO permission and then the GgWave native
 * library, checked in that order.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.view.View;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.nearby.GgWave;

public final class SoundPairingClickListener implements View.OnClickListener {
    public final int caseIndex;
    public final SoundPairingActivity activity;

    public SoundPairingClickListener(SoundPairingActivity context, int i) {
        this.caseIndex = i;
        this.activity = context;
    }

    @Override
    public final void onClick(View view) {
        boolean nowInaudible;

        final SoundPairingActivity context = activity;

        switch (caseIndex) {
            case 0:
                context.stopSession();
                // The session is stopped before the ActivityRunnable is queued on the executor of
                // the listener's host activity.
                m.HostTask stateListener = context.stateListener;
                SoundPairingActivity activity = (SoundPairingActivity) stateListener.host;
                Context appContext = activity.getApplicationContext();
                activity.executor.execute(new ActivityRunnable(stateListener, appContext, true, 8));
                return;
            case 1:
                // The old error is hidden first so a retry starts clean; it reappears only if the
                // library fails to load.
                context.errorText.setVisibility(View.GONE);

                if (context.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                    if (!GgWave.loadLibrary()) {
                        String missingLibraryText = context.getString(R.string.game_link_unavailable);
                        context.errorText.setText(missingLibraryText);
                        context.errorText.setVisibility(View.VISIBLE);
                    } else {
                        Context applicationContext = context.getApplicationContext();
                        context.executor.execute(new UiTask(context, applicationContext, 29));
                    }
                } else {
                    // Ask for the microphone first
                    context.scanLauncher.launch("android.permission.RECORD_AUDIO");
                }
                return;
            case 2:
                context.finish();
                return;
            case 3:
                context.stopSession();
                // pairingState becomes 1 after the session stops, and updateUi redraws for that
                // state.
                context.pairingState = 1;
                context.updateUi();
                return;
            case 4:
                String n = context.safetyNumber;
                Context ctx = context.getApplicationContext();
                // safetyNumber is read on the UI thread and passed to DispatchTask along with the
                // application context.
                context.executor.execute(new DispatchTask(context, ctx, n, 16));
                return;
            case 5:
                context.finish();
                return;
            case 6:
                AudioManager audioManager = (AudioManager) context.getSystemService("audio");
                audioManager.adjustStreamVolume(3, 0, 1);
                return;
            default:
                nowInaudible = !context.audible;
                context.audible = nowInaudible;
                // The new audible value is copied into the running session so sending follows the
                // toggle; with no session, only the flag changes.
                if (context.pairingSession != null) {
                    context.pairingSession.sendingActive = nowInaudible;
                }
                context.updateUi();
        }
    }
}
