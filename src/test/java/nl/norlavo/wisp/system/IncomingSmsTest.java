/*
 * Drives the app as a received text would: each test builds a phone, broadcasts SMS_DELIVER PDUs
 * built by Pdus, waits on Shade for the notification and then reads the stored row back through
 * the content resolver. The notification id comes from the sender's thread id, so a test can
 * compute it before the text arrives. The phone and idOf helpers are also called by the other
 * notification tests in this package, so what they set up is shared by all of them.
 */
package nl.norlavo.wisp.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.database.Cursor;
import android.provider.Telephony;
import android.telephony.SmsManager;

import app.features.SmsFacade;
import app.features.SmsRepository;
import app.messaging.NotificationHelper;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.SmsRole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 40 and 50: a text arrives as SMS_DELIVER; it is stored, "#w" texts decoded, spam checked, notified. */
@RunWith(RobolectricTestRunner.class)
public class IncomingSmsTest {

    /**
     * Starts the host, then gives the app the SMS role so it receives SMS_DELIVER, and grants
     * POST_NOTIFICATIONS so it may post the notifications that every test waits for.
     */
    static Application phone() {
        Application app = Host.start();
        SmsRole.hold(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return app;
    }

    /**
     * Goes through SmsRepository.getThreadId for the address and turns that thread into a
     * notification id, so the same address yields the same id before and after its texts arrive.
     */
    static int idOf(Application app, String address) {
        return NotificationHelper.notificationId(SmsRepository.getThreadId(app, address));
    }

    static String inboxBody(Application app, String address) {
        return inbox(app, address, "body");
    }

    /** A column of the newest text from the address in the inbox, or null. */
    static String inbox(Application app, String address, String column) {
        // Sorting by _id descending and taking the first row picks the newest text when an address
        // has several; no row gives null, which the last test polls on.
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[] {column}, "address = ?", new String[] {address}, "_id DESC")) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void textInPartsIsStoredUnreadAndNotified() {
        Application app = phone();

        // Two PDUs in one broadcast, as a long text arrives in parts; the app must join them into
        // a single row and a single notification.
        app.sendBroadcast(Pdus.deliver(app, "+31611122233", "Are you coming ", "to the party tonight?"));

        // Waiting for the notification first means the text has been handled before the inbox is
        // queried.
        Notification n = Shade.await(app, idOf(app, "+31611122233"));
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[] {"address", "body", "read"}, null, null, null)) {
            // One row rather than two, so the parts were joined before storing: "Are you coming "
            // plus "to the party tonight?".
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("+31611122233", c.getString(0));
            assertEquals("Are you coming to the party tonight?", c.getString(1));
            // A newly received text is stored unread, read = 0.
            assertEquals(0, c.getInt(2));
        }
        assertEquals("messages", n.getChannelId());
        assertEquals("Are you coming to the party tonight?", Shade.text(n));
    }

    @Test
    public void readableTextIsDecodedBeforeItIsStored() {
        Application app = phone();
        String text = "The train is late, I will be there at half past nine.";
        // What a phone with the app sends as a readable text.
        SmsFacade.sendPlainCompressed(app, "+31622233344", text);
        // The shadow keeps the parts of the last multipart send; its first part is the #w frame a
        // receiving phone would get.
        String frame = shadowOf(app.getSystemService(SmsManager.class))
                .getLastSentMultipartTextMessageParams().getParts().get(0);
        assertTrue(frame, frame.startsWith("#w"));

        // The frame arrives from a different number than it was sent to, so decoding here turns on
        // the #w prefix and not on who sent it.
        app.sendBroadcast(Pdus.deliver(app, "+31633344455", frame));

        Notification n = Shade.await(app, idOf(app, "+31633344455"));
        // Both the inbox row and the notification hold the decoded sentence, not the frame.
        assertEquals(text, inboxBody(app, "+31633344455"));
        assertEquals(text, Shade.text(n));
    }

    @Test
    public void scamFromALetterSenderIsFlaggedWithNotSpam() {
        Application app = phone();

        // A letter sender, encoded by Pdus as an alphanumeric address, asking for a fee behind a
        // link; the app is expected to treat it as spam.
        app.sendBroadcast(Pdus.deliver(app, "PostNL",
                "Your parcel is on hold. Pay the redelivery fee at https://postnl-parcel.top/pay"));

        Notification n = Shade.await(app, idOf(app, "PostNL"));
        assertNotNull(inboxBody(app, "PostNL"));
        // The spam title template takes the sender name, the big text ends with the spam hint, and
        // a not-spam action is offered.
        assertEquals(app.getString(R.string.notify_spam_title, "PostNL"), Shade.title(n));
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
                .endsWith(app.getString(R.string.notify_spam_hint)));
        assertNotNull(Shade.action(n, app.getString(R.string.action_not_spam)));
        // Two other letter senders are two other conversations.
        app.sendBroadcast(Pdus.deliver(app, "SecurBank", "Your statement is ready."));
        app.sendBroadcast(Pdus.deliver(app, "SecureBnk", "Your card is on its way."));
        // Polls until both texts are stored, as neither has to be in the inbox when sendBroadcast
        // returns; different thread_id values then show the names were not merged.
        Host.until(() -> inboxBody(app, "SecurBank") != null && inboxBody(app, "SecureBnk") != null);
        assertNotEquals(inbox(app, "SecurBank", "thread_id"), inbox(app, "SecureBnk", "thread_id"));
    }
}
