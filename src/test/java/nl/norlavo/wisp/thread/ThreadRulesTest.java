/*
 * Robolectric tests of ThreadActivity's rules: the cost hint for plain and encrypted chats, runs
 * and day headers, the search count, shared setup text that starts QrExchangeActivity, and blank
 * input that sends nothing. Each test starts its own app with Host.start, opens the thread with
 * Screen.open and reads views by id. Screen.close runs after every test, and the qualifiers fix a
 * tall window 360dp wide.
 */
package nl.norlavo.wisp.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import app.features.SmsFacade;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.SmsRole;
import nl.norlavo.wisp.ui.QrExchangeActivity;
import nl.norlavo.wisp.ui.ThreadActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the thread's jobs rest on: the cost hint, grouping and day headers, search, what opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phones.Recorder.class, qualifiers = "w360dp-h1600dp")
public class ThreadRulesTest {
    static final String ANNA = "+31612345678";
    static final long DAY = 86_400_000L;

    @After
    public void close() {
        Screen.close();
    }

    /**
     * Sets the input and reads the hint at once, so this relies on the hint updating during
     * setText. A hidden hint reads as "", the same as an empty one.
     */
    static String hint(ThreadActivity thread, String text) {
        ((EditText) thread.findViewById(R.id.input)).setText(text);
        TextView hint = thread.findViewById(R.id.cost_hint);
        return hint.getVisibility() == View.VISIBLE ? hint.getText().toString() : "";
    }

    @Test
    public void plainCostHintCountsPartsHidesForBlankAndFollowsTheSetting() {
        Application app = Host.start();
        SmsRole.hold(app);
        ThreadActivity thread = Screen.open(app, ANNA).get();
        assertEquals("", hint(thread, "   "));
        assertEquals("1 text · 0 characters left", hint(thread, "x".repeat(160)));
        // One more character splits the text into parts of 153 under the usual SMS concatenation:
        // 2 × 153 − 161 = 145 left.
        assertEquals("2 texts · 145 characters left", hint(thread, "x".repeat(161)));
        // The ☺ is outside the GSM 7-bit alphabet, so the text is counted in 70-character units:
        // 17 characters leave 70 − 17 = 53.
        assertEquals("1 text · 53 characters left", hint(thread, "Prettig weekend \u263a"));
        // commit writes the setting at once. The hint, recomputed on the next text change, then
        // leaves out the characters-left part.
        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("show_chars_left", false).commit();
        assertEquals("1 text", hint(thread, "Hello"));
    }

    @Test
    public void encryptedCostHintSaysEncryptedAndAboutHowMuchIsLeft() throws Exception {
        Application app = Host.start();
        Phones.paired(app);
        ThreadActivity thread = Screen.open(app, Phones.PEER).get();
        Screen.shows(thread, "Encrypted");
        String shortOne = hint(thread, "Hi");
        // Encrypted room is only given as "about", so the count is matched by pattern rather than
        // exactly.
        assertTrue(shortOne, shortOne.matches("1 text · encrypted · about \\d+ characters left"));
        // Eighty copies of "word " make 400 characters, which the pattern requires to need two to
        // nine texts.
        String longOne = hint(thread, "word ".repeat(80));
        assertTrue(longOne, longOne.matches("[2-9] texts · encrypted · about \\d+ characters left"));
    }

    @Test
    public void textsOfOneRunAreGroupedAndEachDayGetsAHeader() {
        Application app = Host.start();
        SmsRole.hold(app);
        long now = System.currentTimeMillis();
        // Types 1 and 2 are Android's SMS provider values for received and sent texts. This text
        // falls on an earlier day than the rest.
        Screen.sms(app, ANNA, 1, now - 3 * DAY, "Three days ago");
        Screen.sms(app, ANNA, 1, now - 60_000L, "First of a run");
        Screen.sms(app, ANNA, 1, now - 30_000L, "Second of a run");
        Screen.sms(app, ANNA, 2, now - 10_000L, "My answer");
        ThreadActivity thread = Screen.open(app, ANNA).get();
        Screen.shows(thread, "My answer");
        List<String> texts = Screen.texts(thread);
        assertTrue(texts.toString(), texts.contains("Today"));
        int today = texts.indexOf("Today");
        assertTrue(texts.toString(), texts.indexOf("Three days ago") < today);
        // The first text of the run has no time line of its own; the last one has.
        assertEquals(texts.toString(), "Second of a run", texts.get(texts.indexOf("First of a run") + 1));
        // The pattern accepts any time with a digit, a colon and two digits, such as 9:41.
        assertTrue(texts.toString(), texts.get(texts.indexOf("Second of a run") + 1).matches(".*\\d:\\d\\d.*"));
    }

    @Test
    public void searchShowsNoneForNoMatchAndNothingForABlankQuery() {
        Application app = Host.start();
        SmsRole.hold(app);
        Screen.sms(app, ANNA, 1, System.currentTimeMillis(), "Café at noon");
        ThreadActivity thread = Screen.open(app, ANNA).get();
        Screen.shows(thread, "Café at noon");
        thread.findViewById(R.id.search).performClick();
        // Waits for the search to be ready, which the activity marks by setting searchResults.
        Host.until(() -> thread.searchResults != null);
        EditText query = thread.findViewById(R.id.search_input);
        TextView count = thread.findViewById(R.id.search_count);
        query.setText("   ");
        assertEquals("", count.getText().toString());
        query.setText("tea");
        assertEquals(app.getString(R.string.search_none), count.getText().toString());
        // Matching ignores accents: "cafe" finds "Café", shown as match 1 of 1.
        query.setText("cafe");
        assertEquals("1 of 1", count.getText().toString());
    }

    @Test
    public void sharedSetupTextOpensTheExchangeInsteadOfADraft() throws Exception {
        Application app = Host.start();
        SmsRole.hold(app);
        Phones.identity(app, 2);
        // The exchange sends a setup text to Anna. Each recorded send is an address and body pair,
        // and the body is kept.
        SmsFacade.startSmsExchange(app, ANNA);
        String setup = Phones.takeSent().get(0)[1];
        ThreadActivity thread = Screen.open(new Intent(Intent.ACTION_SEND).setClass(app, ThreadActivity.class)
                .putExtra("nl.norlavo.wisp.ADDRESS", ANNA).putExtra(Intent.EXTRA_TEXT, setup)).get();
        Intent next = shadowOf(thread).getNextStartedActivity();
        assertEquals(QrExchangeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", ((EditText) thread.findViewById(R.id.input)).getText().toString());
    }

    @Test
    public void blankInputSendsNothing() {
        Application app = Host.start();
        SmsRole.hold(app);
        ThreadActivity thread = Screen.open(app, ANNA).get();
        ((EditText) thread.findViewById(R.id.input)).setText("  \n ");
        // Spaces and a newline count as blank, so send is disabled. The click that follows must
        // still send nothing.
        assertTrue(!thread.findViewById(R.id.send).isEnabled());
        thread.findViewById(R.id.send).performClick();
        Host.until(() -> true);
        assertTrue(Phones.takeSent().isEmpty());
    }
}
