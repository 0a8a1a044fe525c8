/*
 * Dispatches a click to one of three actions on a voice panel (`VoiceRecordTouchListener`) and its
 * host activity, chosen by the fixed `action` code. `onClick` reads the panel's `playing` flag,
 * `state`, and `voiceNote`, then calls `start2`, `executor`, or `setSource` on the host. Each call
 * goes through a cast to `AudioEngine`.
 */
package nl.norlavo.wisp.ui;

import android.view.View;

import nl.norlavo.wisp.R;
import app.voice.VoiceNote;

public final class ActionClickListener6 implements View.OnClickListener {
    public final int action;
    public final VoiceRecordTouchListener panel;
    public final androidx.appcompat.app.AppCompatActivity host;

    /**
     * The host is stored as an `AppCompatActivity`, so the passed `AudioEngine` must also be one
     * at runtime; otherwise this cast throws `ClassCastException`.
     */
    public ActionClickListener6(VoiceRecordTouchListener panel, AudioEngine host, int action) {
        this.action = action;
        this.panel = panel;
        this.host = (androidx.appcompat.app.AppCompatActivity) host;
    }

    @Override
    public void onClick(final View view) {
        switch (action) {
            case 0: {
                VoiceRecordTouchListener bar = this.panel;
                androidx.appcompat.app.AppCompatActivity h = this.host;
                // Action 0: when not playing and no note is held, the click does nothing.
                if (bar.playing) {
                    ((AudioEngine) h).start2();
                } else {
                    VoiceNote note = bar.voiceNote;
                    if (note != null) {
                        ((AudioEngine) h).executor().execute(new DispatchTask(bar, note, (AudioEngine) h));
                    }
                }
                return;
            }
            case 1: {
                VoiceRecordTouchListener bar = this.panel;
                // Action 1: in state 1 the recording is cancelled with the `voice_cancelled`
                // message; in any other state `start2` runs before `resetState`.
                if (bar.state == 1) {
                    bar.cancelRecording(R.string.voice_cancelled);
                } else {
                    ((AudioEngine) this.host).start2();
                    bar.resetState();
                }
                return;
            }
            // Any action other than 0 or 1 lands here.
            default: {
                VoiceRecordTouchListener bar = this.panel;
                // The note is read before `start2` and `resetState` run, so `setSource` gets the
                // note held at click time.
                VoiceNote note = bar.voiceNote;
                androidx.appcompat.app.AppCompatActivity h = this.host;
                ((AudioEngine) h).start2();
                bar.resetState();
                if (note != null) {
                    ((AudioEngine) h).setSource(note);
                }
            }
        }
    }
}
