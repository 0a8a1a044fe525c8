/*
 * Tears down work tied to a dialog when it is dismissed, and kind selects what gets released.
 * Kinds 0 and 1 come from the five-argument constructor. They unregister a SubmitTask from
 * SmsFacade, cancel one posted Runnable on the handler and shut down an executor. Any other kind,
 * such as the 2 set by the four-argument constructor, clears the handler completely, detaches a
 * lifecycle observer from an activity and blanks a TextView.
 */
package nl.norlavo.wisp.ui;

import android.content.DialogInterface;
import android.os.Handler;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;

import app.features.SmsFacade;

public final class ActivityDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Handler handler;
    /**
     * Holds a SubmitTask for kinds 0 and 1 and an AppCompatActivity otherwise, and onDismiss casts
     * it according to kind.
     */
    public final Object subject;
    public final Object observer;
    public final Object resource;

    /**
     * The task passed here is later cast to SubmitTask, so for kinds 0 and 1 it must be one or
     * onDismiss throws ClassCastException.
     */
    public ActivityDismissListener(Runnable task, Handler handler, Runnable callback, ExecutorService executor, int kind) {
        this.kind = kind;
        this.subject = task;
        this.handler = handler;
        this.observer = callback;
        this.resource = executor;
    }

    public ActivityDismissListener(Handler handler, androidx.appcompat.app.AppCompatActivity activity, androidx.lifecycle.DefaultLifecycleObserver lifecycleObserver, TextView textView) {
        this.kind = 2;
        this.handler = handler;
        this.subject = activity;
        this.observer = lifecycleObserver;
        this.resource = textView;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (this.kind) {
            case 0: {
                SubmitTask encryptTask = (SubmitTask) this.subject;
                Runnable runnable = (Runnable) this.observer;
                ExecutorService executor = (ExecutorService) this.resource;
                // Unregisters the task and removes only this one runnable, so other messages on
                // the handler stay queued. The executor then stops taking new jobs, while shutdown
                // still lets already submitted jobs finish.
                SmsFacade.removeListener(encryptTask);
                Handler handler = this.handler;
                handler.removeCallbacks(runnable);
                executor.shutdown();
                return;
            }
            case 1: {
                SubmitTask encryptTask = (SubmitTask) this.subject;
                Runnable runnable = (Runnable) this.observer;
                ExecutorService executor = (ExecutorService) this.resource;
                SmsFacade.removeListener(encryptTask);
                Handler handler = this.handler;
                handler.removeCallbacks(runnable);
                executor.shutdown();
                return;
            }
            default: {
                Handler handler = this.handler;
                // A null token removes every pending callback and message on this handler, not
                // just one runnable.
                handler.removeCallbacksAndMessages(null);
                androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) this.subject;
                activity.getLifecycle().removeObserver((androidx.lifecycle.DefaultLifecycleObserver) this.observer);
                ((TextView) this.resource).setText("");
                return;
            }
        }
    }
}
