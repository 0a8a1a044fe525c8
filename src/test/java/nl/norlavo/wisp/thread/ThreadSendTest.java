/*
 * Robolectric tests of sending from ThreadActivity. A plain chat sends its text as an SMS and
 * clears the input. A paired chat sends only frames, which the peer's side turns back into the
 * text. The cost hint counts what is left. sentTo gathers the recorded sends and checks their
 * address.
 */
package nl.norlavo.wisp.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.Screens;
import nl.norlavo.wisp.host.SmsRole;
import nl.norlavo.wisp.ui.ThreadActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Sending from the thread: plain or encrypted by the chat's state, with the cost hint. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phones.Recorder.class, qualifiers = "w360dp-h1600dp")
public class ThreadSendTest {
    static final String ANNA = "+31612345678";

    static void type(ThreadActivity thread, String text) {
        ((EditText) thread.findViewById(R.id.input)).setText(text);
    }

    /**
     * Polls takeSent until at least count sends are gathered, appending each batch. It then
     * settles, takes whatever came later, and checks that every send went to the given address.
     */
    static List<String[]> sentTo(String to, int count) {
        java.util.ArrayList<String[]> all = new java.util.ArrayList<>();
        Host.until(() -> {
            for (String[] t : Phones.takeSent()) {
                all.add(t);
            }
            return all.size() >= count;
        });
        // The other pieces of a long text may still be going out.
        Screens.settle();
        all.addAll(Phones.takeSent());
        for (String[] t : all) {
            assertEquals(to, t[0]);
        }
        return all;
    }

    @After
    public void close() {
        Screen.close();
    }

    @Test
    public void plainTextGoesOutAsAnSmsAndClearsTheInput() {
        Application app = Host.start();
        SmsRole.hold(app);
        ThreadActivity thread = Screen.open(app, ANNA).get();
        type(thread, "Running late, sorry");
        thread.findViewById(R.id.send).performClick();
        List<String[]> sent = sentTo(ANNA, 1);
        assertEquals("Running late, sorry", sent.get(0)[1]);
        assertEquals("", ((EditText) thread.findViewById(R.id.input)).getText().toString());
        Screen.shows(thread, "Running late, sorry");
    }

    @Test
    public void encryptedTextReachesThePeerAndOnlyFramesGoOut() throws Exception {
        Application app = Host.start();
        Phones phones = Phones.paired(app);
        ThreadActivity thread = Screen.open(app, Phones.PEER).get();
        Screen.shows(thread, "Encrypted");
        type(thread, "The key is under the mat");
        thread.findViewById(R.id.send).performClick();
        List<String[]> sent = sentTo(Phones.PEER, 1);
        for (String[] t : sent) {
            // Every frame starts with #w, and none contains a word of the plain text.
            assertTrue(t[1], t[1].startsWith("#w"));
            assertFalse(t[1], t[1].contains("mat"));
        }
        Screen.shows(thread, "The key is under the mat");
        phones.to(app, "peer");
        // The frames just sent are handed to deliverAll with ME and PEER. The thread opened for ME
        // must then show the original text, which checks the round trip.
        Phones.deliverAll(app, sent, Phones.ME, Phones.PEER);
        ThreadActivity theirs = Screen.open(app, Phones.ME).get();
        Screen.shows(theirs, "The key is under the mat");
    }

    @Test
    public void costHintCountsTextsAndCharactersLeft() {
        Application app = Host.start();
        SmsRole.hold(app);
        ThreadActivity thread = Screen.open(app, ANNA).get();
        type(thread, "Hello");
        TextView hint = thread.findViewById(R.id.cost_hint);
        // Five characters of one 160-character text leave 155.
        assertEquals("1 text · 155 characters left", hint.getText().toString());
    }
}
