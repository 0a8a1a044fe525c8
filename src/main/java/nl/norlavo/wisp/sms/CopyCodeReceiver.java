/*
 * Turns a notification's copy-code broadcast into background work: intent builds the broadcast
 * with the thread id under "thread", and onReceive reads it back, holds the broadcast open with
 * goAsync, and passes the application context, the id and the pending result to a ThreadTask on a
 * new thread.
 */
package nl.norlavo.wisp.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.ThreadTask;

/** Receiver that copies a conversation's code on a background thread. */
public class CopyCodeReceiver extends BroadcastReceiver {

    public static final int defaultCode = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        final long threadId = intent.getLongExtra("thread", -1L);
        // A missing extra reads as -1, so a broadcast not built by intent is dropped before
        // goAsync is ever called.
        if (threadId < 0L) {
            return;
        }
        final Context appCtx = context.getApplicationContext();
        final BroadcastReceiver.PendingResult pending = goAsync();
        new Thread(new ThreadTask(appCtx, threadId, pending, defaultCode)).start();
    }

    /** The "copy code" action of a notification. */
    public static Intent intent(Context context, long threadId) {
        return new Intent(context, CopyCodeReceiver.class).putExtra("thread", threadId);
    }
}
