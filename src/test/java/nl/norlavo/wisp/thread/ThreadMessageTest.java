/*
 * Checks what a single message offers in the thread: reply, reaction, copy, delete, resend, search
 * and jumping to a quoted message. Encrypted tests pair, let the peer send a text, hold that text
 * to open its popup and pick an action, then deliver what was sent and check the thread for
 * Phones.ME. Plain tests build a thread with plainThread or with Screen.sms rows whose times are
 * set relative to now, so their order in the list is fixed.
 */
package nl.norlavo.wisp.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.SmsRole;
import nl.norlavo.wisp.ui.ThreadActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What a message in the thread offers: reply, react, copy, delete, resend, and search. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phones.Recorder.class, qualifiers = "w360dp-h1600dp")
public class ThreadMessageTest {
    static final String ANNA = "+31612345678";

    /**
     * Runs after each test, also a failed one, so open screens do not carry over.
     */
    @After
    public void close() {
        Screen.close();
    }

    /**
     * Builds an unencrypted thread of two texts one minute apart and returns only once the newer
     * one is shown, so the list has loaded.
     */
    static ThreadActivity plainThread(Application app) {
        SmsRole.hold(app);
        long now = System.currentTimeMillis();
        Screen.sms(app, ANNA, 1, now - 120_000L, "Shall we take the train?");
        Screen.sms(app, ANNA, 2, now - 60_000L, "The 8:15 from Utrecht");
        ThreadActivity thread = Screen.open(app, ANNA).get();
        Screen.shows(thread, "The 8:15 from Utrecht");
        return thread;
    }

    @Test
    public void replyCarriesTheQuoteToThePeer() throws Exception {
        Application app = Host.start();
        Phones phones = Phones.paired(app);
        phones.peerSays(app, "Dinner at eight?");
        ThreadActivity thread = Screen.open(app, Phones.PEER).get();
        Screen.shows(thread, "Dinner at eight?");
        Screen.hold(thread.getWindow().getDecorView(), "Dinner at eight?");
        Screen.tap(Screen.popup(), "Reply");
        // The reply bar must be visible before typing, and after sending it must hide again.
        Host.until(() -> thread.findViewById(R.id.reply_bar).getVisibility() == View.VISIBLE);
        ((EditText) thread.findViewById(R.id.input)).setText("Make it nine");
        thread.findViewById(R.id.send).performClick();
        List<String[]> sent = ThreadSendTest.sentTo(Phones.PEER, 1);
        assertEquals(View.GONE, thread.findViewById(R.id.reply_bar).getVisibility());
        phones.to(app, "peer");
        Phones.deliverAll(app, sent, Phones.ME, Phones.PEER);
        ThreadActivity theirs = Screen.open(app, Phones.ME).get();
        Screen.shows(theirs, "Make it nine");
        // On the receiving side the new bubble's text must also contain the quoted message, which
        // proves the quote travelled with the reply.
        String bubble = Screen.find(theirs.getWindow().getDecorView(), "Make it nine").getText().toString();
        assertTrue(bubble, bubble.contains("Dinner at eight?"));
    }

    @Test
    public void reactionFromTheQuickRowWaitsAndIsSentNow() throws Exception {
        Application app = Host.start();
        Phones phones = Phones.paired(app);
        phones.peerSays(app, "Got the tickets!");
        ThreadActivity thread = Screen.open(app, Phones.PEER).get();
        Screen.hold(thread.getWindow().getDecorView(), "Got the tickets!");
        View popup = Screen.popup();
        // The first text in the popup is taken as the emoji of the quick reaction row.
        String emoji = Screen.texts(popup).get(0);
        Screen.tap(popup, emoji);
        Screen.shows(thread, emoji);
        // A reaction is held back at first: it shows in the thread while nothing has been sent
        // yet.
        assertTrue(Phones.takeSent().isEmpty());
        // Tapping the shown reaction opens a menu whose "Send now" sends it as one text.
        Screen.tap(thread.getWindow().getDecorView(), emoji);
        Screen.menu("Send now");
        List<String[]> sent = ThreadSendTest.sentTo(Phones.PEER, 1);
        phones.to(app, "peer");
        Phones.deliverAll(app, sent, Phones.ME, Phones.PEER);
        ThreadActivity theirs = Screen.open(app, Phones.ME).get();
        Screen.shows(theirs, emoji);
    }

    @Test
    public void copyPutsTheTextOnTheClipboard() {
        Application app = Host.start();
        ThreadActivity thread = plainThread(app);
        Screen.hold(thread.getWindow().getDecorView(), "Shall we take the train?");
        Screen.tap(Screen.popup(), "Copy");
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // Waits for the clipboard, then compares its first item with the held message.
        Host.until(() -> clipboard.hasPrimaryClip());
        assertEquals("Shall we take the train?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deleteForMeRemovesTheMessageAfterConfirming() {
        Application app = Host.start();
        ThreadActivity thread = plainThread(app);
        Screen.hold(thread.getWindow().getDecorView(), "Shall we take the train?");
        Screen.tap(Screen.popup(), "Delete");
        Screen.button(android.content.DialogInterface.BUTTON_POSITIVE);
        Host.until(() -> Screen.find(thread.getWindow().getDecorView(), "Shall we take the train?") == null);
        // Only the held message is deleted; the other must still show.
        Screen.shows(thread, "The 8:15 from Utrecht");
    }

    @Test
    public void failedTextIsSentAgainOnTap() {
        Application app = Host.start();
        SmsRole.hold(app);
        Screen.sms(app, ANNA, 5, System.currentTimeMillis() - 60_000L, "Did this arrive?");
        ThreadActivity thread = Screen.open(app, ANNA).get();
        Screen.shows(thread, "Not sent. Tap to try again.");
        // Tapping a message that shows "Not sent" resends it once with the same body, and the note
        // must then disappear.
        Screen.tap(thread.getWindow().getDecorView(), "Did this arrive?");
        List<String[]> sent = ThreadSendTest.sentTo(ANNA, 1);
        assertEquals("Did this arrive?", sent.get(0)[1]);
        Host.until(() -> Screen.find(thread.getWindow().getDecorView(), "Not sent. Tap to try again.") == null);
    }

    @Test
    public void searchFindsCountsAndStepsThroughMatches() {
        Application app = Host.start();
        SmsRole.hold(app);
        long now = System.currentTimeMillis();
        // Two of the three texts contain "train" in different case, so searching "TRAIN" must
        // report two matches.
        Screen.sms(app, ANNA, 1, now - 300_000L, "The train was late");
        Screen.sms(app, ANNA, 2, now - 200_000L, "Take an earlier train");
        Screen.sms(app, ANNA, 1, now - 100_000L, "Ok");
        ThreadActivity thread = Screen.open(app, ANNA).get();
        Screen.shows(thread, "Take an earlier train");
        thread.findViewById(R.id.search).performClick();
        assertEquals(View.VISIBLE, thread.findViewById(R.id.search_bar).getVisibility());
        // The thread's searchResults must exist before the query is typed.
        Host.until(() -> thread.searchResults != null);
        ((EditText) thread.findViewById(R.id.search_input)).setText("TRAIN");
        // Search starts at the newest match, "2 of 2"; stepping older moves to "1 of 2".
        Screen.shows(thread, "2 of 2");
        thread.findViewById(R.id.search_older).performClick();
        Screen.shows(thread, "1 of 2");
        thread.findViewById(R.id.search_close).performClick();
        assertEquals(View.GONE, thread.findViewById(R.id.search_bar).getVisibility());
    }

    @Test
    public void tappingAQuoteScrollsToTheQuotedMessage() throws Exception {
        Application app = Host.start();
        Phones phones = Phones.paired(app);
        phones.peerSays(app, "Dinner at eight?");
        ThreadActivity first = Screen.open(app, Phones.PEER).get();
        Screen.hold(first.getWindow().getDecorView(), "Dinner at eight?");
        Screen.tap(Screen.popup(), "Reply");
        Host.until(() -> first.findViewById(R.id.reply_bar).getVisibility() == View.VISIBLE);
        ((EditText) first.findViewById(R.id.input)).setText("Yes!");
        first.findViewById(R.id.send).performClick();
        ThreadSendTest.sentTo(Phones.PEER, 1);
        Screen.shows(first, "Yes!");
        Screen.close();
        // The newest row date is read so the chatter can be dated just before it, keeping the
        // reply last while the quoted message moves up.
        long replied;
        try (android.database.Cursor c = app.getContentResolver().query(android.provider.Telephony.Sms.CONTENT_URI,
                new String[] {"max(date)"}, null, null, null)) {
            c.moveToFirst();
            replied = c.getLong(0);
        }
        // Adds 40 texts dated from replied - 100 up to replied - 61 (i = 0 gives - 100, i = 39
        // gives - 61), alternating the type value between 1 and 2.
        for (int i = 0; i < 40; i++) {
            Screen.sms(app, Phones.PEER, 1 + i % 2, replied - 100 + i, "Chatter " + i);
        }
        ThreadActivity thread = Screen.open(app, Phones.PEER).get();
        Screen.shows(thread, "Yes!");
        androidx.recyclerview.widget.RecyclerView list = thread.findViewById(R.id.messages);
        int quoted = -1;
        // Scans the adapter for the row holding the quoted text; the last match found is kept.
        for (int i = 0; i < thread.messageAdapter.getItemCount(); i++) {
            if (thread.messageAdapter.getCurrentList().get(i) instanceof nl.norlavo.wisp.ui.CacheKey key
                    && "Dinner at eight?".equals(key.identity.text)) {
                quoted = i;
            }
        }
        int target = quoted;
        androidx.recyclerview.widget.LinearLayoutManager layout =
                (androidx.recyclerview.widget.LinearLayoutManager) list.getLayoutManager();
        // The quoted row must exist and lie above the first visible item, so the test really needs
        // a scroll.
        assertTrue(target >= 0 && layout.findFirstVisibleItemPosition() > target);
        android.widget.TextView reply = (android.widget.TextView) Screen.need(thread.getWindow().getDecorView(), "Yes!");
        android.text.Spanned text = (android.text.Spanned) reply.getText();
        android.text.style.ClickableSpan[] spans = text.getSpans(0, text.length(), android.text.style.ClickableSpan.class);
        assertTrue(spans.length > 0);
        // The quote's clickable span is clicked directly, the same as tapping the quote in the
        // reply.
        spans[0].onClick(reply);
        // Passes once the quoted row is at or below the first visible position, meaning the list
        // scrolled up to it.
        Host.until(() -> layout.findFirstVisibleItemPosition() <= target);
    }
}
