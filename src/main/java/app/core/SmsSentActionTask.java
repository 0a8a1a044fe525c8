package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;

import app.features.SmsFacade;
import app.features.SmsRepository;

/**
 * The alarms of SmsSentReceiver, run off the main thread: kind 0 is the store maintenance
 * (MAINTENANCE), kind 1 the check for texts stuck sending (CHECK_STUCK). The broadcast is finished
 * at the end either way.
 */
public final class SmsSentActionTask implements Runnable {
    public final Context context;
    public final BroadcastReceiver.PendingResult pending;
    public final int kind;

    public SmsSentActionTask(Context context, BroadcastReceiver.PendingResult pending, int kind) {
        this.context = context;
        this.pending = pending;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            switch (kind) {
                case 0:
                    // Asks again for missing pieces and sends what waited, as the upkeep at start does.
                    SmsFacade.getStore(context).runMaintenance();
                    break;
                case 1:
                    // Outgoing texts with no send result in time are marked failed.
                    SmsRepository.failStuckOutgoing(context);
                    break;
                default:
                    throw new IllegalArgumentException("SmsSentActionTask kind " + kind);
            }
            SmsFacade.notifyListeners();
        } catch (RuntimeException e) {
            Log.w("SmsSentReceiver", "Alarm " + kind + " failed", e);
        } finally {
            pending.finish();
        }
    }
}
