package nl.norlavo.wisp.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.concurrent.ExecutorService;

import app.delegate.TaskDispatcher;
import app.delegate.TaskRunnable;
import app.runner.LinkState;
import app.runner.MultiTaskRunnable;
import app.runner.SoundLink;
import common.StateBox;
import m.HostTask;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.nearby.GgWave;

/**
 * The sound link of one screen (a chat, a game, a shared list) with the phone of one contact
 * beside this one, and the pill that shows it. While the link is on, texts to that contact go by
 * sound instead of SMS.
 *
 * <p>The screen toggles {@code state.active}; {@link #start} and {@link #pause} follow the
 * screen's lifecycle, {@link #reset} switches the link off. Work that the link threads report is
 * posted back through {@link #pillHost} onto {@link #mainHandler}.
 */
public final class SoundPillController {
    // Values of state.level, which decides what the pill shows.
    public static final int LEVEL_OFF = 1;
    public static final int LEVEL_LOOKING = 2;
    public static final int LEVEL_LINKED = 3;
    public static final int LEVEL_SENT = 4;
    public static final int LEVEL_ALL_SENT = 5;
    public static final int LEVEL_NOT_SENT = 6;
    public static final int LEVEL_STOPPED = 7;
    public static final int LEVEL_SENDING = 8;
    public static final int LEVEL_NO_KEY = 9;
    public static final int LEVEL_NO_MIC = 10;
    public static final int LEVEL_OTHER_PHONE = 11;
    public static final int LEVEL_NOT_FOUND = 12;

    public final BaseWispActivity activity;
    public final Context context;
    public final String address;
    public final String peerId;
    /** The texts and tone of the pill; a screen may swap it, as the shared list does. */
    public SoundPillConfig listener;
    public final ExecutorService ioExecutor;
    public final ExecutorService linkExecutor;
    /** The screen's callback, run on the main thread after every change of the pill. */
    public final Object host;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Handler handler = mainHandler;
    public final LinkState state = new LinkState();
    /** Steadies the signal bars shown while linked. */
    public final StateBox sessionCounter = new StateBox(7, (byte) 0);
    /** What the link threads post their results through. */
    public final HostTask pillHost;
    /** Asks for the microphone; the answer goes to MultiCallback kind 11. */
    public final ActivityResultLauncher resultLauncher;
    public SoundLink player;
    /** The signal bars shown while linked, 1 to 4. */
    public int attempts;
    /** Whether the link plays sounds you can hear rather than quiet ones. */
    public boolean pending;
    /** The piece being sent and the number of pieces, or null. */
    public int[] progress;
    /** Four characters both phones show for the same link, or null. */
    public String code;
    /** Whether the screen is paused; the link threads are not started meanwhile. */
    private boolean paused;

    public SoundPillController(BaseWispActivity activity, String address, SoundPillConfig listener,
            ExecutorService ioExecutor, ExecutorService linkExecutor, Object host) {
        this.activity = activity;
        this.context = activity;
        this.address = address;
        this.peerId = address;
        this.listener = listener;
        this.ioExecutor = ioExecutor;
        this.linkExecutor = linkExecutor;
        this.host = host;
        this.pillHost = new HostTask(0, this);
        this.resultLauncher = activity.registerForResult(new MultiCallback(11, this),
                new ActivityResultContracts.RequestPermission());
        state.level = LEVEL_OFF;
        state.mode = 1;
    }

    /** Starts listening when the link is switched on and the microphone is allowed. */
    public final void startIfPermitted() {
        if (state.active && context.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
            beginCapture();
        } else {
            refreshUi();
        }
    }

    public final void start() {
        paused = false;
        startIfPermitted();
    }

    /** A text is held for the link: switch it on so the text goes when the phones find each other. */
    public final void startRecording() {
        state.active = true;
        startIfPermitted();
    }

    /**
     * Starts the link; the microphone must be allowed. The keys of the contact are looked up first
     * (UiTask kind 28), which calls {@link #linkKeysReady} back on the main thread.
     */
    public final void beginCapture() {
        state.active = true;
        if (player != null && player.running) {
            refreshUi();
            return;
        }
        if (!GgWave.loadLibrary()) {
            state.level = LEVEL_STOPPED;
            refreshUi();
            return;
        }
        state.confirmed = false;
        state.level = LEVEL_LOOKING;
        refreshUi();
        ioExecutor.execute(new UiTask(context.getApplicationContext(), 28, this));
    }

    /**
     * The contact's safety number, sound code and link key, as UiTask kind 28 found them. Without
     * a safety number there is no encryption to link with, and the link stays off.
     */
    public final void linkKeysReady(String safetyNumber, String code, byte[] linkKey) {
        if (paused || !state.active || (player != null && player.running)) {
            return;
        }
        if (safetyNumber == null) {
            state.level = LEVEL_NO_KEY;
            refreshUi();
            return;
        }
        this.code = code;
        Context app = context.getApplicationContext();
        SoundLink link = new SoundLink(listener.first, safetyNumber, linkKey, pillHost,
                new TaskDispatcher(this, 0, app));
        link.context = app;
        link.executor = ioExecutor;
        link.audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        link.fastMode = pending;
        link.running = true;
        // The raw microphone source is used where the phone has it, since voice processing can
        // swallow the tones.
        boolean unprocessed = "true".equals(link.audioManager.getProperty(
                AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED));
        link.receiveThread = new Thread(new MultiTaskRunnable(0, link, unprocessed), "sound-link-rx");
        link.sendThread = new Thread(new TaskRunnable(16, link), "sound-link-tx");
        player = link;
        link.receiveThread.start();
        link.sendThread.start();
        // Still looking after 30 s: the pill says the other phone was not found.
        mainHandler.postDelayed(new StepRunnable(this, 0), 30000L);
        refreshUi();
    }

    /** Stops listening but keeps the link switched on, so the next start resumes it. */
    public final void pause() {
        paused = true;
        releasePlayer();
        if (state.active) {
            state.confirmed = false;
            state.level = LEVEL_LOOKING;
        }
        refreshUi();
    }

    public final void stop() {
        pause();
    }

    /** Switches the link off. */
    public final void reset() {
        releasePlayer();
        state.active = false;
        state.confirmed = false;
        state.level = LEVEL_OFF;
        refreshUi();
    }

    /** Ends the link threads; a text waiting to go is released as not sent. */
    public final void releasePlayer() {
        SoundLink link = player;
        player = null;
        progress = null;
        attempts = 0;
        sessionCounter.count = 0;
        if (link != null) {
            link.running = false;
            if (link.receiveThread != null) link.receiveThread.interrupt();
            if (link.sendThread != null) link.sendThread.interrupt();
        }
    }

    /** The link while the other phone is heard, else null: texts then go by SMS. */
    public final SoundLink activePlayer() {
        SoundLink link = player;
        return state.confirmed && link != null && link.running ? link : null;
    }

    public final SoundLink attachedSound() {
        return activePlayer();
    }

    /** What the pill shows for the current state. */
    public final ChatSettings buildPillState() {
        ChatSettings pill = new ChatSettings();
        pill.enabled = false;
        pill.locked = state.locked && state.active;
        switch (state.level) {
            case LEVEL_LINKED:
            case LEVEL_SENT:
            case LEVEL_ALL_SENT:
            case LEVEL_SENDING: {
                pill.mode = 3;
                pill.level = Math.max(1, attempts);
                pill.filter = context.getString(listener.fourth);
                if (state.level == LEVEL_SENDING && progress != null) {
                    pill.values = progress;
                    pill.filter = context.getString(R.string.sound_sending, progress[0], progress[1]);
                } else if (attempts > 0 && attempts <= 2) {
                    pill.filter += " \u00b7 " + context.getString(R.string.sound_pill_weak);
                    pill.count = context.getColor(R.color.seal);
                }
                pill.label = code;
                break;
            }
            case LEVEL_NOT_SENT:
            case LEVEL_STOPPED:
            case LEVEL_NO_KEY: {
                pill.mode = 4;
                pill.filter = context.getString(state.level == LEVEL_STOPPED
                        ? R.string.game_link_unavailable : R.string.sound_failed_silence);
                pill.count = context.getColor(R.color.error);
                break;
            }
            case LEVEL_NO_MIC: {
                pill.mode = 4;
                pill.filter = context.getString(listener.second);
                pill.label = context.getString(R.string.sound_needs_mic);
                break;
            }
            case LEVEL_OFF: {
                pill.mode = 1;
                pill.filter = context.getString(R.string.sound_pill_side_by_side);
                break;
            }
            default: {
                pill.mode = 2;
                pill.filter = context.getString(listener.second);
                pill.label = context.getString(listener.third);
            }
        }
        return pill;
    }

    /** Shows pill on view; with the microphone refused, the detail opens the app's settings. */
    public final void bindPill(SoundPillView view, ChatSettings pill) {
        view.detailEnabled = true;
        view.bind(pill);
        view.setOnDetail(state.level == LEVEL_NO_MIC ? new StepRunnable(this, 1) : null);
    }

    /** Redraws the pill of a chat and tells the screen. */
    public final void refreshUi() {
        state.mode = state.active ? 2 : 1;
        View row = activity.findViewById(R.id.sound_row);
        if (row instanceof SoundPillView) {
            row.setVisibility(state.active ? View.VISIBLE : View.GONE);
            ChatSettings pill = buildPillState();
            pill.enabled = state.active;
            bindPill((SoundPillView) row, pill);
        }
        if (host instanceof Runnable) {
            ((Runnable) host).run();
        }
    }
}
