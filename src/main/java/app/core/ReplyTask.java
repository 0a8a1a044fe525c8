package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;

import app.features.SmsRepository;
import app.messaging.NotificationHelper;

import nl.norlavo.wisp.sms.NotificationActionReceiver;

/**
 * A notification action off the main thread, ending the broadcast: a typed reply is sent (see
 * NotificationActionReceiver.handleReplyResult); without text (mark read, or an empty reply) the
 * thread is only marked read and its notification taken away.
 */
public final class ReplyTask implements Runnable {
    public final long threadId;
    public final Context context;
    public final String address;
    public final String text;
    public final BroadcastReceiver.PendingResult pending;

    public ReplyTask(long threadId, Context context, String address, String text,
                     BroadcastReceiver.PendingResult pending) {
        this.threadId = threadId;
        this.context = context;
        this.address = address;
        this.text = text;
        this.pending = pending;
    }

    @Override
    public void run() {
        try {
            if (text == null || text.isEmpty()) {
                SmsRepository.markThreadRead(context, threadId);
                NotificationHelper.cancelNotification(context, threadId);
            } else {
                NotificationActionReceiver.handleReplyResult(threadId, context, address, text);
            }
        } finally {
            pending.finish();
        }
    }
}
