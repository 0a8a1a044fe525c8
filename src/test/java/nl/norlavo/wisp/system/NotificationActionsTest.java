/*
 * Exercises each action of a message notification by firing its pending intent through Shade, then
 * checks the effect in the SMS provider, shared preferences, cache files or clipboard. The
 * received helper broadcasts a text and waits for its notification. The read and sentRow helpers
 * query Telephony.Sms so the tests can assert on what an action stored. Every test polls with
 * Host.until for the outcome before asserting.
 */
package nl.norlavo.wisp.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.role.RoleManager;
import android.content.ClipboardManager;
import android.database.Cursor;
import android.provider.Telephony;

import java.io.File;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 45 to 49: the actions of a message notification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radio.class)
public class NotificationActionsTest {
    private static final String FROM = "+31611122233";

    private static Notification received(Application app, String from, String text) {
        app.sendBroadcast(Pdus.deliver(app, from, text));
        return Shade.await(app, IncomingSmsTest.idOf(app, from));
    }

    /**
     * True when the address has no unread inbox row, so an address with no texts at all also
     * counts as read.
     */
    private static boolean read(Application app, String address) {
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[] {"read"}, "address = ? AND read = 0", new String[] {address}, null)) {
            return c.getCount() == 0;
        }
    }

    /**
     * type != 1 leaves out received inbox rows; exactly one match is required, so a reply stored
     * twice fails too.
     */
    private static boolean sentRow(Application app, String address, String body) {
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[] {"_id"}, "address = ? AND body = ? AND type != 1", new String[] {address, body}, null)) {
            return c.getCount() == 1;
        }
    }

    @Test
    public void inlineReplyIsSentAndTheChatMarkedRead() {
        Application app = IncomingSmsTest.phone();
        int id = IncomingSmsTest.idOf(app, FROM);
        Notification n = received(app, FROM, "Are you on your way?");

        // The reply has spaces around it; sentRow below expects the body trimmed to "On my way".
        Shade.reply(app, Shade.action(n, app.getString(R.string.action_reply)), "  On my way  ");

        // A sent reply takes the notification away and leaves the chat read.
        Host.until(() -> !Shade.showing(app, id));
        assertTrue(sentRow(app, FROM, "On my way"));
        assertTrue(read(app, FROM));
    }

    @Test
    public void replyWithoutTheSmsRoleLeavesANotSentNotice() {
        Application app = IncomingSmsTest.phone();
        int id = IncomingSmsTest.idOf(app, FROM);
        Notification n = received(app, FROM, "Are you on your way?");
        // The SMS role is taken away after the text arrives, before the reply is given.
        shadowOf(app.getSystemService(RoleManager.class)).removeHeldRole(RoleManager.ROLE_SMS);

        Shade.reply(app, Shade.action(n, app.getString(R.string.action_reply)), "On my way");

        // A notice replaces the message in the same notification, and nothing is sent.
        Host.until(() -> app.getString(R.string.notify_reply_not_default).equals(Shade.text(Shade.await(app, id))));
        assertTrue(Shade.title(Shade.await(app, id)).startsWith("Reply to"));
        assertFalse(sentRow(app, FROM, "On my way"));
        // The chat stays unread, since the reply did not go out.
        assertFalse(read(app, FROM));
    }

    @Test
    public void markReadReadsTheChatAndTakesTheNotificationAway() {
        Application app = IncomingSmsTest.phone();
        int id = IncomingSmsTest.idOf(app, FROM);
        Notification n = received(app, FROM, "Call me back");

        // Shade.tap fires the pending intent as the system would when the action is pressed.
        Shade.tap(Shade.action(n, app.getString(R.string.action_mark_read)).actionIntent);

        Host.until(() -> !Shade.showing(app, id));
        assertTrue(read(app, FROM));
    }

    @Test
    public void dismissingFreesTheNotificationPictures() throws Exception {
        Application app = IncomingSmsTest.phone();
        int id = IncomingSmsTest.idOf(app, FROM);
        Notification n = received(app, FROM, "Look at this");
        File dir = new File(app.getCacheDir(), "notify");
        dir.mkdirs();
        // With an id of 5, for example, the files are 5-a.png and 6-b.png; only the first starts
        // with this notification's prefix "5-".
        File mine = new File(dir, id + "-a.png");
        File other = new File(dir, (id + 1) + "-b.png");
        assertTrue(mine.createNewFile() && other.createNewFile());

        // Firing deleteIntent acts as the user dismissing the notification.
        Shade.tap(n.deleteIntent);

        Host.until(() -> !mine.exists());
        // The file of the next id survives, so deletion matches the prefix exactly.
        assertTrue(other.exists());
    }

    @Test
    public void notSpamTrustsTheSenderFromThenOn() {
        Application app = IncomingSmsTest.phone();
        String scam = "Your parcel is on hold. Pay the redelivery fee at https://postnl-parcel.top/pay";
        int id = IncomingSmsTest.idOf(app, "PostNL");
        Notification n = received(app, "PostNL", scam);

        Shade.tap(Shade.action(n, app.getString(R.string.action_not_spam)).actionIntent);

        Host.until(() -> !Shade.showing(app, id));
        // The sender name is added to the not_spam string set in wisp_spam.
        assertTrue(app.getSharedPreferences("wisp_spam", 0).getStringSet("not_spam", null).contains("PostNL"));
        Notification next = received(app, "PostNL", scam);
        // The same scam text from that sender now gets a plain title, the sender's name, instead
        // of the spam title.
        assertEquals("PostNL", Shade.title(next));
    }

    @Test
    public void copyCodePutsTheCodeOnTheClipboard() {
        Application app = IncomingSmsTest.phone();
        // The code is written with a space, 482 913; the copied clip must hold the digits joined,
        // 482913.
        Notification n = received(app, "Bank", "Your login code is 482 913. Do not share it.");

        Shade.tap(Shade.action(n, app.getString(R.string.copy_code)).actionIntent);

        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        Host.until(clipboard::hasPrimaryClip);
        assertEquals("482913", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The clip description must carry extras.
        assertNotNull(clipboard.getPrimaryClip().getDescription().getExtras());
    }
}
