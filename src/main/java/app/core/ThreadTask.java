package app.core;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.PersistableBundle;

import java.util.ArrayList;

import app.chat.ChatMessage;
import app.features.SmsRepository;
import app.messaging.MessageUtils;
import app.messaging.NotificationHelper;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.otp.OneTimeCode;

/**
 * Work on one conversation's notification, off the main thread, that ends the broadcast: kind 0
 * copies the one-time code of the newest received text to the clipboard, kind 1 frees the
 * pictures of a dismissed notification.
 */
public final class ThreadTask implements Runnable {
    public final Context context;
    public final long threadId;
    public final BroadcastReceiver.PendingResult pending;
    public final int kind;

    public ThreadTask(Context context, long threadId, BroadcastReceiver.PendingResult pending, int kind) {
        this.context = context;
        this.threadId = threadId;
        this.pending = pending;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            if (kind == 0) {
                copyCode();
            } else {
                MessageUtils.cancelNotifications(context, NotificationHelper.notificationId(threadId));
            }
        } finally {
            pending.finish();
        }
    }

    /** The code is looked for in the newest received text, the one the notification showed. */
    private void copyCode() {
        ArrayList<ChatMessage> messages = (ArrayList<ChatMessage>)
                SmsRepository.loadThreadMessages(5, threadId, context).messages;
        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatMessage message = messages.get(i);
            if (message.isOutgoing() || message.isHidden()) {
                continue;
            }
            String code = OneTimeCode.find(message.text);
            if (code != null) {
                ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
                ClipData clip = ClipData.newPlainText(context.getString(R.string.copy_code), code);
                // A code is sensitive: the system does not preview it.
                PersistableBundle extras = new PersistableBundle();
                extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                clip.getDescription().setExtras(extras);
                clipboard.setPrimaryClip(clip);
            }
            return;
        }
    }
}
