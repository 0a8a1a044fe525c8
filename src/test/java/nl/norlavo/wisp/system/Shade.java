package nl.norlavo.wisp.system;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import nl.norlavo.wisp.host.Host;

/** The notification shade as the user sees it, and the taps on it. */
final class Shade {
    private Shade() {
    }

    static List<Notification> all(Context context) {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Waits for the notification with this id to be posted and returns it. */
    static Notification await(Context context, int id) {
        return await(context, null, id);
    }

    /** Waits for the notification with this tag and id to be posted and returns it. */
    static Notification await(Context context, String tag, int id) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        Host.until(() -> shadowOf(nm).getNotification(tag, id) != null);
        return shadowOf(nm).getNotification(tag, id);
    }

    static boolean showing(Context context, int id) {
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(null, id) != null;
    }

    static Notification.Action action(Notification n, String title) {
        if (n.actions != null) {
            for (Notification.Action a : n.actions) {
                if (title.contentEquals(a.title)) {
                    return a;
                }
            }
        }
        return null;
    }

    static String title(Notification n) {
        CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        return t == null ? null : t.toString();
    }

    static String text(Notification n) {
        CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        return t == null ? null : t.toString();
    }

    /** Every text the notification shows: title, text, expanded text and conversation messages. */
    static String shown(Notification n) {
        StringBuilder all = new StringBuilder();
        for (String key : new String[] {Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_BIG_TEXT}) {
            all.append(n.extras.getCharSequence(key)).append('\n');
        }
        if (n.extras.containsKey(Notification.EXTRA_MESSAGES)) {
            for (Notification.MessagingStyle.Message m : messages(n)) {
                all.append(m.getText()).append('\n');
            }
        }
        return all.toString();
    }

    /** The messages of a conversation notification, oldest first. */
    static List<Notification.MessagingStyle.Message> messages(Notification n) {
        return Notification.MessagingStyle.Message.getMessagesFromBundleArray(
                n.extras.getParcelableArray(Notification.EXTRA_MESSAGES));
    }

    /** Taps an action or a notification, as the system UI does. */
    static void tap(PendingIntent intent) {
        try {
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            fail("cancelled: " + e);
        }
    }

    /** Types a reply into an action's remote input and sends it, as the system UI does. */
    static void reply(Context context, Notification.Action action, String typed) {
        Intent fillIn = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence(action.getRemoteInputs()[0].getResultKey(), typed);
        android.app.RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillIn, results);
        try {
            action.actionIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            fail("cancelled: " + e);
        }
    }

    /** The intent a PendingIntent of the app would start. */
    static Intent target(PendingIntent intent) {
        Intent[] saved = shadowOf(intent).getSavedIntents();
        return saved[saved.length - 1];
    }
}
