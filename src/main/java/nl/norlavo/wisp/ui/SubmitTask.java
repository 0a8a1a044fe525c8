/*
 * Submits a LoadStateRunnable to an executor service. The runnable gets the stored activity, text,
 * handler, bottom sheet, view and tag. The mode reverses the flag given to the runnable: mode 0
 * passes 1, and any other mode passes 0.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import java.util.concurrent.ExecutorService;

public final class SubmitTask implements Runnable {
    public final int mode;
    public final ExecutorService service;
    public final Activity activity;
    public final String text;
    public final Handler handler;
    public final com.google.android.material.bottomsheet.BottomSheetDialog callback;
    public final View view;
    public final String tag;

    public SubmitTask(ExecutorService service, Activity activity, String text, Handler handler, com.google.android.material.bottomsheet.BottomSheetDialog callback, View view, String tag,
            int mode) {
        this.mode = mode;
        this.service = service;
        this.activity = activity;
        this.text = text;
        this.handler = handler;
        this.callback = callback;
        this.view = view;
        this.tag = tag;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                {
                    ExecutorService service = this.service;
                    // The isShutdown check skips submission to a service that has already been
                    // shut down, where execute would reject the task. The check and the submit are
                    // separate steps, so a shutdown between them is not covered.
                    if (!service.isShutdown()) {
                        service.execute(new LoadStateRunnable(activity, text, handler, callback, view, tag, 1));
                    }
                    return;
                }
            default:
                {
                    ExecutorService service = this.service;
                    if (!service.isShutdown()) {
                        service.execute(new LoadStateRunnable(activity, text, handler, callback, view, tag, 0));
                    }
                    return;
                }
        }
    }
}
