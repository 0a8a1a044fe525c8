package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import nl.norlavo.wisp.sms.SmsSentReceiver;

/**
 * A delivery report handled off the main thread: kind 0 for a stored text (DELIVERED), kind 1 for
 * a piece of a setup message (SETUP_DELIVERED). The broadcast is finished at the end either way.
 */
public final class SmsSentIntentTask implements Runnable {
    public final Context context;
    public final Intent intent;
    public final BroadcastReceiver.PendingResult pending;
    public final int kind;

    public SmsSentIntentTask(Context context, Intent intent, BroadcastReceiver.PendingResult pending, int kind) {
        this.context = context;
        this.intent = intent;
        this.pending = pending;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            if (kind == 0) {
                SmsSentReceiver.recordDelivery(context, intent);
            } else {
                SmsSentReceiver.recordSetupDelivery(context, intent);
            }
        } catch (RuntimeException e) {
            Log.w("SmsSentReceiver", "Delivery report not recorded", e);
        } finally {
            pending.finish();
        }
    }
}
