/*
 * Posts and clears the app's notifications: incoming messages, failed replies, per-thread events
 * and security notices. Each posting method first returns early without the post permission and
 * creates the two channels if they are absent. showIncoming builds a messaging-style conversation
 * for ordinary messages, or a big-text notification for decryption failures and spam suspects,
 * then adds actions whose presence depends on the app lock, the hide-text preference and the spam
 * flag. Thread notifications use one int id derived from the thread id, so a new post replaces the
 * thread's earlier one, while events sit beside it under their own tag.
 */
package nl.norlavo.wisp.util;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.MessagingStyle;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.core.content.LocusIdCompat;

import java.util.List;

import app.chat.ChatMessage;
import app.features.SmsRepository;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.drawing.Drawing;
import nl.norlavo.wisp.engine.Attachment;
import nl.norlavo.wisp.game.GameText;
import nl.norlavo.wisp.sms.CopyCodeReceiver;
import nl.norlavo.wisp.sms.NotSpamReceiver;
import nl.norlavo.wisp.sms.NotificationActionReceiver;
import nl.norlavo.wisp.ui.AppLock;
import nl.norlavo.wisp.ui.ThreadActivity;

/**
 * Shows incoming SMS as regular Android notifications.
 *
 * <p>A conversation is one notification carrying a {@link MessagingStyle}, built on top of the
 * conversation's earlier notification while that is still in the bar.
 */
public final class Notifications {

    /**
     * Channel ids created by ensureChannels; Android keys the user's per-channel settings on these
     * strings, so changing one starts a new channel.
     */
    private static final String CHANNEL_MESSAGES = "messages";
    private static final String CHANNEL_SECURITY = "security";

    /** Tag for event notifications, which share their thread's id with the conversation. */
    private static final String TAG_EVENT = "event";

    private static final String PREFS = "wisp_notifications";
    private static final String KEY_HIDE_TEXT = "hide_text";

    private Notifications() {}

    /**
     * Read on every showIncoming and passed to the NotificationPrivacy checks as redacted; false
     * until setHideText stores true.
     */
    public static boolean hideText(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_HIDE_TEXT, false);
    }

    /**
     * apply() writes to disk in the background, but a hideText call right after already sees the
     * new value in memory.
     */
    public static void setHideText(Context context, boolean hideText) {
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_HIDE_TEXT, hideText).apply();
    }

    /**
     * Shorthand for a message that neither failed decryption nor is suspected spam.
     */
    public static void showIncoming(Context context, long threadId, String address, String body,
            boolean pictureDrawing) {
        showIncoming(context, threadId, address, body, pictureDrawing, false);
    }

    public static void showIncoming(Context context, long threadId, String address, String body,
            boolean pictureDrawing, boolean decryptionFailed) {
        showIncoming(context, threadId, address, body, pictureDrawing, decryptionFailed, false);
    }

    public static void showIncoming(Context context, long threadId, String address, String body,
            boolean pictureDrawing, boolean decryptionFailed, boolean spamSuspect) {
        if (!allowed(context)) {
            return;
        }
        ensureChannels(context);
        // From here on displayBody is what is shown, and it is also the text newestDrawing
        // compares against the stored message.
        String displayBody = GameText.shown(body);

        String contactName = ContactNames.displayName(context, address);
        // When both flags are set, the unencrypted title wins over the spam one; this title is
        // only used in the plain-text branch, and ordinary messages show contactName.
        String title = decryptionFailed
                ? context.getString(R.string.notify_unencrypted_title, contactName)
                : spamSuspect
                        ? context.getString(R.string.notify_spam_title, contactName)
                : contactName;
        boolean appLock = AppLock.enabled(context);
        boolean redacted = hideText(context);
        // Decided from the displayed text before it may be swapped for the locked placeholder just
        // below, so the check still sees the real message.
        boolean copyCode = NotificationPrivacy.copyCodeButton(appLock, redacted, displayBody);
        if (!NotificationPrivacy.showsText(appLock, redacted)) {
            displayBody = context.getString(R.string.notify_locked_body);
        }
        // Used only by the big-text branch, where the spam hint follows the body after a blank
        // line.
        String warnedBody = spamSuspect
                ? displayBody + "\n\n" + context.getString(R.string.notify_spam_hint)
                : displayBody;

        // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent carry this call's extras, so
        // the newest address and thread reach the receiver.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setColor(ContextCompat.getColor(context, R.color.accent))
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .setContentIntent(openThread(context, threadId, address))
                        .setDeleteIntent(PendingIntent.getBroadcast(context, (int) threadId,
                                NotificationActionReceiver.dismissed(context, address, threadId),
                                PendingIntent.FLAG_UPDATE_CURRENT
                                        | PendingIntent.FLAG_IMMUTABLE));

        if (!decryptionFailed && !spamSuspect) {
            // Only ordinary messages get a conversation style; the sender Person comes from the
            // address and display name.
            Person sender = Conversations.person(context, address, contactName);
            // Build on the conversation's notification that is still in the bar, if any.
            MessagingStyle style = NotificationPrivacy.showsText(appLock, redacted)
                    ? earlier(context, idFor(threadId))
                    : null;
            // Null when text is hidden, no notification with this id is alive, it was kept alive
            // by a reply, or extracting its style failed.
            if (style == null) {
                // No earlier bubble to build on: drop pictures a previous one left behind.
                NotificationPictures.forget(context, idFor(threadId));
                // A fresh style whose own user is the localized "you" person; incoming messages
                // are attributed to sender.
                style = new MessagingStyle(new Person.Builder()
                        .setName(context.getString(R.string.notify_you)).build());
            }
            MessagingStyle.Message newest =
                    new MessagingStyle.Message(displayBody, System.currentTimeMillis(), sender);
            // Looked up only for picture messages whose text may be shown, so a hidden
            // notification never gets an image attached.
            Drawing drawing = pictureDrawing && NotificationPrivacy.showsText(appLock, redacted)
                    ? newestDrawing(context, threadId, displayBody) : null;
            if (drawing != null) {
                // The message is rebuilt with the same timestamp and a palette emoji plus the
                // caption, or a generic drawing label when the caption is empty.
                displayBody = "\uD83C\uDFA8 " + (drawing.caption.isEmpty()
                        ? context.getString(R.string.notify_drawing) : drawing.caption);
                newest = new MessagingStyle.Message(displayBody, newest.getTimestamp(), sender);
                Uri pictureUri = NotificationPictures.drawing(
                        context, idFor(threadId), drawing);
                if (pictureUri != null) {
                    // The image is attached only when NotificationPictures handed back a Uri;
                    // otherwise the message stays text.
                    newest.setData("image/png", pictureUri);
                }
            }
            style.addMessage(newest);
            // Keep at most the eight newest messages.
            while (style.getMessages().size() > 8) {
                style.getMessages().remove(0);
            }
            builder.setContentTitle(contactName).setContentText(displayBody).setStyle(style);
            // When a shortcut id comes back, the notification is tied to that conversation
            // shortcut and locus; with null, neither is set.
            String shortcut = Conversations.publish(context, address, contactName, sender);
            if (shortcut != null) {
                builder.setShortcutId(shortcut)
                        .setLocusId(new LocusIdCompat(shortcut));
            }
        } else {
            // Decryption failures and spam suspects get a plain text notification.
            NotificationPictures.forget(context, idFor(threadId));
            // No MessagingStyle here, so nothing from an earlier notification is carried over and
            // its pictures are released.
            builder.setContentTitle(title).setContentText(displayBody)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(warnedBody));
        }

        if (spamSuspect) {
            // Stops the system from adding its own suggested actions next to the not-spam button.
            builder.setAllowSystemGeneratedContextualActions(false);
            PendingIntent notSpam = PendingIntent.getBroadcast(context, (int) threadId,
                    NotSpamReceiver.intent(context, address, threadId),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Requires the device to be unlocked before the broadcast is sent.
            builder.addAction(unlockedOnly(context.getString(R.string.action_not_spam), notSpam));
        }

        if (copyCode) {
            // Suggested actions are turned off here too, so the copy-code button is not joined by
            // system ones.
            builder.setAllowSystemGeneratedContextualActions(false);
            PendingIntent copy = PendingIntent.getBroadcast(context, (int) threadId,
                    CopyCodeReceiver.intent(context, threadId),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(unlockedOnly(context.getString(R.string.copy_code), copy));
        }

        // Inline reply only when the app lock is off and the message is not suspected spam.
        if (!spamSuspect && !appLock) {
            // The typed text is delivered in the broadcast under the key "reply", which the
            // receiving side must read with the same key.
            RemoteInput remoteInput = new RemoteInput.Builder("reply")
                    .setLabel(context.getString(R.string.action_reply_hint)).build();
            // Mutable, because the system has to fill the typed reply into this intent when it
            // sends it.
            PendingIntent reply = PendingIntent.getBroadcast(context, (int) threadId,
                    NotificationActionReceiver.reply(context, address, threadId),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            builder.addAction(new NotificationCompat.Action.Builder(
                    R.drawable.ic_send, context.getString(R.string.action_reply), reply)
                    .addRemoteInput(remoteInput)
                    .setAllowGeneratedReplies(false)
                    .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                    .setShowsUserInterface(false)
                    .setAuthenticationRequired(true)
                    .build());
        }

        // Mark-as-read is added to every incoming notification, whatever the lock or spam state.
        PendingIntent markRead = PendingIntent.getBroadcast(context, (int) threadId,
                NotificationActionReceiver.markRead(context, address, threadId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(new NotificationCompat.Action.Builder(
                0, context.getString(R.string.action_mark_read), markRead)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                .setShowsUserInterface(false)
                .setAuthenticationRequired(true)
                .build());

        // Picture messages show only a generic title on the lock screen.
        if (pictureDrawing) {
            // On a secure lock screen only this public version shows, with the icon, accent colour
            // and a hidden-message title.
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setPublicVersion(new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setColor(ContextCompat.getColor(context, R.color.accent))
                            .setContentTitle(context.getString(R.string.notify_hidden_title))
                            .build());
        }

        // Same id as the thread's earlier notification and no tag, so it replaces that one.
        notify(context, idFor(threadId), builder);
    }

    /** The picture the newest incoming message in a thread carries, worth attaching to its bubble. */
    private static Drawing newestDrawing(Context context, long threadId, String body) {
        try {
            List<ChatMessage> messages = (List<ChatMessage>) SmsRepository.loadThreadMessages(5, threadId, context).messages;
            // Walks from the end of the loaded list, skipping outgoing messages; the first
            // incoming one decides, giving its drawing if it has a payload and its text equals
            // body, else null.
            for (int i = messages.size() - 1; i >= 0; i--) {
                ChatMessage message = messages.get(i);
                if (message.isOutgoing()) {
                    continue;
                }
                // Only when it is the message that just arrived: an image is never invented for one
                // that still only has text.
                if (message.payload != null && body.equals(message.text)) {
                    return Attachment.parse(message.payload).drawing();
                }
                // An incoming message that is not the matching one ends the search, so older
                // pictures are never picked.
                return null;
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /**
     * The messaging style of this conversation's notification while it is still in the bar, or
     * null when there is nothing to build on.
     */
    private static MessagingStyle earlier(Context context, int notificationId) {
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // getActiveNotifications lists only this app's notifications; the first with a
            // matching id is used.
            for (StatusBarNotification alive : manager.getActiveNotifications()) {
                if (alive.getId() != notificationId) {
                    continue;
                }
                // A notification kept alive by a direct reply is not built on.
                if (Build.VERSION.SDK_INT >= 35
                        && (alive.getNotification().flags & 0x10000 /* FLAG_LIFETIME_EXTENDED_BY_DIRECT_REPLY */)
                                != 0) {
                    return null;
                }
                // Can itself be null when the matching notification carries no messaging style.
                return MessagingStyle.extractMessagingStyleFromNotification(alive.getNotification());
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    // Posted silently.
    public static void replyNotSent(Context context, long threadId, String address, String detail) {
        // Same id and no tag as the conversation, so this replaces it; its pictures are released
        // since that conversation is no longer shown.
        if (!allowed(context)) {
            return;
        }
        ensureChannels(context);
        NotificationPictures.forget(context, idFor(threadId));
        String contact = ContactNames.displayName(context, address);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(context, R.color.error))
                .setContentTitle(context.getString(R.string.notify_reply_not_sent_title, contact))
                .setContentText(detail)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(detail))
                .setSilent(true)
                .setAutoCancel(true)
                .setContentIntent(openThread(context, threadId, address));
        notify(context, idFor(threadId), builder);
    }

    /** An action that needs the device unlocked before it runs. */
    private static NotificationCompat.Action unlockedOnly(String title, PendingIntent intent) {
        // Icon 0 means no icon; used for the not-spam and copy-code buttons.
        return new NotificationCompat.Action.Builder(0, title, intent)
                .setAuthenticationRequired(true).build();
    }

    /**
     * Both strings are used directly as format patterns with the contact name as their only
     * argument, so a pattern of "%s" yields just the name.
     */
    public static void showEvent(Context context, String address, String roleResId, String bodyResId) {
        String contact = ContactNames.displayName(context, address);
        showEventText(context, address,
                String.format(roleResId, contact),
                String.format(bodyResId, contact));
    }

    public static void showEventText(Context context, String address, String title, String body) {
        if (!allowed(context)) {
            return;
        }
        ensureChannels(context);
        // The thread id is looked up by address so the event gets the same notification id as that
        // thread's conversation.
        long threadId = SmsRepository.getThreadId(context, address);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_SECURITY)
                .setSmallIcon(R.drawable.ic_lock)
                .setColor(ContextCompat.getColor(context, R.color.seal))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(openThread(context, threadId, address));
        // Posted under its own tag, so the event sits beside the conversation notification even
        // with the same id. cancel() removes both.
        notify(context, TAG_EVENT, idFor(threadId), builder);
    }

    /**
     * notificationId is both the notification id and the PendingIntent request code, so notices
     * with different ids keep separate intents.
     */
    public static void showSecurityNotice(Context context, int notificationId, String title,
            String body, Intent intent) {
        if (!allowed(context)) {
            return;
        }
        ensureChannels(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_SECURITY)
                .setSmallIcon(R.drawable.ic_lock)
                .setColor(ContextCompat.getColor(context, R.color.seal))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(TaskStackBuilder.create(context)
                        .addNextIntentWithParentStack(intent)
                        .getPendingIntent(notificationId,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        notify(context, notificationId, builder);
    }

    public static void cancelSecurityNotice(Context context, int notificationId) {
        // Cancels the untagged notification with this id only.
        NotificationManagerCompat.from(context).cancel(notificationId);
    }

    public static void cancel(Context context, long threadId) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        nm.cancel(idFor(threadId));
        // Events for this thread live beside the conversation under their own tag.
        nm.cancel(TAG_EVENT, idFor(threadId));
        // Releases the pictures once both notifications are gone.
        NotificationPictures.forget(context, idFor(threadId));
    }

    /** Called when the notification is dismissed: frees the pictures it showed. */
    public static void dismissed(Context context, long threadId) {
        // Reached through the delete intent set in showIncoming, so swiping a conversation away
        // frees its pictures without cancelling anything else.
        NotificationPictures.forget(context, idFor(threadId));
    }

    private static PendingIntent openThread(Context context, long threadId, String address) {
        Intent open = ThreadActivity.createIntent(context, address);
        // The request code is the thread id cast to int, so each thread's open intent is kept
        // apart from others with the same intent.
        return TaskStackBuilder.create(context).addNextIntentWithParentStack(open)
                .getPendingIntent((int) threadId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static boolean allowed(Context context) {
        // Below API 33 there is no runtime notification permission, so posting is always
        // attempted.
        return Build.VERSION.SDK_INT < 33
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    private static void notify(Context context, int id, NotificationCompat.Builder builder) {
        notify(context, null, id, builder);
    }

    private static void notify(Context context, String tag, int id, NotificationCompat.Builder builder) {
        try {
            // A SecurityException, such as the permission being withdrawn after allowed() passed,
            // drops the notification silently.
            NotificationManagerCompat.from(context).notify(tag, id, builder.build());
        } catch (SecurityException ignored) {
        }
    }

    private static void ensureChannels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Each channel is created only when absent, so later calls cost one lookup and leave
        // existing channels as they are.
        if (manager.getNotificationChannel(CHANNEL_MESSAGES) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_MESSAGES,
                    context.getString(R.string.channel_messages), NotificationManager.IMPORTANCE_HIGH));
        }
        if (manager.getNotificationChannel(CHANNEL_SECURITY) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_SECURITY,
                    context.getString(R.string.channel_security), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    private static int idFor(long threadId) {
        // Folds the high 32 bits into the low ones: thread 5 gives 5, and thread 2^32+5 gives
        // (2^32+5) ^ 1 = 2^32+4, which the int cast turns into 4.
        return (int) (threadId ^ (threadId >>> 32));
    }

    private static final int FLAG_LIFETIME_EXTENDED_BY_DIRECT_REPLY = 0x10000;
}
