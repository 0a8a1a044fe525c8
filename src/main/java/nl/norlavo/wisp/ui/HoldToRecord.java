package nl.norlavo.wisp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import java.util.concurrent.ExecutorService;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.secure.SecureMessaging;
import nl.norlavo.wisp.voice.AudioFocus;
import nl.norlavo.wisp.voice.VoiceAudio;
import nl.norlavo.wisp.voice.VoiceNote;
import nl.norlavo.wisp.voice.VoicePrep;

/** The hold-to-record state machine behind the message box: hold the mic button to record,
 *  slide left to cancel, release to get a preview that can be played, deleted, or sent.
 *  High-pass, trim, and normalize are applied to the recording once it stops, before it is
 *  encoded. */
final class HoldToRecord implements View.OnTouchListener {

    /** What the recorder needs from the screen that shows it. */
    interface Host {
        /** The activity holding the record views. */
        Activity activity();

        /** Runs decoding and encoding off the main thread. */
        ExecutorService io();

        boolean micAllowed();

        void askMic();

        /** Called whenever the state changes, so the screen can update its buttons. */
        void onRecordState();

        /** Sends the finished note. */
        void sendVoiceNote(VoiceNote note);

        /** Plays decoded samples. */
        void playVoice(short[] samples);

        /** Stops any playback. */
        void stopPlayback();
    }

    /**
     * The state only moves IDLE to HOLDING on start, HOLDING to PREVIEW on stop, and back to IDLE
     * on cancel or reset.
     */
    static final int IDLE = 0, HOLDING = 1, PREVIEW = 2;
    /** Presses shorter than this count as taps, not holds. */
    private static final long TAP_MS = 400;

    private final Host host;
    private final Activity activity;

    private final Handler main = new Handler(Looper.getMainLooper());

    private final TextView info;
    private final View play;
    private final View delete;
    private final MaterialButton sendButton;
    private final float cancelDistance;

    private int state = IDLE;
    /** The codec mode the recording started under, used for the meter and the encoding. */
    private int mode;
    private VoiceAudio.Recording rec;
    private AudioFocus focus;
    /** Bumped on every start and cancel, so a late encoding result of an earlier recording
     *  is dropped. */
    private int generation;
    private long downAt;
    private float downX;
    private Thread recorder;
    private VoiceNote note;

    HoldToRecord(Host host) {
        this.host = host;
        activity = host.activity();
        info = activity.findViewById(R.id.record_info);
        play = activity.findViewById(R.id.record_play);
        delete = activity.findViewById(R.id.record_delete);
        sendButton = activity.findViewById(R.id.record_send);
        cancelDistance = 110 * activity.getResources().getDisplayMetrics().density;

        play.setOnClickListener(v -> {
            // The note is read into a local, so decoding uses this note even if a reset clears the
            // field meanwhile.
            VoiceNote n = note;
            if (n != null) {
                host.io().execute(() -> {
                    short[] samples = VoiceAudio.decode(n);
                    main.post(() -> host.playVoice(samples));
                });
            }
        });
        delete.setOnClickListener(v -> {
            host.stopPlayback();
            reset();
        });
        sendButton.setOnClickListener(v -> {
            // The note is taken before reset clears it, and playback is stopped before sending.
            VoiceNote out = note;
            host.stopPlayback();
            reset();
            if (out != null) {
                host.sendVoiceNote(out);
            }
        });
    }

    /** The current state: {@link #IDLE}, {@link #HOLDING}, or {@link #PREVIEW}. */
    int state() {
        return state;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new press while holding or previewing is swallowed, so two recordings never
                // overlap.
                if (state != IDLE) {
                    return true;
                }
                if (!VoiceAudio.available()) {
                    Toast.makeText(activity, R.string.voice_unavailable,
                            Toast.LENGTH_LONG).show();
                } else if (!host.micAllowed()) {
                    host.askMic();
                } else {
                    downAt = System.currentTimeMillis();
                    downX = e.getRawX();
                    v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                    start();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Sliding left past the threshold cancels.
                if (state == HOLDING && downX - e.getRawX() > cancelDistance) {
                    cancel(R.string.voice_cancelled);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (state == HOLDING) {
                    // Releasing within 400 ms of the press discards the recording and shows the
                    // hold hint instead.
                    if (System.currentTimeMillis() - downAt < TAP_MS) {
                        // A tap, not a hold: explain how recording works.
                        cancel(R.string.voice_hold_hint);
                    } else {
                        stop();
                    }
                }
                // This reports the release as a click for accessibility services, whatever the
                // state.
                v.performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (state == HOLDING) {
                    // A cancelled gesture drops the recording without a message.
                    cancel(0);
                }
                return true;
            default:
                return false;
        }
    }

    /** Takes audio focus, starts the recorder thread, and ticks the meter until the recording
     *  stops or is full. */
    private void start() {
        // The generation is bumped before any background work starts, so a result still pending
        // from the previous recording is dropped.
        generation++;
        mode = SecureMessaging.voiceMode(activity);
        VoiceAudio.Recording r = new VoiceAudio.Recording();
        rec = r;
        focus = AudioFocus.forRecording(activity, () -> {
            // Losing focus stops only this recording, and only while it is still being held.
            if (state == HOLDING && rec == r) {
                stop();
            }
        });
        focus.request();
        VoicePrep.Options options = new VoicePrep.Options(SecureMessaging.voiceHighPass(activity),
                SecureMessaging.voiceTrim(activity), SecureMessaging.voiceNormalize(activity));
        recorder = new Thread(() -> r.record(options), "voice-recorder");
        recorder.start();

        state = HOLDING;
        play.setVisibility(View.GONE);
        delete.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
        host.onRecordState();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (state == HOLDING && rec == r) {
                    // Each 320 samples are counted as one 40 ms frame. 16000 samples make 50
                    // frames, which is 2000 ms, so 2 seconds. Integer division shows 0 seconds
                    // until a full second is reached.
                    int seconds = (r.samples() / 320) * 40 / 1000;
                    // With trimming on, the hint shows zero texts until speech has been heard,
                    // because a silent recording would be trimmed away.
                    int frames = r.options().trim && !r.heardSpeech() ? 0 : r.preparedFrames();
                    int texts = frames == 0 ? 0 : VoiceNote.smsCount(mode, frames);
                    String sent = activity.getResources().getQuantityString(
                            R.plurals.cost_hint_texts, texts, texts);
                    SpannableString hint = new SpannableString(activity.getString(
                            R.string.voice_hold_info, seconds / 60, seconds % 60, sent));
                    // Only the first character of the hint gets the error colour.
                    hint.setSpan(new ForegroundColorSpan(
                            ContextCompat.getColor(activity, R.color.error)), 0, 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    info.setText(hint);
                    // A full recording stops itself. Otherwise the meter ticks every 200 ms until
                    // the state leaves HOLDING or another recording replaces this one.
                    if (r.full()) {
                        stop();
                        return;
                    }
                    main.postDelayed(this, 200);
                }
            }
        });
    }

    /** Stops the recording, then prepares and encodes it off the main thread and shows the
     *  preview. */
    private void stop() {
        // The fields are copied into locals because a new start may replace them before the
        // background task runs.
        VoiceAudio.Recording r = rec;
        Thread taping = recorder;
        int turn = generation;
        r.stop();
        focus.abandon();
        state = PREVIEW;
        info.setText(R.string.voice_preparing);
        host.onRecordState();
        boolean compress = SecureMessaging.voiceEq(activity);
        host.io().execute(() -> {
            try {
                // The task waits for the recorder thread, so it never reads the samples while they
                // are still being written. If interrupted, the flag is restored and encoding goes
                // on with what was recorded.
                taping.join();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            VoiceNote made = VoiceAudio.encode(VoicePrep.prepare(r.pcm(), r.options()), mode,
                    compress);
            main.post(() -> {
                // The result is dropped if a cancel or start changed the generation, or if delete
                // or send already left PREVIEW.
                if (turn != generation || state != PREVIEW) {
                    return;
                }
                // No frames means nothing was left after preparing, for example after trimming a
                // silent recording.
                if (made.frames == 0) {
                    Toast.makeText(activity, R.string.voice_empty, Toast.LENGTH_SHORT).show();
                    reset();
                    return;
                }
                note = made;
                info.setText(made.label());
                sendButton.setText(activity.getString(R.string.voice_send_short,
                        activity.getResources().getQuantityString(R.plurals.cost_hint_texts,
                                made.smsCount(), made.smsCount())));
                play.setVisibility(View.VISIBLE);
                delete.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.VISIBLE);
            });
        });
    }

    private void cancel(int messageRes) {
        if (rec != null) {
            rec.stop();
        }
        if (focus != null) {
            focus.abandon();
        }
        // Bumping the generation here makes a pending encoding of this recording discard its
        // result.
        generation++;
        reset();
        if (messageRes != 0) {
            Toast.makeText(activity, messageRes, Toast.LENGTH_SHORT).show();
        }
    }

    /** Back to idle: the note forgotten, the preview hidden, and the host told. */
    private void reset() {
        state = IDLE;
        note = null;
        play.setVisibility(View.GONE);
        delete.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
        host.onRecordState();
    }

    /** Cancels a recording in progress. */
    void onPause() {
        // Only an active hold is cancelled; a finished preview is kept across a pause.
        if (state == HOLDING) {
            cancel(0);
        }
    }
}
