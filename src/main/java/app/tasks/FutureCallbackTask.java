package app.tasks;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import app.voice.VoiceNote;
import app.voice.VoiceRecorder;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.ui.VoiceRecordTouchListener;

/**
 * A task on the main thread; kind 5, the only one, is the meter of a hold-to-record recording:
 * every 200 ms it shows the elapsed time and what the note would cost, and it finishes the
 * recording once it is full.
 */
public final class FutureCallbackTask implements Runnable {
    public final Object target;
    public final Object value;
    public final boolean flag;
    public final int kind;

    public FutureCallbackTask(Object target, Object value, boolean flag, int kind) {
        this.target = target;
        this.value = value;
        this.flag = flag;
        this.kind = kind;
    }

    @Override
    public void run() {
        VoiceRecordTouchListener listener = (VoiceRecordTouchListener) target;
        VoiceRecorder recorder = (VoiceRecorder) value;
        // Ticking ends once recording stops or another recording replaces this one.
        if (listener.state != 1 || listener.session != recorder) {
            return;
        }
        // Each 320 samples are one 40 ms frame; 16000 samples are 50 frames, 2 seconds.
        int seconds = recorder.sampleCount / 320 * 40 / 1000;
        // With trimming on, a recording without speech would be trimmed away, so it costs
        // nothing yet.
        int frames = recorder.options.trim && !recorder.speechDetected ? 0 : recorder.blockCount;
        int texts = frames == 0 ? 0 : VoiceNote.encodedSize(listener.sampleRate, frames);
        String cost = listener.activity.getResources().getQuantityString(
                R.plurals.cost_hint_texts, texts, texts);
        SpannableString info = new SpannableString(listener.activity.getString(
                R.string.voice_hold_info, seconds / 60, seconds % 60, cost));
        // Only the first character, the recording dot, gets the error colour.
        info.setSpan(new ForegroundColorSpan(listener.activity.getColor(R.color.error)), 0, 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        listener.infoView.setText(info);
        // 120000 samples are the 15 s limit.
        if (recorder.sampleCount >= 120000) {
            listener.finishRecording();
            return;
        }
        listener.handler.postDelayed(this, 200);
    }
}
