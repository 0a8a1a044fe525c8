/*
 * Checks what a received text posts: a MessagingStyle notification on the messages channel with
 * tap, reply and mark-read actions plus a dynamic conversation shortcut, and how settings change
 * that. The Radio shadow lets TwoPhones relay texts that one simulated phone sends to the other,
 * which the drawing test needs for a key exchange before sending a sealed attachment. The
 * remaining tests each start a fresh phone through IncomingSmsTest.phone, switch one preference
 * (hide_text, app_lock) or a per-chat mute, and read the result back through Shade.
 */
package nl.norlavo.wisp.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.attachment.Attachment;
import app.attachment.Sketch;
import app.attachment.Stroke;
import app.features.SmsFacade;
import app.messaging.MessageUtils;
import app.messaging.NotificationHelper;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.ui.ThreadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 44, 51 and 55: the notification of a received text, and its conversation shortcut. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radio.class)
public class MessageNotificationTest {
    private static final String FROM = "+31611122233";
    private static final String TO = "+31622233344";

    @Test
    public void receivedTextPostsAConversationWithShortcutAndActions() {
        Application app = IncomingSmsTest.phone();

        app.sendBroadcast(Pdus.deliver(app, FROM, "See you at eight"));

        Notification n = Shade.await(app, IncomingSmsTest.idOf(app, FROM));
        assertEquals("messages", n.getChannelId());
        // EXTRA_TEMPLATE holds the style class name, so this checks that the notification is built
        // with MessagingStyle.
        assertEquals(Notification.MessagingStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        List<Notification.MessagingStyle.Message> shown = Shade.messages(n);
        assertEquals(1, shown.size());
        assertEquals("See you at eight", shown.get(0).getText().toString());
        // The sender shown in the conversation must carry an icon.
        assertNotNull("avatar", shown.get(0).getSenderPerson().getIcon());
        // Tapping opens the thread.
        Intent open = Shade.target(n.contentIntent);
        assertEquals(ThreadActivity.class.getName(), open.getComponent().getClassName());
        // Only the string form of the extras is checked, so this proves just that the sender's
        // address appears somewhere in the intent that opens ThreadActivity.
        assertTrue(open.getExtras().toString(), open.getExtras().toString().contains(FROM));
        // Reply inline and mark read.
        Notification.Action reply = Shade.action(n, app.getString(R.string.action_reply));
        // The inline reply is read from the remote input whose result key is reply.
        assertEquals("reply", reply.getRemoteInputs()[0].getResultKey());
        assertNotNull(Shade.action(n, app.getString(R.string.action_mark_read)));
        // The conversation shortcut that ties the notification to the chat.
        String chat = MessageUtils.chatId(app, FROM);
        // The notification's shortcut id and the one dynamic shortcut must both equal
        // MessageUtils.chatId for the sender, which ties the notification to the chat; the
        // shortcut also carries the share-to-chat category.
        assertEquals(chat, n.getShortcutId());
        List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        assertEquals(chat, shortcuts.get(0).getId());
        assertTrue(shortcuts.get(0).getCategories().contains("nl.norlavo.wisp.category.SHARE_TO_CHAT"));
    }

    @Test
    public void encryptedDrawingShowsItsPictureThroughTheFileProvider() throws Exception {
        // As used here, be selects the phone of a number and relay(a, b) delivers what a sent to
        // b, returning b's application.
        TwoPhones phones = new TwoPhones(FROM);
        Application app = phones.be(FROM);
        // FROM's phone starts the exchange; relaying it to TO must post a setup request there.
        SmsFacade.startSmsExchange(app, TO);
        app = phones.relay(FROM, TO);
        // The request is posted on the security channel under the thread's notification id XOR
        // 0x5EC, an id different from that of the thread's message notification.
        Notification asked = Shade.await(app, "security", IncomingSmsTest.idOf(app, FROM) ^ 0x5EC);
        assertEquals("security", asked.getChannelId());
        assertEquals(app.getString(R.string.notify_request_title), Shade.title(asked));
        // TO accepts and the answer is relayed back; the poll waits until FROM's phone reports the
        // chat with TO as encrypted.
        SmsFacade.getStore(app).acceptSetup(FROM, false);
        Application first = phones.relay(TO, FROM);
        Host.until(() -> SmsFacade.getStatus(first, TO).isEncrypted());
        ArrayList<Stroke> strokes = new ArrayList<>();
        strokes.add(new Stroke(1, true, new int[] {20, 100, 60}, new int[] {100, 100, 20}));
        // A one-stroke sketch titled Tent becomes an attachment, sent sealed with its display text
        // and bytes.
        Attachment drawing = new Attachment(1, 1, new Sketch(strokes, "Tent").encode());
        SmsFacade.getStore(first).sendSealedText(TO, drawing, drawing.toDisplayText(), drawing.toBytes(), null);
        app = phones.relay(FROM, TO);

        int id = IncomingSmsTest.idOf(app, FROM);
        // A final copy is needed because the lambda cannot capture app, which is reassigned.
        Application second = app;
        // Polls until the notification for FROM is showing and its text contains the sketch title.
        Host.until(() -> Shade.showing(second, id) && Shade.text(Shade.await(second, id)).contains("Tent"));
        Notification n = Shade.await(app, id);
        List<Notification.MessagingStyle.Message> shown = Shade.messages(n);
        // The newest message, last in the list, carries the picture.
        Notification.MessagingStyle.Message picture = shown.get(shown.size() - 1);
        assertEquals("image/png", picture.getDataMimeType());
        // The picture is a content URI under the app's file authority; its last path segment names
        // a PNG in cache/notify.
        assertEquals("nl.norlavo.wisp.files", picture.getDataUri().getAuthority());
        File png = new File(new File(app.getCacheDir(), "notify"), picture.getDataUri().getLastPathSegment());
        // The file name starts with the notification id and a dash, the prefix the dismiss test in
        // NotificationActionsTest deletes by.
        assertTrue(png.getName().startsWith(id + "-"));
        assertTrue(png.length() > 0);
        // The public version, which the system shows in place of the full one when content must be
        // hidden, uses the hidden title.
        assertEquals(app.getString(R.string.notify_hidden_title),
                Shade.title(n.publicVersion));
    }

    @Test
    public void laterTextsJoinTheConversationKeepingTheNewestEight() {
        Application app = IncomingSmsTest.phone();
        // The id is computed before any text, which works because it depends only on the address's
        // thread.
        int id = IncomingSmsTest.idOf(app, FROM);

        // Each text is waited for until it is the latest shown, so the notification is updated
        // once per text and in order.
        for (int i = 1; i <= 10; i++) {
            final int count = i;
            app.sendBroadcast(Pdus.deliver(app, FROM, "Message " + i));
            Host.until(() -> Shade.showing(app, id)
                    && ("Message " + count).equals(Shade.text(Shade.await(app, id))));
        }

        List<Notification.MessagingStyle.Message> shown = Shade.messages(Shade.await(app, id));
        // Only the newest eight are kept: of Message 1 to 10, messages 3 to 10 remain, oldest
        // first.
        assertEquals(8, shown.size());
        assertEquals("Message 3", shown.get(0).getText().toString());
        assertEquals("Message 10", shown.get(7).getText().toString());
    }

    @Test
    public void hiddenTextShowsThePlaceholderWithoutCopyingTheCode() {
        Application app = IncomingSmsTest.phone();
        // With hide_text set in wisp_notifications the body is replaced; apply saves in the
        // background, but the new value can be read at once.
        app.getSharedPreferences("wisp_notifications", 0).edit().putBoolean("hide_text", true).apply();

        app.sendBroadcast(Pdus.deliver(app, FROM, "Your code is 482913"));

        Notification n = Shade.await(app, IncomingSmsTest.idOf(app, FROM));
        assertEquals(app.getString(R.string.notify_locked_body), Shade.text(n));
        // Shade.shown covers the visible text of the notification, so the code must appear
        // nowhere, and no copy action is offered either.
        assertFalse(Shade.shown(n).contains("482913"));
        assertNull(Shade.action(n, app.getString(R.string.copy_code)));
        // The setting alone still lets the user reply.
        assertNotNull(Shade.action(n, app.getString(R.string.action_reply)));
    }

    @Test
    public void appLockHidesTextAndLeavesNoReplyOrShortcut() {
        Application app = IncomingSmsTest.phone();
        // app_lock in wisp_settings goes further than hide_text: besides hiding the text it drops
        // the reply action and the conversation shortcut, leaving mark read.
        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("app_lock", true).apply();

        app.sendBroadcast(Pdus.deliver(app, FROM, "Your code is 482913"));

        Notification n = Shade.await(app, IncomingSmsTest.idOf(app, FROM));
        assertEquals(app.getString(R.string.notify_locked_body), Shade.text(n));
        assertFalse(Shade.shown(n).contains("482913"));
        assertNull(Shade.action(n, app.getString(R.string.action_reply)));
        assertNull(Shade.action(n, app.getString(R.string.copy_code)));
        assertNotNull(Shade.action(n, app.getString(R.string.action_mark_read)));
        assertNull(n.getShortcutId());
        assertTrue(app.getSystemService(ShortcutManager.class).getDynamicShortcuts().isEmpty());
    }

    @Test
    public void mutedChatIsSilentUntilTheMuteEnds() {
        Application app = IncomingSmsTest.phone();
        int id = IncomingSmsTest.idOf(app, FROM);
        // Muted for one hour from now.
        NotificationHelper.setMuteUntil(System.currentTimeMillis() + 3_600_000L, app, FROM);
        app.sendBroadcast(Pdus.deliver(app, FROM, "First"));
        Notification muted = Shade.await(app, id);
        // GROUP_ALERT_SUMMARY lets only a group summary alert, so the muted chat's notification is
        // silent.
        assertEquals(Notification.GROUP_ALERT_SUMMARY, muted.getGroupAlertBehavior());

        // A mute ending at Long.MAX_VALUE must still count as muted.
        NotificationHelper.setMuteUntil(Long.MAX_VALUE, app, FROM);
        assertTrue(NotificationHelper.isMuted(app, FROM));
        // An end one millisecond in the past ends the mute; cancelAll removes the muted
        // notification so the await below finds the new one.
        NotificationHelper.setMuteUntil(System.currentTimeMillis() - 1, app, FROM);
        app.getSystemService(android.app.NotificationManager.class).cancelAll();
        app.sendBroadcast(Pdus.deliver(app, FROM, "Second"));
        Notification loud = Shade.await(app, id);
        // Once the mute has ended, the chat alerts again with GROUP_ALERT_ALL.
        assertEquals(Notification.GROUP_ALERT_ALL, loud.getGroupAlertBehavior());
    }
}
