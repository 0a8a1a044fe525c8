/*
 * Serves three conversation notification actions: dismiss, inline reply and mark-read. The static
 * factories build each one with the address and thread id as extras, and onReceive matches the
 * action string. A dismissal goes to a ThreadTask with mode 1; a reply or a mark-read goes to a
 * ReplyTask, each on a new thread under goAsync. handleReplyResult sends a reply text. On success
 * it marks the thread read and cancels its notification; otherwise it submits a task to
 * ChatUtils.executor and posts a notification saying why the reply was not sent.
 */
package nl.norlavo.wisp.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.emoji2.text.l_2;

import app.core.ReplyTask;
import app.core.ThreadTask;
import app.features.ChatUtils;
import app.features.SmsFacade;
import app.features.SmsRepository;
import app.math.WispUtils;
import app.messaging.ContactNames;
import app.messaging.MessageUtils;
import app.messaging.NotificationHelper;

import nl.norlavo.wisp.R;

/** Handles the reply, mark-read and dismiss actions of conversation notifications. */
public class NotificationActionReceiver extends BroadcastReceiver {

    public static final int defaultCode = 0;

    public static void handleReplyResult(long threadId, Context context, String address, String text) {
        // The checks run in order, and the first one that fails picks the message: the app must
        // hold the SMS role, the address must not be reported as another number, and
        // deliverMessage must return true. 0 means all of them passed.
        int failureReason = 0;
        if (!WispUtils.isSmsRoleHeld(context)) {
            failureReason = R.string.notify_reply_not_default;
        } else if (SmsFacade.getStatus(context, address).isOtherNumber()) {
            failureReason = R.string.notify_reply_other_number;
        } else if (!SmsFacade.deliverMessage(context, address, text, null)) {
            failureReason = R.string.notify_reply_blocked;
        }
        if (failureReason == 0) {
            SmsRepository.markThreadRead(context, threadId);
            NotificationHelper.cancelNotification(context, threadId);
            return;
        }

        // The reply was not sent: tell the user with a notification.
        final Context appCtx = context.getApplicationContext();
        // This runs before the permission check below, so it happens for every failed reply, even
        // when no notification can be shown.
        ChatUtils.executor.execute(new l_2(appCtx, address, text, 12));
        final String failureText = context.getString(failureReason);
        if (!NotificationHelper.canPostNotifications(context)) {
            return;
        }
        NotificationHelper.createNotificationChannels(context);
        // Clears whatever is showing under this thread's notification id, then posts the failure
        // notice under that same id.
        MessageUtils.cancelNotifications(context, NotificationHelper.notificationId(threadId));
        final Object[] titleArgs = {ContactNames.lookupName(context, address)};
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "messages");
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setColor(ContextCompat.getColor(context, R.color.error));
        builder.setContentTitle(context.getString(R.string.notify_reply_not_sent_title, titleArgs));
        builder.setContentText(failureText);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(failureText));
        // Silent, so the notice does not alert again; a tap fires the content intent, and
        // auto-cancel then removes the notice.
        builder.setSilent(true);
        builder.setAutoCancel(true);
        builder.setContentIntent(NotificationHelper.buildContentIntent(threadId, context, address));
        NotificationHelper.postNotification(context, NotificationHelper.notificationId(threadId), builder);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String address = intent.getStringExtra("address");
        // Every action needs the address; a missing thread id becomes -1.
        if (address == null) {
            return;
        }
        final long threadId = intent.getLongExtra("thread", -1L);

        // A dismissal needs no text and returns here.
        if ("nl.norlavo.wisp.DISMISSED".equals(intent.getAction())) {
            final Context appCtx = context.getApplicationContext();
            final BroadcastReceiver.PendingResult pending = goAsync();
            new Thread(new ThreadTask(appCtx, threadId, pending, 1)).start();
            return;
        }

        String text = null;
        // The typed reply is trimmed. If no RemoteInput results arrive, or the "reply" entry is
        // null, text becomes an empty string, so only mark-read reaches ReplyTask with a null
        // text.
        if ("nl.norlavo.wisp.REPLY".equals(intent.getAction())) {
            final Bundle remote = RemoteInput.getResultsFromIntent(intent);
            if (remote != null) {
                final CharSequence reply = remote.getCharSequence("reply");
                text = reply == null ? "" : reply.toString().trim();
            }
            if (text == null) {
                text = "";
            }
        } else if (!"nl.norlavo.wisp.MARK_READ".equals(intent.getAction())) {
            return;
        }

        final String finalText = text;
        final Context appCtx = context.getApplicationContext();
        final BroadcastReceiver.PendingResult pending = goAsync();
        new Thread(new ReplyTask(threadId, appCtx, address, finalText, pending)).start();
    }

    /** The delete intent of a conversation notification. */
    public static Intent dismissed(Context context, String address, long threadId) {
        return action(context, "nl.norlavo.wisp.DISMISSED", address, threadId);
    }

    /** The inline reply action; the typed text arrives under the RemoteInput key "reply". */
    public static Intent reply(Context context, String address, long threadId) {
        return action(context, "nl.norlavo.wisp.REPLY", address, threadId);
    }

    /**
     * The mark-read action; it reaches ReplyTask with a null text.
     */
    public static Intent markRead(Context context, String address, long threadId) {
        return action(context, "nl.norlavo.wisp.MARK_READ", address, threadId);
    }

    /**
     * All three actions target this receiver explicitly and differ only in the action string that
     * onReceive matches.
     */
    private static Intent action(Context context, String action, String address, long threadId) {
        return new Intent(context, NotificationActionReceiver.class).setAction(action)
                .putExtra("address", address).putExtra("thread", threadId);
    }
}
