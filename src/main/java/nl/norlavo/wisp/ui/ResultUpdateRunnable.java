/*
 * Follow-up steps for three callers, each with its own constructor that fixes the mode:
 * VoiceRecordTouchListener (0), MusicActivity (1) and ThreadActivity (2). The router, payload,
 * extra, num and flag fields hold different types for each mode and are cast back in run. Mode 0
 * waits for a thread, encodes the recorded samples and posts the note with its waveform to the
 * listener's handler as an ActionTask. Modes 1 and 2 write to views, so they must run on the main
 * thread; PasteProcessRunnable provides that for mode 2 through runOnUiThread.
 */
package nl.norlavo.wisp.ui;

import android.widget.Toast;

import java.util.Arrays;

import app.features.ActionTask;
import app.sms.MessageUtils;
import app.util.ActionKind;
import app.synth.Genre;
import app.synth.Song;
import app.synth.Song2;
import app.voice.AudioProcessor;
import app.voice.VoiceNote;
import app.voice.VoiceRecorder;
import camera.util.AndroidUtils;
import nl.norlavo.wisp.R;

// UI-side follow-up picked by mode: 0 finishes a recorded voice note, 1 shows the song details,
// anything else reports the outcome of a paste.
public final class ResultUpdateRunnable implements Runnable {
    public final int mode;
    public final int num;
    public final Object router;
    public final Object payload;
    public final boolean flag;
    public final Object extra;

    @Override // java.lang.Runnable
    public final void run() {
        float[] waveform;
        switch (this.mode) {
            case 0:
                VoiceRecordTouchListener pairingSession = (VoiceRecordTouchListener) this.router;
                Thread thread = (Thread) this.payload;
                VoiceRecorder voiceRecorder = (VoiceRecorder) this.extra;
                boolean z = this.flag;
                int i = this.num;
                try {
                    // Blocks until the given thread ends before the recorder's buffer is read. An
                    // interrupt restores the interrupt flag, and the note is still encoded from
                    // the samples present.
                    thread.join();
                } catch (InterruptedException unused) {
                    Thread.currentThread().interrupt();
                }
                // Only the first sampleCount samples are copied and preprocessed with the
                // recorder's options, then encoded at the listener's sample rate with the flag.
                VoiceNote voiceNote = MessageUtils.encodeVoice(AudioProcessor.preprocess(Arrays.copyOf(voiceRecorder.buffer, voiceRecorder.sampleCount), voiceRecorder.options), pairingSession.sampleRate, z);
                // A note with no frames gets a null waveform instead of being decoded.
                if (voiceNote.frameCount == 0) {
                    waveform = null;
                } else {
                    waveform = AndroidUtils.computeWaveform(MessageUtils.decodeVoice(voiceNote));
                }
                pairingSession.handler.post(new ActionTask(pairingSession, i, voiceNote, waveform));
                return;
            case 1:
                MusicActivity musicActivity = (MusicActivity) this.router;
                Song2 song2 = (Song2) this.payload;
                Song song = (Song) this.extra;
                int i2 = this.num;
                boolean z2 = this.flag;
                // Results for a song that is no longer current are dropped, so a slow load cannot
                // overwrite the details of a newer selection.
                if (!song2.equals(musicActivity.currentSong)) {
                    return;
                }
                Genre fromCode = Genre.fromCode(song2.style);
                // An unknown style code gives a null Genre and an empty label; num is rendered
                // through formatTime.
                musicActivity.songDetails.setText(musicActivity.getString(R.string.music_details, fromCode != null ? fromCode.label : "", Integer.valueOf(song.bpm), MusicActivity.formatTime(i2)));
                musicActivity.liked = z2;
                musicActivity.updateLikeButton();
                return;
            default:
                ThreadActivity threadActivity = (ThreadActivity) this.router;
                String str = (String) this.payload;
                int i3 = this.num;
                boolean z3 = this.flag;
                String str2 = (String) this.extra;
                // A destroyed activity gets no toast and no text change.
                if (threadActivity.isDestroyed()) {
                    return;
                }
                // When the contact has a display name, the messages use it in place of the
                // address.
                String str3 = threadActivity.contactName;
                if (str3 != null) {
                    str = str3;
                }
                // ActionKind.ordinal maps the status posted by PasteProcessRunnable. Results 1, 2
                // and 3 are handled, and any other value shows nothing.
                int g = ActionKind.ordinal(i3);
                if (g == 1) {
                    Toast.makeText(threadActivity, R.string.paste_waiting, Toast.LENGTH_LONG).show();
                    return;
                }
                if (g != 2) {
                    if (g != 3) {
                        return;
                    }
                    // With result 3 and the flag set, the pasted text is joined onto the input
                    // field's text and the cursor moves to the end; with the flag unset, a toast
                    // is shown instead.
                    if (!z3) {
                        Toast.makeText(threadActivity, R.string.paste_not_hibbem, Toast.LENGTH_LONG).show();
                        return;
                    }
                    String obj2 = threadActivity.inputField.getText().toString();
                    threadActivity.inputField.setText(app.messaging.MessageUtils.joinLines(obj2, str2));
                    threadActivity.inputField.setSelection(threadActivity.inputField.getText().length());
                    return;
                }
                // Result 2 names the contact, or the address when no name is known.
                Toast.makeText(threadActivity, threadActivity.getString(R.string.paste_not_opened, str), Toast.LENGTH_LONG).show();
                return;
        }
    }

    public ResultUpdateRunnable(VoiceRecordTouchListener pairingSession, Thread thread, VoiceRecorder voiceRecorder, boolean z, int i) {
        this.mode = 0;
        this.router = pairingSession;
        this.payload = thread;
        this.extra = voiceRecorder;
        this.flag = z;
        this.num = i;
    }

    public ResultUpdateRunnable(MusicActivity musicActivity, Song2 song2, Song song, int i, boolean z) {
        this.mode = 1;
        this.router = musicActivity;
        this.payload = song2;
        this.extra = song;
        this.num = i;
        this.flag = z;
    }

    /**
     * Takes its arguments in the same order as PasteProcessRunnable: status, address, pasted text,
     * activity, flag.
     */
    public ResultUpdateRunnable(int i, String str, String str2, ThreadActivity threadActivity, boolean z) {
        this.mode = 2;
        this.router = threadActivity;
        this.payload = str;
        this.num = i;
        this.flag = z;
        this.extra = str2;
    }
}
