/*
 * Drives sound pairing with the contact given by the "address" extra, showing a ready, running,
 * done or failed view chosen from pairingState. onCreate binds the views and
 * SoundPairingClickListener handlers, which are keyed by small ints, and queues an ActionRunnable
 * on the executor. updateUi and updatePill redraw only from the fields, so those fields must be
 * set before either is called. stopSession interrupts and joins the SoundPairer threads, and both
 * onStop and onDestroy call it, so no session keeps running once the screen stops.
 */
package nl.norlavo.wisp.ui;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import app.runner.SoundPairer;
import common.StateBox;
import app.core.CancelPairingTask;
import nl.norlavo.wisp.crypto.SafetyNumber;
import nl.norlavo.wisp.R;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import app.util.ActionKind;
import m.HostTask;

// pairs with a contact by sound
public class SoundPairingActivity extends BaseWispActivity {
    public static final int DEFAULT_FLAGS = 0;

    public String address;
    public SoundPairer pairingSession;
    public String peerName = "";
    // 1 ready, 2 running, 3 done, 4 failed
    public int pairingState = 1;
    public volatile boolean soundInitiator;
    /**
     * When this is false, the done text gains an extra "unsure" paragraph.
     */
    public boolean certain = true;
    public boolean lowVolume;
    public boolean audible;
    public boolean cancelSent;
    public boolean arrived;
    public String safetyNumber;
    public int signalLevel;

    public TextView titleView, bodyView, errorText;
    public com.google.android.material.progressindicator.LinearProgressIndicator progressBar;
    public SoundPillView pillView;
    public String statusPrefix = "";
    public TextView volumeView, fingerprintView;
    public com.google.android.material.button.MaterialButton primaryButton, secondaryButton, audibleToggle;
    public final ActivityResultLauncher scanLauncher =
            registerForResult(new MultiCallback(12, this), new ActivityResultContracts.RequestPermission());
    public final HostTask stateListener = new HostTask(10, this);
    public final StateBox pairingLock = new StateBox(7, (byte) 0);

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        address = getIntent().getStringExtra("address");
        // Without an address the screen closes before inflating its layout; onStop and onDestroy
        // still run, but with no session, state 1 and soundInitiator false they only clear the
        // keep-screen-on flag.
        if (address == null) {
            finish();
            return;
        }
        setContentWithInsets(R.layout.activity_sound_pairing);
        titleView = (TextView) findViewById(R.id.title);
        bodyView = (TextView) findViewById(R.id.body);
        errorText = (TextView) findViewById(R.id.error);
        progressBar = (com.google.android.material.progressindicator.LinearProgressIndicator) findViewById(R.id.progress);
        pillView = (SoundPillView) findViewById(R.id.progress_text);
        volumeView = (TextView) findViewById(R.id.volume_text);
        fingerprintView = (TextView) findViewById(R.id.safety_number);
        primaryButton = (com.google.android.material.button.MaterialButton) findViewById(R.id.primary);
        secondaryButton = (com.google.android.material.button.MaterialButton) findViewById(R.id.secondary);
        audibleToggle = (com.google.android.material.button.MaterialButton) findViewById(R.id.audible);
        findViewById(R.id.volume).setOnClickListener(new SoundPairingClickListener(this, 6));
        audibleToggle.setOnClickListener(new SoundPairingClickListener(this, 7));
        executor.execute(new ActionRunnable(12, this));
        // The ready view is drawn right away, while the queued ActionRunnable runs on the
        // executor.
        updateUi();
    }

    @Override public final void onStop() {
        // The session threads stop before the state is reset to ready; a done or failed state is
        // kept as it is.
        stopSession();
        // leaving the screen ends a running session and resets it to ready
        if (pairingState == 2) {
            pairingState = 1;
            updateUi();
        }
        super.onStop();
    }

    @Override public final void onDestroy() {
        stopSession();
        // backing out of a started attempt tells the peer it was cancelled
        if (isFinishing() && soundInitiator && !cancelSent)
            new Thread(new CancelPairingTask(2, getApplicationContext(), address), "sound-cancel").start();
        super.onDestroy();
    }

    public final void updateUi() {
        boolean running = pairingState == 2;
        boolean done = pairingState == 3;
        progressBar.setVisibility(running ? View.VISIBLE : View.GONE);
        pillView.setVisibility(running ? View.VISIBLE : View.GONE);
        // The volume row and audible toggle hide only in the done state, and the safety number
        // shows only when done and known.
        findViewById(R.id.volume_row).setVisibility(done ? View.GONE : View.VISIBLE);
        volumeView.setText(lowVolume ? R.string.sound_volume_low : R.string.sound_volume);
        volumeView.setTextColor(getColor(lowVolume ? R.color.seal : R.color.muted));
        audibleToggle.setVisibility(done ? View.GONE : View.VISIBLE);
        audibleToggle.setText(audible ? R.string.game_link_inaudible : R.string.game_link_audible);
        fingerprintView.setVisibility(done && safetyNumber != null ? View.VISIBLE : View.GONE);
        // The secondary button is hidden on every pass, and only the done and failed branches show
        // it again, so a stale label or handler never stays visible.
        secondaryButton.setVisibility(View.GONE);
        boolean showArrived = running && arrived;
        TextView arrivedHint = (TextView) findViewById(R.id.arrived_hint);
        // This local shadows the arrived field: the field decides whether to show it, and the
        // local is the button view.
        MaterialButton arrived = (MaterialButton) findViewById(R.id.arrived);
        arrivedHint.setVisibility(showArrived ? View.VISIBLE : View.GONE);
        arrived.setVisibility(showArrived ? View.VISIBLE : View.GONE);
        if (showArrived) {
            arrivedHint.setText(getString(R.string.sound_may_have_it, peerName));
            arrived.setText(getString(R.string.sound_they_have_it, peerName));
            arrived.setOnClickListener(new SoundPairingClickListener(this, 0));
        }
        // Branches 1 and 2 set their own texts and return; 0 and 3 fall through to the ready texts
        // below, and any other value leaves the texts unchanged.
        switch (ActionKind.ordinal(pairingState)) {
            case 0:
            case 3:
                break;
            case 1:
                titleView.setText(R.string.sound_running_title);
                bodyView.setText(audible
                        ? getString(R.string.sound_running_body) + "\n"
                                + getString(R.string.game_link_audible_note)
                        : getString(R.string.sound_running_body));
                primaryButton.setText(R.string.sound_stop);
                primaryButton.setOnClickListener(new SoundPairingClickListener(this, 3));
                return;
            case 2:
                titleView.setText(R.string.sound_done_title);
                String body = getString(R.string.sound_done_body, peerName);
                bodyView.setText(!certain
                        ? body + "\n\n" + getString(R.string.sound_done_unsure, peerName)
                        : body);
                if (safetyNumber != null)
                    fingerprintView.setText(SafetyNumber.formatted(safetyNumber));
                primaryButton.setText(R.string.sound_match);
                primaryButton.setOnClickListener(new SoundPairingClickListener(this, 4));
                secondaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setText(R.string.sound_later);
                secondaryButton.setOnClickListener(new SoundPairingClickListener(this, 5));
                return;
            default:
                return;
        }
        titleView.setText(R.string.sound_title);
        bodyView.setText(R.string.sound_ready_body);
        // The ready view doubles as the failed view: state 4 swaps the start label for "try again"
        // and adds a back-to-QR secondary action.
        primaryButton.setText(pairingState == 4 ? R.string.sound_try_again : R.string.sound_start);
        primaryButton.setOnClickListener(new SoundPairingClickListener(this, 1));
        if (pairingState == 4) {
            secondaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setText(R.string.sound_back_to_qr);
            secondaryButton.setOnClickListener(new SoundPairingClickListener(this, 2));
        }
    }

    public final void updatePill() {
        ChatSettings settings = new ChatSettings();
        int level = this.signalLevel;
        // Through SoundPillView.bind these become the SignalBars state and level: a positive level
        // gives mode 3 and lights that many bars, and level 0 gives mode 2, the chase.
        settings.mode = level > 0 ? 3 : 2;
        settings.level = level;
        // Levels 1 and 2 count as weak: with statusPrefix "P", level 2 gives "P · " followed by
        // the weak label, in the seal color.
        boolean weak = level > 0 && level <= 2;
        settings.filter = statusPrefix
                + (weak ? " \u00b7 " + getString(R.string.sound_pill_weak) : "");
        settings.count = getColor(weak ? R.color.seal : R.color.on_bg);
        // With enabled false, the pill hides its stop text.
        settings.enabled = false;
        pillView.bind(settings);
    }

    public final void stopSession() {
        SoundPairer session = this.pairingSession;
        if (session != null) {
            // Locking on the session lets the sending check and reset happen together; only a
            // still-sending session is interrupted, and each join waits up to 2 s, so the caller
            // can block up to 4 s.
            synchronized (session) {
                if (session.sending) {
                    session.sending = false;
                    session.sendThread.interrupt();
                    session.receiveThread.interrupt();
                    try {
                        session.sendThread.join(2000);
                        session.receiveThread.join(2000);
                    } catch (InterruptedException e) {
                        // If the join is interrupted, the interrupt status is restored on the
                        // current thread.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        // The field and the keep-screen-on flag are cleared even when the session had already
        // stopped.
        this.pairingSession = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
