/*
 * Checks the rules applied to text handed in by other apps and to short numbers typed in the
 * new-chat screen. Shared text goes through the real manifest routing via EntryTest.deliver, and
 * shared() reads back what the share screen forwards, so each assertion compares an input text
 * with the text that comes out. The short-code test flips one setting in wisp_settings and checks
 * that the same kind of screen refuses or accepts the entered number.
 */
package nl.norlavo.wisp.main;

import static nl.norlavo.wisp.main.MainScreenTest.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.ui.NewChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rules of shared text (tracking links, length) and of short codes in new chat. */
@RunWith(RobolectricTestRunner.class)
public class EntryRulesTest {

    /**
     * Returns the text the share screen passes on in the SHARED_TEXT extra, or null when it starts
     * no activity; blank input is expected to take that null path.
     */
    static String shared(Application app, String text) {
        Activity share = EntryTest.deliver(app, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text));
        Intent next = shadowOf(share).getNextStartedActivity();
        return next == null ? null : next.getStringExtra("nl.norlavo.wisp.SHARED_TEXT");
    }

    @Test
    public void trackingParametersAreDroppedByKeyPrefixAndHostOnly() throws Exception {
        Application app = Host.start();
        // Key rules are tied to a host: si is removed for this host together with its & separator,
        // so ?si=XyZ&t=42 becomes ?t=42.
        assertEquals("https://youtu.be/abc?t=42", shared(app, "https://youtu.be/abc?si=XyZ&t=42"));
        assertEquals("https://m.youtube.com/watch?v=1", shared(app, "https://m.youtube.com/watch?v=1&feature=share"));
        // A host rule is not a suffix rule: "notyoutube.com" keeps its "si".
        assertEquals("https://notyoutube.com/a?si=1", shared(app, "https://notyoutube.com/a?si=1&UTM_Medium=x"));
        // UTM_Medium above shows that utm_ matches as a prefix whatever its case; here gclid is
        // dropped with its ? because it was the only pair, while the parentheses around the link
        // stay.
        assertEquals("(https://example.org/a)", shared(app, "(https://example.org/a?gclid=1)"));
        // A link with no tracking key comes back unchanged, the empty pair between && included.
        assertEquals("https://example.org/a?b=1&&c=2", shared(app, "https://example.org/a?b=1&&c=2"));
        // Text that is only spaces forwards nothing, so shared() returns null.
        assertNull(shared(app, "   "));
    }

    @Test
    public void sharedTextIsCappedWithoutSplittingAnEmoji() throws Exception {
        Application app = Host.start();
        // Two chars forming one surrogate pair, placed at indexes 3999 and 4000, right where a
        // 4000-char cap falls.
        String emoji = "\uD83D\uDE00";
        String text = "a".repeat(3999) + emoji + "tail";
        String kept = shared(app, text);
        // A plain cut at 4000 would keep the high surrogate alone at index 3999, so the cap steps
        // back one and keeps 3999 chars; with no pair at the cut, 4100 chars are cut to exactly
        // 4000.
        assertEquals(3999, kept.length());
        assertEquals(4000, shared(app, "b".repeat(4100)).length());
    }

    @Test
    public void shortCodesAreRefusedOnlyWhenTheSettingIsOn() throws Exception {
        Application app = phone();
        NewChatTest.addContact(app, "Bram Jansen", NewChatTest.BRAM);
        NewChatActivity on = NewChatTest.open(new Intent());
        // commit() writes synchronously, so the refusal rule sees the setting before the first
        // code is typed, even though the screen was opened first.
        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("block_short_codes", true).commit();
        // Eight digits pass, seven do not.
        NewChatTest.type(on, "1234567", app.getString(R.string.new_chat_short_code));
        RecyclerView list = on.findViewById(R.id.list);
        // A refused code is dimmed to half opacity; the delta of 0f demands exactly 0.5.
        assertEquals(0.5f, list.getChildAt(0).getAlpha(), 0f);
        list.getChildAt(0).performClick();
        // Tapping the dimmed row opens a dialog instead of starting a chat; it is dismissed so it
        // does not stay showing during the next step.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        NewChatTest.type(on, "87651234", app.getString(R.string.new_chat_not_in_contacts));
        list.getChildAt(0).performClick();
        assertEquals("87651234", shadowOf(on).getNextStartedActivity().getStringExtra("nl.norlavo.wisp.ADDRESS"));

        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("block_short_codes", false).commit();
        // A new screen is opened after the setting is turned off, and then even four digits start
        // a chat.
        NewChatActivity off = NewChatTest.open(new Intent());
        NewChatTest.type(off, "1234", app.getString(R.string.new_chat_not_in_contacts));
        ((RecyclerView) off.findViewById(R.id.list)).getChildAt(0).performClick();
        assertEquals("1234", shadowOf(off).getNextStartedActivity().getStringExtra("nl.norlavo.wisp.ADDRESS"));
    }
}
