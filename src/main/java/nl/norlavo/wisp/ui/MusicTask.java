/*
 * Runs one music-screen step against the activity, chosen by kind. These steps start progress
 * updates, load the favourites and post them to the main thread, send an export job to the
 * executor, show an export progress dialog and start a background export thread, or load the sing
 * voice name.
 */
package nl.norlavo.wisp.ui;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.appcompat.app.AlertController.AlertParams;
import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import app.music.FavoritesStore;
import app.synth.Song2;
import androidx.appcompat.app.AlertDialog;
import nl.norlavo.wisp.R;

public final class MusicTask implements Runnable {
    public final int kind;
    public final MusicActivity activity;

    public MusicTask(MusicActivity activity, int kind) { this.kind = kind; this.activity = activity; }

    @Override
    public final void run() {
        switch (kind) {
          case 0: {
            MusicActivity a = activity;
            a.startProgressUpdates();
            return;
          }
          case 1: {
            MusicActivity a = activity;
            // The favourites are loaded first, and the loaded list is then handed to postToMain
            // inside a UiTask of kind 13.
            ArrayList snapshot = FavoritesStore.load(a);
            a.postToMain(new UiTask(a, 13, snapshot));
            return;
          }
          case 2: {
            MusicActivity a = activity;
            Executor exec = a.executor;
            Song2 song = a.currentSong;
            // The value of address chooses the work: a non-null address runs MusicTask2 kind 1 on
            // the executor, and a null address runs kind 2.
            if (a.address != null) {
                exec.execute(new MusicTask2(a, song, 1));
            } else {
                exec.execute(new MusicTask2(a, song, 2));
            }
            return;
          }
          case 3: {
            MusicActivity a = activity;
            Song2 song = a.currentSong;
            // The "sing" option comes from the wisp_music preferences and is false when it was
            // never set.
            boolean sing = a.getApplicationContext().getSharedPreferences("wisp_music", Context.MODE_PRIVATE).getBoolean(
                    "sing", false);
            // One flag is shared by the Cancel button, the dialog's cancel listener and the export
            // task, so either way of dismissing can tell the export to stop.
            AtomicBoolean cancel = new AtomicBoolean();
            LinearProgressIndicator bar = new LinearProgressIndicator(a, null);
            // A maximum of 1000 means progress is set in thousandths of the export.
            bar.setMax(1000);
            // This is 24 dp converted to pixels. The sides get the full padding, the top gets half
            // and the bottom gets none.
            int pad = Math.round(
                    24 * a.getResources().getDisplayMetrics().density);
            FrameLayout body = new FrameLayout(a);
            body.setPadding(pad, pad / 2, pad, 0);
            body.addView(bar);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(a);
            builder.setTitle(R.string.music_exporting);
            // The progress body is set straight into the builder's AlertParams as the dialog's
            // custom view, and so is the cancel listener below.
            AlertParams alert = builder.P;
            alert.mView = body;
            builder.setNegativeButton(android.R.string.cancel, new ActionClickListener2(6, cancel));
            alert.mOnCancelListener = new CancelFlagListener(cancel);
            AlertDialog dialog = builder.show();
            // The export runs on its own thread named "song-export", with the dialog and bar
            // passed in so the task can update and close them.
            new Thread(new SongExportTask(a, song, sing, bar, cancel, dialog), "song-export").start();
            return;
          }
          default: {
            MusicActivity a = activity;
            a.loadSingVoiceName();
          }
        }
    }
}
