/*
 * Handles the respond-via-message request. onStartCommand checks the action, reads the reply text
 * and takes the recipient from the intent's data URI, then starts an ActionTask on a new thread
 * with the start id. A request that fails any check stops that start id at once. onBind returns
 * null, so clients cannot bind to the service.
 */
package nl.norlavo.wisp.sms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.messaging.MessageUtils;

import app.features.ActionTask;

public class HeadlessSmsSendService extends Service {

    public static final int defaultFlags = 0;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !android.telephony.TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final String message = intent.getStringExtra("android.intent.extra.TEXT");
        final String address = MessageUtils.extractNumber(intent.getData());

        // An empty reply, or an address that could not be extracted, ends this start id without
        // sending anything.
        if (message == null || message.isEmpty() || address == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        new Thread(new ActionTask(this, address, message, startId)).start();
        return START_NOT_STICKY;
    }
}
