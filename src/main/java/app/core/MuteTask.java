package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;

import app.chat.ChatInfo;
import app.features.SmsFacade;
import app.messaging.NotificationHelper;
import camera.WispSupport;

/**
 * Background work on one conversation's notification settings. Built from a chat, it mutes the
 * chat until the given time (0 unmutes). Built from a notification, it marks the sender as not
 * spam, takes the notification away and ends the broadcast.
 */
public final class MuteTask implements Runnable {
    public final int mode;
    public final Context context;
    public final String address;
    public final long value;
    public final BroadcastReceiver.PendingResult pending;

    public MuteTask(Context activity, Context context, ChatInfo chat, long until) {
        this.mode = 0;
        this.context = context;
        this.address = chat.address;
        this.value = until;
        this.pending = null;
    }

    public MuteTask(Context context, String address, long threadId, BroadcastReceiver.PendingResult pending) {
        this.mode = 1;
        this.context = context;
        this.address = address;
        this.value = threadId;
        this.pending = pending;
    }

    @Override
    public void run() {
        if (mode == 0) {
            NotificationHelper.setMuteUntil(value, context, address);
            SmsFacade.notifyListeners();
            return;
        }
        try {
            WispSupport.setNotSpam(context, address, true);
            // A missing thread extra arrives as -1; there is then no notification to cancel.
            if (value >= 0) {
                NotificationHelper.cancelNotification(context, value);
            }
            SmsFacade.notifyListeners();
        } finally {
            pending.finish();
        }
    }
}
