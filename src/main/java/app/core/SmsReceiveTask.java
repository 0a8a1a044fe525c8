package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import app.session.IncomingMessageTask;

/**
 * Handles one received SMS on the delivery worker: frames, disguised texts, resumes and plain
 * texts, then finishes the broadcast. plain is the text a readable "#w" text decoded to, or null.
 */
public final class SmsReceiveTask implements Runnable {
    public final Context context;
    public final String address;
    public final Intent intent;
    public final String plain;
    public final String shown;
    public final long timestamp;
    public final BroadcastReceiver.PendingResult pending;

    public SmsReceiveTask(Context context, String address, Intent intent, String plain, String shown, long timestamp,
                          BroadcastReceiver.PendingResult pending) {
        this.context = context;
        this.address = address;
        this.intent = intent;
        this.plain = plain;
        this.shown = shown;
        this.timestamp = timestamp;
        this.pending = pending;
    }

    @Override
    public void run() {
        AtomicBoolean finished = new AtomicBoolean();
        // The broadcast is finished once the text is stored, or at the end at the latest.
        Runnable finish = () -> {
            if (this.pending != null && finished.compareAndSet(false, true)) {
                this.pending.finish();
            }
        };
        try {
            new IncomingMessageTask(this.plain, this.context, this.address, this.shown, this.timestamp, this.intent).handle(finish);
        } catch (Exception e) {
            Log.e("SmsDeliverReceiver", "A received text couldn't be handled", e);
        } finally {
            finish.run();
        }
    }
}
