/*
 * Handles a click in a voice note dialog, choosing by slot 0 of the shared note array. If a note
 * is there, the dialog is dismissed and the note goes to the callback. If there is none, the
 * recorder's stop flag is set, audio focus is abandoned, the primary button is disabled and an
 * AudioPreviewTask is queued on the executor. That task gets the same array, so it shares the
 * state this listener reads on the next click.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import nl.norlavo.wisp.voice.AudioFocus;
import app.voice.VoiceNote;
import app.voice.VoiceRecorder;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Hands a finished voice note to the callback and closes the dialog; while there is no note yet, asks the recorder to stop and
 * finishes the recording on the executor.
 */
public final class ActionClickListener4 implements View.OnClickListener {
    /**
     * Shared one-element holder; only index 0 is read, and null there means no finished note yet.
     */
    public final VoiceNote[] entries;

    public final VoiceRecorder stateHolder;

    public final AudioFocus controller;

    public final TextView view;

    public final Button button;

    public final Button secondaryButton;

    public final Thread thread;

    public final Handler handler;

    public final AlertDialog dialog;

    public final Consumer callback;

    public final Activity activity;

    public final int limit;

    public final Executor executor;

    /**
     * Arguments map to fields by name, except started goes to thread, windowSeconds to limit and
     * status to view.
     */
    public ActionClickListener4(VoiceNote[] entries, VoiceRecorder stateHolder, AudioFocus controller, Button button, Executor executor, Thread started, Activity activity, int windowSeconds, Handler handler, TextView status, Button secondaryButton, AlertDialog dialog, Consumer callback) {
        this.entries = entries;
        this.stateHolder = stateHolder;
        this.controller = controller;
        this.button = button;
        this.executor = executor;
        this.thread = started;
        this.activity = activity;
        this.limit = windowSeconds;
        this.handler = handler;
        this.view = status;
        this.secondaryButton = secondaryButton;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onClick(View button) {
        final VoiceNote[] action = entries;
        final VoiceRecorder resultHolder = stateHolder;
        final AudioFocus completionRef = controller;
        final Button primary = this.button;
        final Executor executor = this.executor;
        final Thread thread = this.thread;
        final Activity activity = this.activity;
        final int windowSeconds = this.limit;
        final Handler handler = this.handler;
        final TextView status = view;
        final Button secondary = secondaryButton;
        final AlertDialog builder = dialog;
        final Consumer callback = this.callback;

        // Read on every click, so a note stored in slot 0 after an earlier click sends the next
        // click down the dismiss branch.
        final VoiceNote result = action[0];

        if (result != null) {
            builder.dismiss();

            callback.accept(result);
        } else {
            // no note yet: ask the recorder to stop and finish on the executor
            resultHolder.stopRequested = true;

            completionRef.abandon();

            // A disabled button receives no clicks, so no second preview task can be queued from
            // it until it is enabled again.
            primary.setEnabled(false);

            executor.execute(new AudioPreviewTask(thread, activity, resultHolder, windowSeconds, handler, action, status, primary, secondary));
        }
    }
}
