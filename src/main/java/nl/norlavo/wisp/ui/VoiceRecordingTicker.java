/*
 * Polling loop that reposts itself through the given Handler until a note lands in slot or the
 * dialog closes. Each tick reads the recorder's counters, then shows the elapsed seconds and a
 * cost hint.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import app.voice.VoiceNote;
import app.voice.VoiceRecorder;
import nl.norlavo.wisp.R;

/**
 * Ticks once per 200 ms while the recording dialog is showing and no voice note has been captured
 * yet, updating the elapsed duration and estimated send cost, and clicking the start button once
 * the recording limit is reached.
 */
public final class VoiceRecordingTicker implements Runnable {

    /**
     * One-element array shared with other code; a non-null entry stops the loop.
     */
    public final VoiceNote[] slot;
    public final AlertDialog dialog;
    public final VoiceRecorder recorder;
    public final int opusByteCap;
    public final TextView durationView;
    public final Activity activity;
    public final Button startButton;
    public final Handler handler;

    public VoiceRecordingTicker(VoiceNote[] slot, AlertDialog dialog, VoiceRecorder recorder,
            int opusByteCap,
            TextView durationView, Activity activity, Button startButton, Handler handler) {
        this.slot = slot;
        this.dialog = dialog;
        this.recorder = recorder;
        this.opusByteCap = opusByteCap;
        this.durationView = durationView;
        this.activity = activity;
        this.startButton = startButton;
        this.handler = handler;
    }

    @Override
    public final void run() {
        // This check comes first, so a tick after capture or dismissal ends the loop without
        // touching any views.
        if (slot[0] != null || !dialog.isShowing()) return;
        // Integer steps truncate: 48000 samples give 48000 / 320 = 150, times 40 is 6000, and
        // divided by 1000 is 6 seconds.
        int duration = recorder.sampleCount / 320 * 40 / 1000;
        // With trim on and no speech detected, bytes is 0, so the hint shows no cost.
        int bytes = !recorder.speechDetected && recorder.options.trim ? 0
                : recorder.blockCount;
        // A zero count skips encodedSize and shows a cost of 0; cost also picks the plural form.
        int cost = bytes == 0 ? 0 : VoiceNote.encodedSize(opusByteCap, bytes);
        durationView.setText(activity.getString(R.string.voice_recording_info,
                duration, activity.getResources().getQuantityString(
                        R.plurals.cost_hint_texts, cost, cost)));
        // By the formula above, the limit works out to 120000 / 320 * 40 / 1000 = 15 seconds; this
        // tick clicks start and returns without reposting.
        if (recorder.sampleCount >= 120000) {
            startButton.performClick();
            return;
        }
        // Reposting this same instance keeps a single chain of ticks going.
        handler.postDelayed(this, 200);
    }
}
