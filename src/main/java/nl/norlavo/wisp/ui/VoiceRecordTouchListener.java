/*
 * Drives push-to-talk voice recording from a microphone button's touch events, through the states
 * idle, recording and preparing. A press while idle starts a recorder thread, requests audio focus
 * and increments a generation counter. Releasing after a hold finishes the recording, while a
 * quick tap locks it so that the next press finishes it. Sliding left past the cancel distance, or
 * a cancelled gesture, discards an unlocked recording. Finishing hands the thread, the session and
 * the generation of that moment to the host's executor as a ResultUpdateRunnable, and every cancel
 * or new start increments the counter again.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;

import app.features.SmsFacade;
import nl.norlavo.wisp.voice.AudioFocus;
import app.session.SecureMessenger;
import app.sms.MessageUtils;
import app.tasks.FutureCallbackTask;
import app.voice.ConversationEvent;
import app.voice.VoiceNote;
import app.voice.VoiceRecorder;
import nl.norlavo.wisp.R;

public final class VoiceRecordTouchListener implements View.OnTouchListener
{
    /**
     * Leftward slide, in dp, that cancels an unlocked recording. The constructor converts it to
     * pixels once.
     */
    private static final float CANCEL_DP = 110;
    private static final int IDLE = 0;
    private static final int RECORDING = 1;
    /**
     * Set after a recording is finished, while its result is being processed. In this state a
     * press starts nothing and a release only performs a click.
     */
    private static final int PREPARING = 2;
    // a release within this time after pressing locks the recording instead of finishing it
    private static final long LOCK_TAP_MS = 400L;
    public final Activity activity;
    public final float cancelPx;
    public final TextView infoView;
    public final View deleteButton;
    public final MaterialButton sendButton;
    public final androidx.appcompat.app.AppCompatActivity host;
    /**
     * Bound to the main looper and used to post the FutureCallbackTask when a recording starts.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public AudioFocus audioRecorder;
    public Thread recorderThread;
    public VoiceRecorder session;
    /**
     * Incremented on each start and each cancel. finishRecording passes the value current at that
     * moment to its background task.
     */
    public int generation;
    /**
     * The button last pressed while idle, kept so its icon and description can switch between mic
     * and stop. It is null until the first press.
     */
    public ImageButton micButton;
    public int state = IDLE;
    public long pressTime;
    /**
     * True only while a recording continues after a quick tap. Then sliding or a cancelled gesture
     * does not discard it, and the next press finishes it.
     */
    public boolean locked;
    /**
     * Raw x at the press. A later move more than cancelPx to the left of it cancels.
     */
    public float downX;
    public VoiceNote voiceNote;
    public float[] amplitudes;
    public boolean playing;
    public int sampleRate;

    /**
     * The engine must also be an AppCompatActivity, or the cast throws. The info view, delete
     * button and send button get ActionClickListener6 with modes 0, 1 and 2. The info view starts
     * out not clickable.
     */
    public VoiceRecordTouchListener(final AudioEngine engine) {
        this.host = (androidx.appcompat.app.AppCompatActivity) engine;
        this.activity = engine.activity();
        this.infoView = (TextView)this.activity.findViewById(R.id.record_info);
        this.deleteButton = this.activity.findViewById(R.id.record_delete);
        this.sendButton = (MaterialButton)this.activity.findViewById(R.id.record_send);
        this.cancelPx = CANCEL_DP * this.activity.getResources().getDisplayMetrics().density;
        this.infoView.setOnClickListener(new ActionClickListener6(this, engine, 0));
        this.infoView.setClickable(false);
        this.deleteButton.setOnClickListener(new ActionClickListener6(this, engine, 1));
        this.sendButton.setOnClickListener(new ActionClickListener6(this, engine, 2));
    }

    /**
     * Drops the current recording: asks the session to stop, calls abandon on the audio focus and
     * raises the generation, then resets the UI. The session and focus checks let it run before
     * any recording exists. A messageRes of 0 shows no toast.
     */
    public final void cancelRecording(final int messageRes) {
        if (this.session != null) {
            this.session.stopRequested = true;
        }
        if (this.audioRecorder != null) {
            this.audioRecorder.abandon();
        }
        ++this.generation;
        this.resetState();
        if (messageRes != 0) {
            Toast.makeText((Context)this.activity, messageRes, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns to idle: clears playback, the lock, the voice note and the amplitudes, restores the
     * mic icon and description, strips the waveform background, hides delete and send, and stops
     * the host engine.
     */
    public final void resetState() {
        this.setPlaying(false);
        this.locked = false;
        if (this.micButton != null) {
            this.micButton.setImageResource(R.drawable.ic_mic);
            this.micButton.setContentDescription((CharSequence)this.activity.getString(R.string.cd_voice));
        }
        this.state = IDLE;
        this.voiceNote = null;
        this.amplitudes = null;
        this.infoView.setBackground((Drawable)null);
        this.infoView.setMinHeight(0);
        this.infoView.setClickable(false);
        this.infoView.setContentDescription((CharSequence)null);
        this.deleteButton.setVisibility(View.GONE);
        this.sendButton.setVisibility(View.GONE);
        ((AudioEngine)this.host).stop();
    }

    public final void updateWaveform() {
        infoView.setText("");
        // The waveform needs at least 40 dp of height, e.g. 120 px at density 3.
        final float minHeight = 40 * this.activity.getResources().getDisplayMetrics().density;
        infoView.setMinHeight(Math.round(minHeight));
        final float[] amplitudes = this.amplitudes;
        // The length given to the drawable is 40 per frame, e.g. 250 frames give 10000.
        final long n = 40L * this.voiceNote.frameCount;
        long startTime;
        // While playing, the drawable gets the current uptime as its start time; when not playing
        // it gets -1.
        if (this.playing) {
            startTime = SystemClock.uptimeMillis();
        }
        else {
            startTime = -1L;
        }
        infoView.setBackground((Drawable)new VoicePlayerDrawable(this.activity, false, amplitudes, n, startTime));
    }

    /**
     * With a voice note present, this redraws the waveform. It also sets the info view's
     * description to the stop or play string, a comma and the note's label. Without a note, only
     * the flag changes.
     */
    public final void setPlaying(final boolean playing) {
        this.playing = playing;
        if (this.voiceNote != null) {
            this.updateWaveform();
            final StringBuilder sb = new StringBuilder();
            int n;
            if (playing) {
                n = R.string.voice_stop;
            }
            else {
                n = R.string.voice_play;
            }
            this.infoView.setContentDescription((CharSequence)sb.append(this.activity.getString(n)).append(", ").append(this.voiceNote.label()).toString());
        }
    }

    /**
     * Needs a recording in progress, since session and audioRecorder are used without null checks.
     * The session, thread and generation are copied to locals before the switch to PREPARING, so
     * the background task works on this recording even if the fields change later.
     */
    public final void finishRecording() {
        final VoiceRecorder session = this.session;
        final Thread recorderThread = this.recorderThread;
        final int generation = this.generation;
        session.stopRequested = true;
        this.audioRecorder.abandon();
        this.state = PREPARING;
        this.locked = false;
        if (this.micButton != null) {
            this.micButton.setImageResource(R.drawable.ic_mic);
            this.micButton.setContentDescription((CharSequence)this.activity.getString(R.string.cd_voice));
        }
        this.deleteButton.setVisibility(View.GONE);
        this.infoView.setText(R.string.voice_preparing);
        ((AudioEngine)this.host).stop();
        final Context context = this.activity;
        // only triggers the class initialisation of SmsFacade
        final SecureMessenger cachedStore = SmsFacade.store;
        // The voice_eq setting, true when unset, is read on this thread and passed to the task.
        final boolean voiceEq = context.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE)
                .getBoolean("voice_eq", true);
        ((AudioEngine)this.host).executor().execute(new ResultUpdateRunnable(this, recorderThread, session, voiceEq, generation));
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        // any other action returns false and is not consumed
        final int actionMasked = motionEvent.getActionMasked();
        final View deleteButton = this.deleteButton;
        final Context context = (Context)this.activity;
        if (actionMasked != MotionEvent.ACTION_DOWN) {
            if (actionMasked != MotionEvent.ACTION_UP) {
                if (actionMasked != MotionEvent.ACTION_MOVE) {
                    if (actionMasked != MotionEvent.ACTION_CANCEL) {
                        return false;
                    }
                    // A cancelled gesture silently drops an unlocked recording. A locked one keeps
                    // going, and the event is still consumed below.
                    if (this.state == RECORDING && !this.locked) {
                        this.cancelRecording(0);
                        return true;
                    }
                }
                else if (this.state == RECORDING && !this.locked && this.downX - motionEvent.getRawX() > this.cancelPx) {
                    // Only a leftward slide counts, since downX minus the current raw x must
                    // exceed cancelPx, e.g. 302.5 px at density 2.75.
                    this.cancelRecording(R.string.voice_cancelled);
                    return true;
                }
            }
            else {
                if (this.state == RECORDING && !this.locked) {
                    // E.g. a release 300 ms after the press locks, and one 450 ms after finishes.
                    // The times come from the wall clock.
                    if (System.currentTimeMillis() - this.pressTime < LOCK_TAP_MS) {
                        this.locked = true;
                        this.micButton.setImageResource(R.drawable.ic_stop);
                        this.micButton.setContentDescription((CharSequence)context.getString(R.string.cd_voice_stop));
                        deleteButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        this.finishRecording();
                    }
                }
                // performClick runs on every release in any state, so click handling and
                // accessibility still see the tap.
                view.performClick();
                return true;
            }
        }
        else {
            // A press during a locked recording is the stop gesture.
            if (this.state == RECORDING && this.locked) {
                this.finishRecording();
                return true;
            }
            if (this.state == IDLE) {
                this.micButton = (ImageButton)view;
                // without the codec library nothing starts and the state stays IDLE
                if (!MessageUtils.loadCodec2Library()) {
                    Toast.makeText(context, R.string.voice_unavailable, Toast.LENGTH_LONG).show();
                    return true;
                }
                // If the engine is not running, release is called on it and no recording starts.
                if (!((AudioEngine)this.host).isRunning()) {
                    ((AudioEngine)this.host).release();
                    return true;
                }
                // These two values feed the lock-tap and slide-cancel checks on the events that
                // follow.
                this.pressTime = System.currentTimeMillis();
                this.downX = motionEvent.getRawX();
                view.performHapticFeedback(0);
                ++this.generation;
                this.locked = false;
                // The voice mode from settings is stored in sampleRate for this recording.
                this.sampleRate = SmsFacade.getVoiceMode(context);
                final VoiceRecorder session = new VoiceRecorder();
                this.session = session;
                // Audio focus for this session is requested before the recorder thread starts.
                this.audioRecorder = new AudioFocus(context, 4, 1, new UiTask(this, 1, session), 0);
                this.audioRecorder.request();
                // The thread named voice-recorder runs a UiTask for the session with the
                // voice_highpass, voice_trim and voice_normalize settings, each true when unset.
                this.recorderThread = new Thread(new UiTask(session, 2, new ConversationEvent(
                        context.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).getBoolean("voice_highpass", true),
                        context.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).getBoolean("voice_trim", true),
                        context.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).getBoolean("voice_normalize", true))), "voice-recorder");
                this.recorderThread.start();
                // The state becomes RECORDING only after the thread has started, so an exception
                // above leaves it IDLE.
                this.state = RECORDING;
                this.deleteButton.setVisibility(View.GONE);
                this.sendButton.setVisibility(View.GONE);
                ((AudioEngine)this.host).stop();
                // Posting through the main handler runs the FutureCallbackTask for this session
                // after this touch event returns.
                this.handler.post((Runnable)new FutureCallbackTask(this, session, false, 5));
                return true;
            }
        }
        // Presses in PREPARING or in an unlocked recording, and moves that do not cancel, still
        // return true, so the gesture stays with this view.
        return true;
    }
}
