/*
 * Turns the not-spam notification action into background work: intent packs the sender address and
 * thread id, and onReceive reads them back, calls goAsync and passes both, with the application
 * context and pending result, to a MuteTask on a new thread.
 */
package nl.norlavo.wisp.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.MuteTask;

/** Receiver that marks a sender as not spam on a background thread. */
public class NotSpamReceiver extends BroadcastReceiver {

    public static final int defaultCode = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String address = intent.getStringExtra("address");
        final long threadId = intent.getLongExtra("thread", -1L);
        // Only a missing address drops the broadcast; a missing thread id is passed on as -1.
        if (address == null) {
            return;
        }
        final Context appCtx = context.getApplicationContext();
        final BroadcastReceiver.PendingResult pending = goAsync();
        new Thread(new MuteTask(appCtx, address, threadId, pending)).start();
    }

    /** The "not spam" action of a notification. */
    public static Intent intent(Context context, String address, long threadId) {
        return new Intent(context, NotSpamReceiver.class).putExtra("address", address).putExtra("thread", threadId);
    }
}
