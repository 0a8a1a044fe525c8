/*
 * Runs one deferred UI action chosen by kind, on an activity with a value, a text object and a
 * flag whose real types depend on the kind. Kind 0 either loads a shared drawing image or warns
 * that it was not encrypted. Kind 1 applies a new game state, kind 2 shows a block result, kind 3
 * starts sound pairing, and any other kind offers a SIM choice in a chat. The three constructors
 * differ only in parameter order; the third fixes kind 0.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import app.chat.ChatSession;
import androidx.appcompat.app.AlertController.AlertParams;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.game.GameNode;
import app.audio.WaveSettings;
import app.runner.MultiTaskRunnable;
import app.runner.SoundPairer;
import app.delegate.TaskDispatcher;
import app.delegate.TaskRunnable;
import nl.norlavo.wisp.R;

public final class ActionRunnable2 implements Runnable {
    /**
     * Selects the branch in run() and, with it, the type each of the other fields is cast to; a
     * field whose type does not match its kind fails with ClassCastException when run.
     */
    public final int kind;
    public final BaseWispActivity target;
    public final Object value;
    /**
     * Kept as Object because kind 3 stores a Context here rather than a String.
     */
    public final Object text;
    public final boolean flag;

    /**
     * Takes text as a String, so it cannot carry the Context that kind 3 expects; that kind is
     * built through the second constructor.
     */
    public ActionRunnable2(BaseWispActivity target, Object value, String text, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.text = text;
        this.flag = flag;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                DrawingActivity activity = (DrawingActivity) target;
                boolean encrypted = flag;
                Uri uri = (Uri) value;
                String address = (String) text;
                // An encrypted share loads the image on the activity's executor; otherwise a
                // warning naming the address is shown, and its dismiss listener carries on once
                // the dialog closes.
                if (encrypted) {
                    activity.executor.execute(new ImageLoadRunnable(activity, uri, 1));
                } else {
                    MaterialAlertDialogBuilder d = new MaterialAlertDialogBuilder(activity);
                    AlertParams p = d.P;
                    d.setTitle(R.string.share_photo_not_encrypted_title);
                    p.mMessage = activity.getString(R.string.share_photo_not_encrypted_body, address);
                    d.setPositiveButton(android.R.string.ok, null);
                    // Set on the dialog parameters, so it fires on any dismissal, whether by OK or
                    // by back.
                    p.mOnDismissListener = new DismissAction(0, activity);
                    d.show();
                }
            }
            case 1 -> {
                GameActivity gameActivity = (GameActivity) target;
                GameNode newState = (GameNode) value;
                String newName = (String) text;
                boolean export = flag;

                // A null state ends the game screen, so nothing below may assume a non-null node.
                if (newState == null) {
                    gameActivity.finish();
                    return;
                }

                // All three fields are assigned before the two UI refreshes, which read them.
                gameActivity.gameState = newState;
                gameActivity.opponentName = newName;
                gameActivity.waitForMove = export;

                gameActivity.updateUi();
                gameActivity.updateLinkUi();
            }
            case 2 -> {
                MainActivity m = (MainActivity) target;
                Context ctx = (Context) value;
                boolean removed = flag;
                String number = (String) text;
                // The flag picks the message: true shows the done text with the number, false the
                // generic failure.
                Toast.makeText(ctx, removed
                        ? m.getString(R.string.blocked_done, number)
                        : m.getString(R.string.block_failed), Toast.LENGTH_LONG).show();
            }
            case 3 -> {
                SoundPairingActivity pair = (SoundPairingActivity) target;
                Boolean needsFilter = (Boolean) value;
                boolean eighteen = flag;
                Context ctx = (Context) this.text;
                // A null filter choice means no codes were found; the error is shown and no
                // session is created.
                if (needsFilter == null) {
                    String message = pair.getString(R.string.sound_no_codes);
                    pair.errorText.setText(message);
                    pair.errorText.setVisibility(View.VISIBLE);
                    return;
                }

                // State 2 means pairing is already under way, so a second tap does not create
                // another session.
                if (pair.pairingState == 2) return;
                pair.pairingSession = new SoundPairer(needsFilter, eighteen,
                        new WaveSettings(pair, 2, ctx), pair.stateListener);
                pair.pairingSession.sendingActive = pair.audible;
                SoundPairer session = pair.pairingSession;
                // Starts the receive and step threads once per session.
                synchronized (session) {
                    if (!session.sending) {
                        session.sending = true;
                        // The literal "audio" is the value of Context.AUDIO_SERVICE.
                        session.audioManager = (AudioManager) ctx.getSystemService("audio");
                        // Compared as "true".equals(...), so a missing property (null) counts as
                        // false.
                        boolean unprocessed = "true".equals(session.audioManager
                                .getProperty("android.media.property.SUPPORT_AUDIO_SOURCE_UNPROCESSED"));
                        session.receiveThread = new Thread(new MultiTaskRunnable(1, session, unprocessed), "sound-pairing-rx");
                        session.sendThread = new Thread(new TaskRunnable(17, session), "sound-pairing-steps");
                        session.receiveThread.start();
                        session.sendThread.start();
                    }
                }

                // Progress and counters are reset only after the threads are up, so each pairing
                // starts from zero signal and an empty lock count.
                pair.pairingState = 2;
                pair.arrived = false;

                pair.progressBar.setIndeterminate(true);
                pair.signalLevel = 0;
                pair.pairingLock.count = 0;
                pair.statusPrefix = pair.getString(R.string.sound_waiting,
                        pair.peerName);
                pair.updatePill();
                // The screen is kept on while pairing runs.
                pair.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                pair.updateUi();
            }
            default -> {
                ThreadActivity chatX = (ThreadActivity) target;
                ChatSession mine = (ChatSession) value;
                String theirs = (String) text;
                boolean contactReady = flag;
                // With fewer than two SIM slots there is nothing to choose, so only a short toast
                // is shown.
                if (mine.simSlots.length < 2) {
                    Toast.makeText(chatX,
                            R.string.sim_only_one, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The saved contact name is preferred; without one the dialog is headed by the raw
                // address.
                String lead = chatX.contactName != null ? chatX.contactName : theirs;
                PhoneGameHelper.showSimChoice(chatX, 1, lead, mine, null,
                        contactReady, new TaskDispatcher(chatX, 10, theirs));
            }
        }
    }

    /**
     * Takes the flag before the text and accepts any Object as text; kind 3 needs this form to
     * pass a Context.
     */
    public ActionRunnable2(BaseWispActivity target, Object value, boolean flag, Object text, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.flag = flag;
        this.text = text;
    }

    /**
     * Fixes kind 0, so the arguments are the drawing share flag, the image URI and the address.
     */
    public ActionRunnable2(DrawingActivity activity, boolean safe, Uri uri, String name) {
        this.kind = 0;
        this.target = activity;
        this.flag = safe;
        this.value = uri;
        this.text = name;
    }
}
