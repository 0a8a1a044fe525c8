package app.messaging;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.IconCompat;

import app.session.SecureMessenger;

import app.game.GameEvent;

import app.chat.ChatMessage;
import nl.norlavo.wisp.otp.OneTimeCode;
import app.attachment.Attachment;
import app.attachment.Sketch;
import app.synth.CharMatcher;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.MessagingStyle;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.app.TaskStackBuilder;
import androidx.core.app.NotificationCompat.BigTextStyle;

import androidx.core.content.ContextCompat;
import androidx.core.content.LocusIdCompat;

import androidx.core.content.pm.ShortcutInfoCompat;

import androidx.core.content.pm.ShortcutManagerCompat;

import androidx.collection.ArraySet;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToLongFunction;

import app.features.SmsRepository;
import app.features.SmsFacade;

import app.core.ConversationKeys;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.sms.CopyCodeReceiver;
import nl.norlavo.wisp.sms.NotSpamReceiver;
import nl.norlavo.wisp.sms.NotificationActionReceiver;
import nl.norlavo.wisp.ui.AppLockCallbacks;
import nl.norlavo.wisp.ui.BackupActivity;
import nl.norlavo.wisp.ui.CombinedChatActivity;
import nl.norlavo.wisp.ui.ThreadActivity;
import nl.norlavo.wisp.ui.PathProgressDrawable;
import nl.norlavo.wisp.util.BackupReminder;

/**
 * Builds and posts chat notifications, per-chat and app-wide notification state, contact-avatar
 * rendering, and share sheet shortcuts. A stateless static utility.
 */
public abstract class NotificationHelper {

    private static final String CH_MESSAGES = "messages";
    private static final String CH_SECURITY = "security";

    private static final int NOTIF_DISGUISE = 0x5EC;

    private static final String PREF_DISGUISE = "disguise_until:";
    private static final String PREF_SHARING_CHATS = "sharing_chats";
    private static final String PREF_SHARING_DISGUISED = "sharing_disguised";
    private static final String PREF_SHARING_ALLOWED = "allow_sharing";

    // Per-chat user state (mute deadline, pins, ...) lives in a separate file.
    private static final String PREF_CHATS_FILE = "wisp_chats";
    private static final String PREF_MUTED = "muted:";
    public  static final String PREF_PINNED = "pinned";

    // Notification id of the security notification that opens a given intent.
    private static final int NOTIF_IMEI = 24301;

    // Colors used to color avatar circles.
    public static final int[] AVATAR_COLORS = new int[] {
        -12756352, -7447599, -13660256, -4889301,
        -10585447, -3911553, -11564453, -8754600
    };

    // NOTIFICATIONS

    /** On Android 13+ the runtime POST_NOTIFICATIONS permission must be granted first. */
    public static boolean canPostNotifications(Context ctx) {
        return Build.VERSION.SDK_INT < 33
                || ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /** The notification id stably derived from the thread id (fits in an int). */
    public static int notificationId(long threadId) {
        // Folds the high 32 bits into the low ones. Thread ids from 0 to 2^31 - 1 map to
        // themselves; 0x1_0000_0003 gives 3 ^ 1 = 2, the same id as thread 2.
        return (int) (threadId ^ (threadId >>> 32));
    }

    /** Post a heads-up notification for an incoming message, tappable to open the chat. */
    public static void showMessageNotification(Context ctx, long threadId, String address, String body,
                                               boolean invisible, boolean unencrypted, boolean spamCard) {
        if (!canPostNotifications(ctx)) return;
        createNotificationChannels(ctx);

        // Keep the footer out of the notification text.
        body = GameEvent.stripFooter(body);

        // Resolve a saved-contact name so the notification reads by name, not raw number.
        String who = ContactNames.lookupName(ctx, address);
        if (unencrypted) who = ctx.getString(R.string.notify_unencrypted_title, who); else
        if (spamCard) who = ctx.getString(R.string.notify_spam_title, who);

        boolean appLocked = AppLockCallbacks.isAppLockEnabled(ctx);
        // Off by the notification setting or App Lock enabled
        boolean hideText = ctx.getApplicationContext().getSharedPreferences("wisp_notifications", Context.MODE_PRIVATE)
            .getBoolean("hide_text", false) || appLocked;
        // A code in the message earns a notification action that copies it.
        boolean copyable = !hideText && OneTimeCode.find(body) != null;

        if (hideText) body = ctx.getString(R.string.notify_locked_body);

        // Expanded text; the spam card adds a hint below the message.
        String textbody = body;
        // With hideText this appends the hint to the placeholder, so the spam hint is shown even
        // when the message is hidden.
        if (spamCard) {
            textbody = new StringBuilder(body).append("\n\n")
                .append(ctx.getString(R.string.notify_spam_hint)).toString();
        }

        NotificationCompat.Builder notification = new NotificationCompat.Builder(ctx, CH_MESSAGES);
        Notification base = notification.mNotification;
        base.icon = R.drawable.ic_notification;
        notification.setColor(ContextCompat.getColor(ctx, R.color.accent));
        notification.setCategory("msg");
        notification.setPriority(1);
        // 16 = FLAG_AUTO_CANCEL
        notification.setAutoCancel(true);
        notification.setContentIntent(buildContentIntent(threadId, ctx, address));
        // Delete, not-spam, copy, reply and mark-read intents all use (int) threadId as request
        // code; they stay distinct only because their action or receiver class differs, since
        // extras do not tell PendingIntents apart. FLAG_UPDATE_CURRENT refreshes the extras on an
        // existing one.
        base.deleteIntent = PendingIntent.getBroadcast(ctx, (int) threadId,
            new Intent(ctx, NotificationActionReceiver.class)
                .setAction("nl.norlavo.wisp.DISMISSED")
                .putExtra("address", address)
                .putExtra("thread", threadId),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Muted chats still update the shade but stay silent.
        if (isMuted(ctx, address))
            notification.setSilent(true);

        // MessagingStyle makes each chat a threaded conversation, with follow-up messages
        // appended to the same one in the shade.
        if (!unencrypted && !spamCard) {
            String chatId = MessageUtils.chatId(ctx, address);
            IconCompat icon = IconCompat.createWithBitmap(MessageUtils.createAvatar(ctx, who, address));
            Person other = new Person.Builder()
                .setName(who)
                .setIcon(icon)
                .setUri(null)
                .setKey(chatId)
                .setBot(false)
                .setImportant(false).build();

            // Continue the conversation already in the shade, if any.
            MessagingStyle style = hideText ? null : findMessagingStyle(ctx, notificationId(threadId));
            if (style == null) {
                // Starting fresh removes any earlier notification for this chat, so an old
                // conversation is not left beside the new one.
                MessageUtils.cancelNotifications(ctx, notificationId(threadId));
                Person me = new Person.Builder()
                    .setName(ctx.getString(R.string.notify_you))
                    .setIcon(null)
                    .setUri(null)
                    .setKey(null)
                    .setBot(false)
                    .setImportant(false).build();
                style = new MessagingStyle(me);
            }
            List<MessagingStyle.Message> messages = style.getMessages();
            MessagingStyle.Message entry = new MessagingStyle.Message(
                body, System.currentTimeMillis(), other);

            Sketch incomingSketch = invisible && !hideText
                ? decodeIncomingSketch(threadId, body, ctx) : null;

            if (incomingSketch != null) {
                String title = incomingSketch.title;
                body = "🎨 " + (title.isEmpty() ? ctx.getString(R.string.notify_drawing) : title);
                entry = new MessagingStyle.Message(body, entry.getTimestamp(), other);
                Uri uri = writeNotificationImage(notificationId(threadId), incomingSketch, ctx);
                if (uri != null) {
                    entry.setData("image/png", uri);
                }
            }

            messages.add(entry);
            // bound the conversation so very chatty chats do not build huge notifications.
            if (messages.size() > 25)
                messages.remove(0);
            // Only the 8 newest messages are kept, oldest removed first; the 25 check above never
            // leaves more than that.
            while (messages.size() > 8)
                messages.remove(0);

            notification.setContentTitle(who);
            notification.setContentText(body);
            notification.setStyle(style);

            // Publish a conversation shortcut so the notification is tied to the chat.
            String shortcutId;
            // With App Lock on, no shortcut is published and the notification is not tied to one.
            if (!AppLockCallbacks.isAppLockEnabled(ctx)) {
                shortcutId = MessageUtils.chatId(ctx, address);
                try {
                    publishConversationShortcut(ctx, shortcutId, who, address, other);
                } catch (RuntimeException e) {
                    shortcutId = null;
                }
            } else {
                shortcutId = null;
            }
            if (shortcutId != null) {
                notification.setShortcutId(shortcutId);
                notification.setLocusId(new LocusIdCompat(shortcutId));
            }
        } else {
            // Non-encrypted chat or spam card, no MessagingStyle UI.
            MessageUtils.cancelNotifications(ctx, notificationId(threadId));
            notification.setContentTitle(who);
            notification.setContentText(body);
            BigTextStyle textStyle = new BigTextStyle();
            textStyle.bigText(textbody);
            notification.setStyle(textStyle);
        }

        // Quick actions shown in the expanded notification.
        List<NotificationCompat.Action> actions = notification.mActions;
        if (spamCard) {
            notification.setAllowSystemGeneratedContextualActions(false);
            NotificationCompat.Action.Builder notSpam = new NotificationCompat.Action.Builder(0,
                ctx.getString(R.string.action_not_spam),
                PendingIntent.getBroadcast(ctx, (int) threadId,
                    new Intent(ctx, NotSpamReceiver.class)
                        .putExtra("address", address)
                        .putExtra("thread", threadId),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            notSpam.setAuthenticationRequired(true);
            actions.add(notSpam.build());
        }
        if (copyable) {
            notification.setAllowSystemGeneratedContextualActions(false);
            NotificationCompat.Action.Builder copy = new NotificationCompat.Action.Builder(0,
                ctx.getString(R.string.copy_code),
                PendingIntent.getBroadcast(ctx, (int) threadId,
                    new Intent(ctx, CopyCodeReceiver.class)
                        .putExtra("thread", threadId),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            copy.setAuthenticationRequired(true);
            actions.add(copy.build());
        }

        if (!spamCard && !appLocked &&
            SecureMessenger.isWithoutLetters(address)) {
            // Inline reply; the intent must stay mutable so the system can add the typed text.
            RemoteInput replyInput = new RemoteInput.Builder("reply")
                .setLabel(ctx.getString(R.string.action_reply_hint)).build();
            NotificationCompat.Action.Builder reply = new NotificationCompat.Action.Builder(R.drawable.ic_send,
                ctx.getString(R.string.action_reply),
                PendingIntent.getBroadcast(ctx, (int) threadId,
                    new Intent(ctx, NotificationActionReceiver.class)
                        .setAction("nl.norlavo.wisp.REPLY")
                        .putExtra("address", address)
                        .putExtra("thread", threadId),
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            reply.addRemoteInput(replyInput);
            reply.setAllowGeneratedReplies(false);
            reply.setSemanticAction(1);
            reply.setShowsUserInterface(false);
            reply.setAuthenticationRequired(true);
            actions.add(reply.build());
        }

        NotificationCompat.Action.Builder markRead = new NotificationCompat.Action.Builder(0,
            ctx.getString(R.string.action_mark_read),
            PendingIntent.getBroadcast(ctx, (int) threadId,
                new Intent(ctx, NotificationActionReceiver.class)
                    .setAction("nl.norlavo.wisp.MARK_READ")
                    .putExtra("address", address)
                    .putExtra("thread", threadId),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        markRead.setSemanticAction(2);
        markRead.setShowsUserInterface(false);
        markRead.setAuthenticationRequired(true);
        actions.add(markRead.build());

        if (invisible) {
            // The lock screen only shows a hidden placeholder.
            notification.setVisibility(0);
            NotificationCompat.Builder publicVersion = new NotificationCompat.Builder(ctx, CH_MESSAGES);
            publicVersion.mNotification.icon = R.drawable.ic_notification;
            publicVersion.setColor(ContextCompat.getColor(ctx, R.color.accent));
            publicVersion.setContentTitle(
                ctx.getString(R.string.notify_hidden_title));
            notification.setPublicVersion(publicVersion.build());
        }

        postNotification(ctx, notificationId(threadId), notification);
    }

    /** Draw an incoming sketch into a PNG in the cache, readable by the system UI.
    *
    * @param notifId The notification id, used as file name prefix
    * @param incomingSketch The sketch to draw
    * @param context Context for the cache dir and the file provider
    * @return the content uri, or {@code null} if the image could not be written
    */
    private static Uri writeNotificationImage(int notifId, Sketch
        incomingSketch, Context context) {

        File dir = new File(context.getCacheDir(), "notify");
        if (!dir.isDirectory() && !dir.mkdirs())
            return null;

        // A random name per image gives every sketch its own file and content uri, even when the
        // notification id repeats.
        File file = new File(dir, notifId + "-" + UUID.randomUUID() + ".png");
        PathProgressDrawable preview = new PathProgressDrawable(
            context, incomingSketch, 512
        );

        preview.setBounds(0, 0, 512, 512);
        Bitmap bmp = Bitmap.createBitmap(512, 512,
            Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(bmp));

        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception ex) {
            // A partly written file is removed so no broken image stays in the cache.
            file.delete();
            return null;
        } finally {
            // Runs on both success and failure; the bitmap is not used after the write.
            bmp.recycle();
        }

        // The authority must match the FileProvider declared for package name + ".files", or this
        // call fails.
        Uri uri = FileProvider.getUriForFile(context,
             context.getPackageName() + ".files", file);
        // The system UI renders the shade, so it needs read access to show the image.
        context.grantUriPermission("com.android.systemui",
            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
        );

        return uri;
    }

    /** Decode the sketch carried by the newest visible message of the thread, if it matches the body.
    *
    * @param threadId The SMS thread ID
    * @param body The notified message body
    * @param context Context to load the thread with
    * @return the sketch, or {@code null}
    */
    private static Sketch decodeIncomingSketch(long threadId,
        String body, Context context) {

        // Any runtime failure while loading or decoding yields null, and the notification falls
        // back to plain text.
        try {
            ArrayList<ChatMessage> messages = (ArrayList<ChatMessage>)
                    SmsRepository.loadThreadMessages(5, threadId, context).messages;
            // Only the newest visible message is checked: hidden ones are skipped, and the first
            // visible one without a payload or with a different body ends the search.
            for (int i = messages.size() - 1; i >= 0; i--) { // newest first
                ChatMessage msg = messages.get(i);
                if (msg.isHidden()) continue;
                if (msg.payload == null || !body.equals(msg.text)) break;

                Attachment att = Attachment.fromBytes(msg.payload);
                if (att.pos != 1) break;

                return Sketch.decode(att.data);
            }
        } catch (RuntimeException ignored) {}

        return null;
    }

    private static MessagingStyle findMessagingStyle(Context ctx, int id) {
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            for (StatusBarNotification sbn : nm.getActiveNotifications())
                if (sbn.getId() == id) {
                    // On API 35+ a notification carrying this flag is not continued.
                    if (Build.VERSION.SDK_INT >= 35 && (sbn.getNotification().flags &
                        0x10000) != 0)
                        return null;

                    return MessagingStyle.extractMessagingStyleFromNotification(sbn.getNotification());
                }
        } catch (RuntimeException ignored) {}

        return null; // not active / readable, so the caller starts the conversation fresh
    }

    /** Publish a conversation shortcut for the chat the MessagingStyle notification belongs to. */
    private static void publishConversationShortcut(Context ctx, String chatId, String who,
                                                    String address, Person person) {
        Intent[] intents = {
            ThreadActivity.createIntent(ctx, address).setAction(Intent.ACTION_VIEW)};

        ShortcutInfoCompat.Builder sc = new ShortcutInfoCompat.Builder(ctx, chatId);
        sc.setLongLived(true);
        sc.setShortLabel(who);
        sc.setIcon(IconCompat.createWithBitmap(
            MessageUtils.createAvatar(ctx, who, address)));
        sc.setPersons(new Person[]{person});
        sc.setLocusId(new LocusIdCompat(chatId));
        ArraySet<String> categories = new ArraySet<>(0);
        categories.addAll(Collections.singleton("nl.norlavo.wisp.category.SHARE_TO_CHAT"));
        sc.setCategories(categories);
        sc.setIntents(intents);
        // This label check throws before the shortcut is pushed; showMessageNotification catches
        // it and posts without a shortcut.
        if (TextUtils.isEmpty(who)) {
            throw new IllegalArgumentException("Shortcut must have a non-empty label");
        }
        if (intents == null || intents.length == 0) {
            throw new IllegalArgumentException("Shortcut must have an intent");
        }
        ShortcutManagerCompat.pushDynamicShortcut(ctx, sc.build());
    }

    /** Content intent that opens the chat, or the combined chat when that is enabled and applies. */
    public static PendingIntent buildContentIntent(long threadId, Context ctx, String address) {
        Intent destination;
        // The combined chat is used only when it is enabled and the contacts form a readable
        // group; any runtime failure opens the single thread instead.
        if (MessageUtils.getCombinedPrefs(ctx).getBoolean("enabled", false))
            try {
                List<String> contacts = SmsFacade.getContacts(ctx, address);
                if (MessageUtils.isReadableGroup(ctx, contacts))
                    destination = CombinedChatActivity.createIntent(ctx, contacts.get(0));
                    else destination = ThreadActivity.createIntent(ctx, address);
            } catch (RuntimeException ignored) {
                destination = ThreadActivity.createIntent(ctx, address);
            }
        else destination = ThreadActivity.createIntent(ctx, address);

        TaskStackBuilder stack = TaskStackBuilder.create(ctx);
        stack.addNextIntentWithParentStack(destination);

        // The request code is the truncated thread id, matching the notification id for thread ids
        // below 2^31.
        return stack.getPendingIntent((int) threadId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Post a "tap to act" security warning for this chat. */
    public static void showSecurityNotification(Context ctx, String address, String title, String text) {
        if (!canPostNotifications(ctx)) return;
        createNotificationChannels(ctx);
        // The thread id from the address picks both the notification slot and the chat that opens
        // on tap.
        long threadId = SmsRepository.getThreadId(ctx, address);
        NotificationCompat.Builder n = new NotificationCompat.Builder(ctx, CH_SECURITY);
        n.mNotification.icon = R.drawable.ic_lock;
        n.setColor(ContextCompat.getColor(ctx, R.color.seal));
        n.setContentTitle(title);
        n.setContentText(text);
        BigTextStyle textStyle = new BigTextStyle();
        textStyle.bigText(text);
        n.setStyle(textStyle);
        // 16 = FLAG_AUTO_CANCEL
        n.setAutoCancel(true);
        n.setContentIntent(buildContentIntent(threadId, ctx, address));
        // Each chat's security notification uses a separate id derived from the thread: thread 5
        // gives 5 ^ 0x5EC = 0x5E9 (1513), posted under the security tag so it never shares a slot
        // with a message notification. cancelNotification cancels this same tag and id.
        postNotification(ctx, CH_SECURITY, notificationId(threadId) ^ NOTIF_DISGUISE, n);
    }

    public static String avatarInitials(String title) {
        if (title == null) return "#";
        if (!title.codePoints().anyMatch(
            new CharMatcher(1))) {
            // No letters: use the last two digits
            String initials = title.replaceAll("[^0-9]", "");
            if (initials.isEmpty()) return "#";
            return initials.substring(
                Math.max(0, initials.length() - 2));
        }

        // Up to two initials from the words of the chat name
        StringBuilder sb = new StringBuilder();
        for (String word : title.trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            int cp = word.codePointAt(0);
            if (Character.isLetter(cp)) {
                sb.appendCodePoint(Character.toUpperCase(cp));
                if (sb.length() >= 2) break;
            }
        }
        return sb.length() == 0 ? "#" : sb.toString();
    }

    // Per-chat settings

    /** Draw a little avatar circle for the contact(s) with their initial(s)
    *
    * @param avatar The avatar view to render
    * @param name The textual title the initials are taken from
    * @param address Address used to pick the background color, falling back to the name
    */
    public static void setAvatar(TextView avatar, String name, String address) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        String distinguishing = address != null ? address : name;
        // Non-alphanumerics are stripped first, so "+31 6..." and "316..." get the same color;
        // floorMod keeps the index in 0..7 even for a negative hashCode. With both address and
        // name null, the first color is used.
        bg.setColor(distinguishing == null ? AVATAR_COLORS[0] :
            AVATAR_COLORS[Math.floorMod(distinguishing.replaceAll("[^0-9A-Za-z]", "").hashCode(), AVATAR_COLORS.length)]);
        avatar.setBackground(bg);
        avatar.setText(NotificationHelper.avatarInitials(name));
    }

    public static void applyIncognitoKeyboard(TextView... inputs) {
        for (TextView input : inputs) {
            if (input == null) continue;

            int options = input.getImeOptions();
            if (settingsPrefs(input.getContext().getApplicationContext())
                .getBoolean("incognito_keyboard", true))
                options |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
            else options &= ~EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
            input.setImeOptions(options);
        }
    }

    /** Add an {@code address} to sharing or not to sharing */
    public static void setSharing(Context ctx, String address, boolean sharing) {
        String chatKey = ConversationKeys.keyFor(ctx, address);
        SharedPreferences.Editor settings = sharingSettings(ctx)
            .edit();

        SharedPreferences prefs = sharingSettings(ctx);
        // A copy is edited, since the set returned by getStringSet must not be modified in place.
        Set<String> chats = new HashSet<>(prefs
            .getStringSet(PREF_SHARING_CHATS, Collections.emptySet()));
        if (sharing) chats.add(chatKey); else chats.remove(chatKey);
        SharedPreferences.Editor updated = settings.putStringSet(PREF_SHARING_CHATS, chats);

        // Both sets go through one editor and one apply. Any sharing change, on or off, drops the
        // chat from the disguised set.
        prefs = sharingSettings(ctx); // Also drop the chat from the disguised set
        Set<String> disguised = new HashSet<>(prefs.getStringSet(
            PREF_SHARING_DISGUISED, Collections.emptySet()));
        disguised.remove(chatKey);
        updated.putStringSet(PREF_SHARING_DISGUISED, disguised)
            .apply();
    }

    /** The keys of all shared chats, or none while sharing is not allowed. */
    public static List<String> getSharedChats(Context ctx) {
        final SharedPreferences prefs = sharingSettings(ctx);
        // Membership is ignored while sharing is not allowed; the stored set is kept as it is.
        if (!prefs.getBoolean(PREF_SHARING_ALLOWED, false))
             return Collections.emptyList();

        return new ArrayList<>(ctx.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE)
            .getStringSet(PREF_SHARING_CHATS, Collections.emptySet()));
    }

    /** Whether sharing is allowed and the chat of {@code address} is shared. */
    public static boolean isSharing(Context ctx, String address) {
        return sharingSettings(ctx).getBoolean(PREF_SHARING_ALLOWED, false) &&
            ctx.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).getStringSet(PREF_SHARING_CHATS,
                Collections.emptySet())
                .contains(ConversationKeys.keyFor(ctx, address));
    }

    /** Whether the chat of {@code address} is shared and also disguised. */
    public static boolean isSharingDisguised(Context ctx, String address) {
        return isSharing(ctx, address) && ctx.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE)
            .getStringSet(PREF_SHARING_DISGUISED, Collections.emptySet())
            .contains(ConversationKeys.keyFor(ctx, address));
    }

    public static boolean isMuted(Context ctx, String address) {
        // Get this chat's mute deadline (if any)
        long muteUntil = chatPrefs(ctx)
            .getLong(PREF_MUTED + ConversationKeys.keyFor(ctx, address), 0);

        // Unmute after mute expires
        if (muteUntil != Long.MAX_VALUE && muteUntil <= System.currentTimeMillis())
            muteUntil = 0;

        return muteUntil != 0;
    }

    /** Whether the chat of {@code address} is currently disguised. */
    public static boolean isDisguised(Context ctx, String address) {
        return getDisguiseRemaining(ctx, address) > 0;
    }

    /** Remaining disguise time in ms; 0 when the feature is off, expired or more than an hour away. */
    public static long getDisguiseRemaining(Context ctx, String address) {
        // A leftover value never disguises the chat while the feature is off.
        if (settingsPrefs(ctx).getBoolean("allow_disguise", false)) {
            long remaining = ctx.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE)
                .getLong(PREF_DISGUISE + ConversationKeys.keyFor(ctx, address), 0)
                - System.currentTimeMillis();

            // 3,600,000 ms is one hour; a deadline further ahead is treated as not disguised at
            // all.
            if (remaining > 0 && remaining <= 3600000) return remaining;
        }
        return 0;
    }

    /**
     * A different file from wisp_settings: mute, pin and card state live here.
     */
    public static SharedPreferences chatPrefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF_CHATS_FILE, Context.MODE_PRIVATE);
    }

    public static SharedPreferences settingsPrefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE);
    }

    /**
     * The same file as settingsPrefs, so sharing keys and settings keys share one namespace.
     */
    public static SharedPreferences sharingSettings(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE);
    }

    public static void postNotification(Context ctx, int id, NotificationCompat.Builder n) {
        postNotification(ctx, null, id, n);
    }

    /** Posts under a tag, so that a notification of another kind never takes its slot. */
    static void postNotification(Context ctx, String tag, int id, NotificationCompat.Builder n) {
        try {
            NotificationManagerCompat manager = NotificationManagerCompat.from(ctx);
            Notification notification = n.build();
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);

            // Notifications flagged for the side channel are queued there instead of posted.
            Bundle extras = notification.extras;
            if (extras != null && extras.getBoolean("android.support.useSideChannel")) {
                // No side-channel listener service runs on this host, so the queue reaches no one.
                // Removes any copy posted directly under this id, so the notification does not
                // also stay in the shade.
                nm.cancel(tag, id);
                return;
            }
            nm.notify(tag, id, notification);
        } catch (SecurityException ignored) {}
    }

    /** Security notification whose title and text formats receive the contact's name. */
    public static void showFormattedSecurityNotification(Context ctx, String address,
        String titleFormat, String textFormat) {
        String name = ContactNames.lookupName(ctx, address);
        // Each format receives the contact name as its only argument.
        showSecurityNotification(ctx, address,
            String.format(titleFormat, name), String.format(textFormat, name));
    }

    public static void createNotificationChannels(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Created only when missing; an existing channel, along with any changes the user made to
        // it, is left as it is.
        if (nm.getNotificationChannel(CH_MESSAGES) == null)
            nm.createNotificationChannel(new NotificationChannel(CH_MESSAGES,
                ctx.getString(R.string.channel_messages), NotificationManager.IMPORTANCE_HIGH));
        if (nm.getNotificationChannel(CH_SECURITY) == null)
            nm.createNotificationChannel(new NotificationChannel(CH_SECURITY,
                ctx.getString(R.string.channel_security), NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** Post a security notification that opens {@code intent} when tapped. */
    public static void showSecurityIntentNotification(Context ctx, String title, String text, Intent intent) {
        if (!canPostNotifications(ctx)) return;
        createNotificationChannels(ctx);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(ctx, CH_SECURITY);
        notification.mNotification.icon = R.drawable.ic_lock;
        notification.setColor(ContextCompat.getColor(ctx, R.color.seal));
        notification.setContentTitle(title);
        notification.setContentText(text);
        BigTextStyle textStyle = new BigTextStyle();
        textStyle.bigText(text);
        notification.setStyle(textStyle);
        // 16 = FLAG_AUTO_CANCEL
        notification.setAutoCancel(true);
        TaskStackBuilder stack = TaskStackBuilder.create(ctx);
        stack.addNextIntentWithParentStack(intent);
        // The fixed id serves as both request code and notification id, so a later call replaces
        // the earlier notification and its intent.
        notification.setContentIntent(stack.getPendingIntent(NOTIF_IMEI, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        postNotification(ctx, NOTIF_IMEI, notification);
    }

    /** Cancel a chat's message notification and its security notification. */
    public static void cancelNotification(Context ctx, long threadId) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(ctx);
        int id = notificationId(threadId);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        nm.cancel(null, id);
        // Must stay in step with the tag and id used in showSecurityNotification.
        nm.cancel(CH_SECURITY, notificationId(threadId) ^ NOTIF_DISGUISE);
        MessageUtils.cancelNotifications(ctx, notificationId(threadId));
    }

    /** The item with the highest time; the first item when none is above 0. */
    public static String latestBy(List<String> items, ToLongFunction<String> time) {
        // An empty list throws here. Ties keep the earlier item, and items with a time of 0 or
        // less never replace the first.
        String best = items.get(0);
        long bestTime = 0;
        for (String item : items) {
            long t = time.applyAsLong(item);
            if (t > bestTime) {
                best = item;
                bestTime = t;
            }
        }
        return best;
    }

    public static void clearDisguiseUntil(Context ctx, String address) {
        // Removes the key from the same file getDisguiseRemaining reads it from.
        sharingSettings(ctx).edit()
            .remove(PREF_DISGUISE + ConversationKeys.keyFor(ctx, address)).apply();
    }

    /** Show a notification if the last backup is overdue, at most once per overdue period. */
    public static void maybeShowBackupReminder(Context ctx) {
        if (!ctx.getApplicationContext().getSharedPreferences("wisp_backup", Context.MODE_PRIVATE)
            .getBoolean("remind", true))
            return; // reminders turned off

        SharedPreferences prefs = ctx.getApplicationContext()
            .getSharedPreferences("wisp_backup", Context.MODE_PRIVATE);
        long last = prefs.getLong("last_backup", 0);
        long now = System.currentTimeMillis();
        long remindedAt = prefs.getLong("last_reminded", 0);
        // A last_backup of 0 or less means no backup was ever recorded, and then there is no
        // reminder at all.
        if (last <= 0) return;

        long d = now - last;
        // 30L keeps the period in long arithmetic; as ints, 30 * 24 * 60 * 60 * 1000 =
        // 2,592,000,000 would overflow Integer.MAX_VALUE and go negative.
        if (d < 30L * 24 * 60 * 60 * 1000 || (remindedAt > last && now - remindedAt < 30L * 24 * 60 * 60 * 1000))
            return; // not overdue, or already reminded within the period

        // The reminder time is stored before the permission check, so a reminder that cannot be
        // posted still starts a new 30-day quiet period.
        prefs.edit().putLong("last_reminded", now).apply();
        // Whole days, rounded down: 45.5 days since the backup gives 45.
        int days = (int) Math.max(0, d / (24L * 60 * 60 * 1000));

        if (!canPostNotifications(ctx)) return;
        createNotificationChannels(ctx);
        Intent target = new Intent(ctx, BackupActivity.class);
        TaskStackBuilder stack = TaskStackBuilder.create(ctx);
        stack.addNextIntentWithParentStack(target);
        // 0xBAC0 is the notification id and the request code for both the open and stop intents.
        PendingIntent open = stack.getPendingIntent(0xBAC0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent stop = PendingIntent.getBroadcast(ctx, 0xBAC0,
            new Intent(ctx, BackupReminder.StopReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        String text = ctx.getResources()
            .getQuantityString(R.plurals.backup_reminder_text, days, days);

        // Opens the backup screen, with actions to back up now or stop the reminders
        NotificationCompat.Builder n = new NotificationCompat.Builder(ctx, CH_SECURITY);
        n.mNotification.icon = R.drawable.ic_lock;
        n.setColor(ContextCompat.getColor(ctx, R.color.seal));
        n.setContentTitle(ctx.getString(R.string.backup_reminder_title));
        n.setContentText(text);
        BigTextStyle textStyle = new BigTextStyle();
        textStyle.bigText(text);
        n.setStyle(textStyle);
        // 16 = FLAG_AUTO_CANCEL
        n.setAutoCancel(true);
        n.setContentIntent(open);
        n.addAction(0, ctx.getString(R.string.backup_reminder_back_up), open);
        n.addAction(0, ctx.getString(R.string.backup_reminder_stop), stop);
        postNotification(ctx, 0xBAC0, n);
    }

    public static void setMuteUntil(long until, Context ctx, String address) {
        String key = PREF_MUTED + ConversationKeys.keyFor(ctx, address);
        // 0 unmutes
        if (until == 0) chatPrefs(ctx).edit().remove(key).apply(); else
            chatPrefs(ctx).edit().putLong(key, until).apply();
    }

    public static void setPinned(Context ctx, String address, boolean pinned) {
        HashSet<String> set = getPinnedChats(ctx);
        if (pinned) set.add(ConversationKeys.keyFor(ctx, address));
        else set.remove(ConversationKeys.keyFor(ctx, address));

        chatPrefs(ctx).edit().putStringSet(PREF_PINNED, set).apply();
    }

    public static HashSet<String> getPinnedChats(Context ctx) {
        return new HashSet<>(chatPrefs(ctx).getStringSet(PREF_PINNED, new HashSet<>()));
    }

    public static void setCardHidden(Context ctx, String address, boolean hidden) {
        HashSet<String> set = new HashSet<>(chatPrefs(ctx).getStringSet(
            "encrypt_card_hidden", new HashSet<>()));
        boolean changed = hidden ? set.add(
            ConversationKeys.keyFor(ctx, address)) : set
                .remove(ConversationKeys.keyFor(ctx, address));
        // Writes only when the set actually changed.
        if (changed) chatPrefs(ctx)
            .edit().putStringSet("encrypt_card_hidden", set).apply();
    }
}
