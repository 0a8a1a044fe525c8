package nl.norlavo.wisp.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

import androidx.emoji2.text.l_2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Receives {@code WAP_PUSH_DELIVER} broadcasts and handles them on a background worker. */
public class MmsDeliverReceiver extends BroadcastReceiver {

    // A single worker, so deliveries are handled one at a time.
    public static final ExecutorService deliveryExecutor = Executors.newSingleThreadExecutor();

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Other actions return before goAsync, so no broadcast is left pending.
        if (!Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION.equals(intent.getAction())) {
            return;
        }

        // The pdu is null when the "data" extra is absent, and it is passed on unchecked.
        final byte[] pdu = intent.getByteArrayExtra("data");
        final Context appCtx = context.getApplicationContext();
        final BroadcastReceiver.PendingResult result = goAsync();

        l_2 mmsReceiveTask = new l_2(pdu, appCtx, result, 17);
        // The executor is static because Android creates a new receiver instance for each
        // broadcast.
        deliveryExecutor.execute(mmsReceiveTask);
    }
}
