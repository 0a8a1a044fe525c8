/*
 * Covers one peer with two numbers, WORK and HOME. anna builds a paired app in which the peer has
 * texted from both numbers with combining enabled, and combined stores WORK's conversation key in
 * the "combined" set directly, without the combine screen. The tests walk the combine screen and
 * its confirm dialog, then check that the combined chat and the main list show both numbers'
 * texts. Sending from the combined chat must go encrypted to the number used last, or to a pinned
 * number, and Split must take WORK's key out of the set again.
 */
package nl.norlavo.wisp.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;

import java.util.List;
import java.util.Set;

import app.core.ConversationKeys;
import app.features.SmsFacade;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.SmsRole;
import nl.norlavo.wisp.ui.CombineActivity;
import nl.norlavo.wisp.ui.CombinedChatActivity;
import nl.norlavo.wisp.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** One person with two numbers: combining them, and the combined chat. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phones.Recorder.class, qualifiers = "w360dp-h1600dp")
public class CombinedChatTest {
    /**
     * The peer's two numbers, taken from Phones.
     */
    static final String WORK = Phones.PEER;
    static final String HOME = Phones.PEER2;

    @After
    public void close() {
        // Closes the screens a test opened, so the next test starts without them.
        Screen.close();
    }

    /** The peer texts me encrypted from both SIMs, and I confirmed the second number is theirs. */
    static Application anna() throws Exception {
        Application app = Host.start();
        // A paired setup, so the peer's texts from either number arrive encrypted.
        Phones phones = Phones.paired(app);
        phones.peerSays(app, WORK, "From the office");
        // HOME texts after WORK, so HOME is the number the peer used last.
        phones.peerSays(app, HOME, "From home");
        SmsFacade.getStore(app).setConversationTimer(HOME, 3);
        // Combining is turned on in wisp_combined; the chat screen takes the numbers from the
        // "combined" set.
        app.getSharedPreferences("wisp_combined", 0).edit().putBoolean("enabled", true).commit();
        return app;
    }

    static void combined(Application app) {
        // WORK's conversation key is the only entry of the set.
        app.getSharedPreferences("wisp_combined", 0).edit().putStringSet("combined",
                Set.of(ConversationKeys.keyFor(app, WORK))).commit();
    }

    @Test
    public void combiningStoresTheNumbersAndOpensTheCombinedChat() throws Exception {
        Application app = anna();
        CombineActivity combine = Screen.start(CombineActivity.class,
                new Intent(app, CombineActivity.class).putExtra("address", WORK)).get();
        Screen.shows(combine, "Combine with");
        combine.findViewById(R.id.combine_next).performClick();
        // Waits for the confirm dialog and accepts it, after which CombinedChatActivity is
        // started.
        Host.until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        Screen.button(DialogInterface.BUTTON_POSITIVE);
        Host.until(() -> shadowOf(combine).peekNextStartedActivity() != null);
        Intent opened = shadowOf(combine).getNextStartedActivity();
        assertEquals(CombinedChatActivity.class.getName(), opened.getComponent().getClassName());
        // On failure the message prints the stored set.
        Set<String> stored = app.getSharedPreferences("wisp_combined", 0).getStringSet("combined", Set.of());
        assertTrue(stored.toString(), stored.contains(ConversationKeys.keyFor(app, WORK)));
    }

    @Test
    public void combinedChatShowsTheTextsOfBothNumbers() throws Exception {
        Application app = anna();
        combined(app);
        CombinedChatActivity chat = Screen.start(CombinedChatActivity.class,
                CombinedChatActivity.createIntent(app, WORK)).get();
        Screen.shows(chat, "From the office");
        Screen.shows(chat, "From home");
        // Read now, the combined row of the main list shows with its setup line (none).
        Screen.close();
        // Marks the intro as seen so MainActivity opens on the list, which is then awaited until
        // it has rows.
        app.getSharedPreferences("intro", 0).edit().putBoolean("seen", true).commit();
        MainActivity main = Screen.start(MainActivity.class, new Intent(app, MainActivity.class)).get();
        Host.until(() -> ((androidx.recyclerview.widget.RecyclerView) main.findViewById(R.id.list)).getChildCount() > 0);
        // The combined row shows the latest text, which came from HOME.
        Screen.shows(main, "From home");
    }

    @Test
    public void sendingGoesEncryptedToTheNumberTheyLastUsed() throws Exception {
        Application app = anna();
        combined(app);
        CombinedChatActivity chat = Screen.start(CombinedChatActivity.class,
                CombinedChatActivity.createIntent(app, WORK)).get();
        Screen.shows(chat, "From home");
        ((EditText) chat.findViewById(R.id.input)).setText("Which number is best?");
        chat.findViewById(R.id.send).performClick();
        // Exactly one text goes to HOME, the number used last, and the assertion takes the #w
        // prefix as the mark of an encrypted body.
        List<String[]> sent = ThreadSendTest.sentTo(HOME, 1);
        assertTrue(sent.get(0)[1], sent.get(0)[1].startsWith("#w"));
    }

    @Test
    public void messageActionsWorkInTheCombinedChat() throws Exception {
        Application app = anna();
        combined(app);
        CombinedChatActivity chat = Screen.start(CombinedChatActivity.class,
                CombinedChatActivity.createIntent(app, WORK)).get();
        Screen.shows(chat, "From the office");
        // Long-presses the bubble and taps Copy in its popup; the clipboard must then hold the
        // bubble's text.
        Screen.hold(chat.getWindow().getDecorView(), "From the office");
        Screen.tap(Screen.popup(), "Copy");
        android.content.ClipboardManager clipboard = app.getSystemService(android.content.ClipboardManager.class);
        Host.until(clipboard::hasPrimaryClip);
        assertEquals("From the office", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pinnedNumberGetsTheNextTexts() throws Exception {
        Application app = anna();
        combined(app);
        CombinedChatActivity chat = Screen.start(CombinedChatActivity.class,
                CombinedChatActivity.createIntent(app, WORK)).get();
        android.widget.TextView before = chat.findViewById(R.id.send_to);
        // The send-to label first ends in 3333, the number the peer used last.
        Host.until(() -> before.getText().toString().endsWith("3333"));
        chat.findViewById(R.id.send_to).performClick();
        Host.until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        // The dialog's row for WORK carries that number as its tag.
        android.view.View work = Screen.dialog().findViewWithTag(WORK);
        work.performClick();
        // Pin is tapped on WORK and the dialog is confirmed; the label then ends in 2222.
        Screen.tap(Screen.dialog(), app.getString(R.string.action_pin));
        Screen.button(DialogInterface.BUTTON_POSITIVE);
        android.widget.TextView sendTo = chat.findViewById(R.id.send_to);
        Host.until(() -> sendTo.getText().toString().endsWith("2222"));
        ((EditText) chat.findViewById(R.id.input)).setText("At the office?");
        chat.findViewById(R.id.send).performClick();
        // The next text goes to the pinned WORK number, not to the number used last.
        ThreadSendTest.sentTo(WORK, 1);
    }

    @Test
    public void splitTakesTheNumbersApartAgain() throws Exception {
        Application app = anna();
        combined(app);
        // Split is on the contact security screen for WORK; tapping it must remove WORK's key from
        // the stored set.
        nl.norlavo.wisp.ui.ContactSecurityActivity screen = ContactSecurityTest.open(app, WORK);
        Screen.shows(screen, "Split");
        Screen.tap(screen.getWindow().getDecorView(), "Split");
        Host.until(() -> !app.getSharedPreferences("wisp_combined", 0).getStringSet("combined", Set.of())
                .contains(ConversationKeys.keyFor(app, WORK)));
    }
}
