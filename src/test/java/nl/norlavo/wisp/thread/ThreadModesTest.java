/*
 * Checks the modes of an encrypted thread with the peer and a few parts of the screen: the
 * password hint, the readable, disguise and share modes, the contact header, the add-to-contacts
 * menu and the monthly limit banner. Mode tests write the allow_ flag to wisp_settings before the
 * thread opens, send a typed text, inspect what was sent or handed out, leave the mode from the
 * banner, and where needed deliver the texts to Phones.ME to check that they still read as
 * written.
 */
package nl.norlavo.wisp.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import app.messaging.MessageUtils;
import app.messaging.NotificationHelper;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.SmsRole;
import nl.norlavo.wisp.ui.ContactSecurityActivity;
import nl.norlavo.wisp.ui.ThreadActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The modes of an encrypted thread (readable, disguised, shared), the password hint and the header. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phones.Recorder.class, qualifiers = "w360dp-h1600dp")
public class ThreadModesTest {
    static final String ANNA = "+31612345678";

    /**
     * Runs after each test so screens do not carry over into the next.
     */
    @After
    public void close() {
        Screen.close();
    }

    /**
     * Opens the thread with the peer and waits for "Today", which shows the messages have loaded.
     */
    static ThreadActivity encrypted(Application app) {
        ThreadActivity thread = Screen.open(app, Phones.PEER).get();
        Screen.shows(thread, "Today");
        return thread;
    }

    @Test
    public void passwordLikeTextOffersToSendItAsASecret() throws Exception {
        Application app = Host.start();
        Phones.paired(app);
        ThreadActivity thread = encrypted(app);
        ThreadSendTest.type(thread, "Tr0ub4dor&3x");
        // Text that looks like a password must show the hint row as soon as it is typed.
        assertEquals(View.VISIBLE, thread.findViewById(R.id.password_hint).getVisibility());
        thread.findViewById(R.id.password_hint_secret).performClick();
        View dialog = Screen.dialogShows("Send a secret");
        assertEquals("Tr0ub4dor&3x", ((EditText) dialog.findViewById(R.id.secret_value)).getText().toString());
        // Moving the text into the secret dialog must also clear the input, so it cannot be sent
        // as a normal text.
        assertEquals("", ((EditText) thread.findViewById(R.id.input)).getText().toString());
    }

    @Test
    public void readableModeSendsTextsAnyoneCanReadUntilEncryptAgain() throws Exception {
        Application app = Host.start();
        Phones phones = Phones.paired(app);
        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("allow_readable", true).commit();
        // Readable mode needs both the global allow flag and the per-contact setting from
        // MessageUtils.
        MessageUtils.setReadable(app, Phones.PEER, true);
        ThreadActivity thread = encrypted(app);
        Screen.shows(thread, "readable for anyone");
        ThreadSendTest.type(thread, "see you at the station");
        thread.findViewById(R.id.send).performClick();
        List<String[]> sent = ThreadSendTest.sentTo(Phones.PEER, 1);
        // In readable mode the first sent item must start with "#w".
        assertTrue(sent.get(0)[1], sent.get(0)[1].startsWith("#w"));
        Screen.tap(thread.findViewById(R.id.banner), "Encrypt again");
        // "Encrypt again" must clear isReadable; delivery then checks the peer reads the text as
        // typed.
        Host.until(() -> !thread.isReadable);
        Screen.close();
        phones.to(app, "peer");
        Phones.deliverAll(app, sent, Phones.ME, Phones.PEER);
        Screen.shows(Screen.open(app, Phones.ME).get(), "see you at the station");
    }

    @Test
    public void disguiseModeSendsSentencesUntilStopped() throws Exception {
        Application app = Host.start();
        Phones phones = Phones.paired(app);
        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("allow_disguise", true).commit();
        ThreadActivity thread = encrypted(app);
        // onDefaultAction plus confirmation turns on disguise mode, after which the banner shows
        // "Disguised for".
        thread.onDefaultAction();
        Screen.button(DialogInterface.BUTTON_POSITIVE);
        Screen.shows(thread, "Disguised for");
        ThreadSendTest.type(thread, "the eagle has landed");
        thread.findViewById(R.id.send).performClick();
        List<String[]> sent = ThreadSendTest.sentTo(Phones.PEER, 1);
        // A disguised text must not start with "#w" and must not contain the typed words.
        assertFalse(sent.get(0)[1], sent.get(0)[1].startsWith("#w"));
        assertFalse(sent.get(0)[1], sent.get(0)[1].contains("eagle"));
        Screen.tap(thread.findViewById(R.id.banner), "Stop");
        Host.until(() -> !thread.isDisguised);
        Screen.close();
        phones.to(app, "peer");
        // The receiving side is given the same allow_disguise flag before delivery, so it can read
        // the disguised text.
        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("allow_disguise", true).commit();
        Phones.deliverAll(app, sent, Phones.ME, Phones.PEER);
        Screen.shows(Screen.open(app, Phones.ME).get(), "the eagle has landed");
    }

    @Test
    public void shareModeHandsTheEncryptedTextToAnotherApp() throws Exception {
        Application app = Host.start();
        Phones.paired(app);
        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("allow_sharing", true).commit();
        NotificationHelper.setSharing(app, Phones.PEER, true);
        ThreadActivity thread = encrypted(app);
        assertEquals(View.VISIBLE, thread.findViewById(R.id.share_row).getVisibility());
        ThreadSendTest.type(thread, "over the other app");
        thread.findViewById(R.id.send).performClick();
        Host.until(() -> shadowOf(thread).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(thread).getNextStartedActivity();
        // The started intent may be a chooser wrapping the share intent; when nothing is wrapped,
        // the chooser itself is read.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        String text = (share == null ? chooser : share).getStringExtra(Intent.EXTRA_TEXT);
        assertNotNull(text);
        // The shared text must not contain the typed words, and nothing may go out by SMS, because
        // sharing replaces sending.
        assertFalse(text, text.contains("other app"));
        assertTrue(Phones.takeSent().isEmpty());
        thread.findViewById(R.id.share_stop).performClick();
        assertEquals(View.GONE, thread.findViewById(R.id.share_row).getVisibility());
    }

    @Test
    public void headerOpensTheContactSecurityScreen() throws Exception {
        Application app = Host.start();
        SmsRole.hold(app);
        Phones.identity(app, 1);
        Screen.sms(app, ANNA, 1, System.currentTimeMillis(), "Hi");
        ThreadActivity thread = Screen.open(app, ANNA).get();
        Screen.shows(thread, "Hi");
        thread.findViewById(R.id.contact_header).performClick();
        // Clicking the contact header must start ContactSecurityActivity.
        Intent intent = shadowOf(thread).getNextStartedActivity();
        assertEquals(ContactSecurityActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void unknownNumberCanBeAddedToContacts() {
        Application app = Host.start();
        SmsRole.hold(app);
        Screen.sms(app, ANNA, 1, System.currentTimeMillis(), "Who is this?");
        ThreadActivity thread = Screen.open(app, ANNA).get();
        Screen.shows(thread, "Who is this?");
        // The more button is waited for before clicking; the menu's add entry must start a
        // contacts insert carrying the number.
        Host.until(() -> thread.findViewById(R.id.more).getVisibility() == View.VISIBLE);
        thread.findViewById(R.id.more).performClick();
        Screen.menu("Add to contacts");
        Intent intent = shadowOf(thread).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, intent.getAction());
        assertEquals(ANNA, intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void overTheMonthlyLimitWarnsUntilOk() throws Exception {
        Application app = Host.start();
        SmsRole.hold(app);
        // A monthly limit of 1 is stored, so two sent texts go past it.
        app.getSharedPreferences("wisp_stats", 0).edit().putInt("monthly_limit", 1).commit();
        Screen.sms(app, ANNA, 1, System.currentTimeMillis(), "Hi");
        ThreadActivity thread = Screen.open(app, ANNA).get();
        ThreadSendTest.type(thread, "one");
        thread.findViewById(R.id.send).performClick();
        ThreadSendTest.sentTo(ANNA, 1);
        ThreadSendTest.type(thread, "two");
        thread.findViewById(R.id.send).performClick();
        ThreadSendTest.sentTo(ANNA, 1);
        // After both sends, Phones.radioSent runs and loadMessages reloads the thread, which must
        // then warn about the texts sent this month.
        Phones.radioSent(app);
        thread.loadMessages();
        Screen.shows(thread, "texts this month");
        Screen.tap(thread.findViewById(R.id.banner), "OK");
        // "OK" must hide the warning banner.
        Host.until(() -> thread.findViewById(R.id.banner).getVisibility() == View.GONE);
    }
}
