/*
 * Runnable for a music screen with two modes, chosen by the constructor used. Mode 0 exports a
 * song on whatever thread runs it, passing a TaskDispatcher that holds the progress bar and a
 * FlagSupplier that holds the cancel flag. It then posts either the result or a failure task to
 * the activity's main handler. Mode 1 wraps the song's bytes in an Attachment, sends it as sealed
 * text through the store, and passes a MusicShareRunnable with the outcome to postToMain. The
 * three Object fields hold different types in each mode, so the casts in run depend on which
 * constructor built the task.
 */
package nl.norlavo.wisp.ui;

import android.os.Handler;
import android.util.Log;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.io.File;
import java.io.InterruptedIOException;
import java.util.concurrent.atomic.AtomicBoolean;

import app.attachment.Attachment;
import app.delegate.TaskDispatcher;
import androidx.appcompat.app.AlertDialog;
import app.features.DraftSyncListener;
import app.features.FlagSupplier;
import app.features.SmsFacade;
import app.features.SmsRepository;
import app.session.MessageMatcher;
import app.session.SecureMessenger;
import app.synth.Song2;

public final class SongExportTask implements Runnable {

    public final int mode;
    public final MusicActivity activity;
    public final Song2 song;
    /**
     * Passed unchanged to exportSong in mode 0 and to MusicShareRunnable in mode 1.
     */
    public final boolean flag;
    /**
     * Mode 0 stores the progress bar, cancel flag and dialog here; mode 1 stores the recipient,
     * the listener and the detail string.
     */
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;

    public SongExportTask(MusicActivity musicActivity, Song2 song, boolean flag, LinearProgressIndicator linearProgressIndicator, AtomicBoolean atomicBoolean, AlertDialog countdownDialogState) {
        this.mode = 0;
        this.activity = musicActivity;
        this.song = song;
        this.flag = flag;
        this.firstArg = linearProgressIndicator;
        this.secondArg = atomicBoolean;
        this.thirdArg = countdownDialogState;
    }

    /**
     * The listener is stored as an Object and read back as a MessageMatcher in run, so it must
     * also be one.
     */
    public SongExportTask(MusicActivity musicActivity, String recipient, Song2 song, DraftSyncListener draftSyncListener, boolean flag, String detail) {
        this.mode = 1;
        this.activity = musicActivity;
        this.firstArg = recipient;
        this.song = song;
        this.secondArg = draftSyncListener;
        this.flag = flag;
        this.thirdArg = detail;
    }

    @Override
    public final void run() {
        File exportedFile;
        switch (mode) {
            case 0:
                Song2 sourceSong = this.song;
                LinearProgressIndicator linearProgressIndicator = (LinearProgressIndicator) this.firstArg;
                AtomicBoolean atomicBoolean = (AtomicBoolean) this.secondArg;
                AlertDialog countdownDialogState = (AlertDialog) this.thirdArg;
                MusicActivity musicActivity = this.activity;
                Handler handler = musicActivity.mainHandler;
                try {
                    exportedFile = SmsRepository.exportSong(musicActivity, sourceSong, this.flag, new TaskDispatcher(musicActivity, 8, linearProgressIndicator), new FlagSupplier(musicActivity, atomicBoolean, 1));
                    // This runs only after a successful export; the same flag and dialog go with
                    // the file to the main thread.
                    handler.post(new BackgroundTask(musicActivity, atomicBoolean, countdownDialogState, exportedFile, sourceSong, 3));
                } catch (InterruptedIOException ignored) {
                } catch (Exception e) {
                    // Other failures are logged, and a UiTask holding the dialog is posted
                    // instead.
                    Log.w("WispSongs", "Export failed", e);
                    handler.post(new UiTask(musicActivity, 14, countdownDialogState));
                }
                return;
            default:
                String recipient = (String) this.firstArg;
                MessageMatcher messageMatcher = (MessageMatcher) this.secondArg;
                String detail = (String) this.thirdArg;

                SecureMessenger store = SmsFacade.getStore(this.activity);
                Song2 sharedSong = this.song;
                // This throws a NullPointerException here if getStore returned null.
                store.getClass();
                Attachment attachment = new Attachment(2, 1, sharedSong.toBytes());
                // The send runs on this thread; only its result, along with the flag and detail,
                // is handed to postToMain.
                this.activity.postToMain(new MusicShareRunnable(this.activity, store.sendSealedText(recipient, attachment, attachment.toDisplayText(), attachment.toBytes(), messageMatcher), this.flag, detail));
        }
    }
}
