/*
 * Drives the contact security screen under Robolectric with the two simulated phones from Phones.
 * Most tests pair me and the peer over SMS, open the screen for an address, tap through its
 * dialogs with Screen's helpers, and then wait for the app's stored state (verified, encrypted,
 * readable, disguised, sharing, contacts) or for text on the screen. Recorded outgoing texts are
 * read as {to, body} pairs. The After hook clears open screens and recorded texts between tests.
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
import android.view.View;
import android.widget.TextView;

import java.util.List;

import app.features.SmsFacade;
import app.messaging.MessageUtils;
import app.messaging.NotificationHelper;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.SmsRole;
import nl.norlavo.wisp.ui.ContactSecurityActivity;
import nl.norlavo.wisp.ui.QrExchangeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The contact security screen: status, safety number, verifying, resetting, timer and modes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phones.Recorder.class, qualifiers = "w360dp-h1600dp")
public class ContactSecurityTest {

    /**
     * Screen.close ends the screens a test left open and drops the texts Phones.Recorder recorded,
     * so a later test's sentTo sees only its own sends.
     */
    @After
    public void close() {
        Screen.close();
    }

    /**
     * Returns only once safetyNumberText is non-null, so callers can read the safety number or tap
     * the screen's buttons straight away.
     */
    static ContactSecurityActivity open(Application app, String address) {
        ContactSecurityActivity screen = Screen.start(ContactSecurityActivity.class,
                ContactSecurityActivity.createIntent(app, address)).get();
        Host.until(() -> screen.safetyNumberText != null);
        return screen;
    }

    @Test
    public void encryptedContactShowsTheSameSafetyNumberOnBothPhones() throws Exception {
        Application app = Host.start();
        Phones phones = Phones.paired(app);
        // The app runs as me after Phones.paired, so this screen is about the peer's address.
        ContactSecurityActivity mine = open(app, Phones.PEER);
        Screen.shows(mine, "Encrypted");
        String number = ((TextView) mine.findViewById(R.id.safety_number)).getText().toString();
        // At least 20 characters of digits, spaces or line breaks; the number itself is the
        // failure message.
        assertTrue(number, number.matches("[0-9 \\n]{20,}"));
        // Closing must come before switching phones, because Phones.use moves the app's data
        // folder and restarts the app on the peer's files.
        Screen.close();
        phones.to(app, "peer");
        // On the peer's phone the contact is my address, and both sides must compute the same
        // number.
        ContactSecurityActivity theirs = open(app, Phones.ME);
        assertEquals(number, ((TextView) theirs.findViewById(R.id.safety_number)).getText().toString());
    }

    @Test
    public void markVerifiedAfterConfirming() throws Exception {
        Application app = Host.start();
        Phones.paired(app);
        ContactSecurityActivity screen = open(app, Phones.PEER);
        screen.findViewById(R.id.mark_verified).performClick();
        // Confirms the dialog that the mark-verified tap opens.
        Screen.button(DialogInterface.BUTTON_POSITIVE);
        // isVerified returns a Boolean, and Boolean.TRUE.equals keeps a null result from throwing
        // while the wait polls.
        Host.until(() -> Boolean.TRUE.equals(SmsFacade.isVerified(app, Phones.PEER)));
        Screen.shows(screen, "Encrypted and verified");
    }

    @Test
    public void resetRemovesTheEncryption() throws Exception {
        Application app = Host.start();
        Phones.paired(app);
        ContactSecurityActivity screen = open(app, Phones.PEER);
        screen.findViewById(R.id.reset).performClick();
        Screen.button(DialogInterface.BUTTON_POSITIVE);
        // Only the stored status is checked; the screen's text is not.
        Host.until(() -> !SmsFacade.getStatus(app, Phones.PEER).isEncrypted());
    }

    @Test
    public void startOverClearsCodesAndSetups() throws Exception {
        Application app = Host.start();
        Phones.paired(app);
        ContactSecurityActivity screen = open(app, Phones.PEER);
        screen.findViewById(R.id.start_over).performClick();
        Screen.button(DialogInterface.BUTTON_POSITIVE);
        // The toast is read as a String because ShadowToast returns a CharSequence that can be
        // null before any toast is shown.
        Host.until(() -> "Encryption removed.".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        // The result is checked on a freshly opened thread screen for the peer, not on the
        // security screen.
        Screen.shows(Screen.open(app, Phones.PEER).get(), "Codes, setups and restore steps cleared");
    }

    @Test
    public void inPersonOffersTheWaysToSetUp() throws Exception {
        Application app = Host.start();
        // There is no pairing here: only the SMS role and my own identity (seed byte 1), so the
        // peer has no encryption set up.
        SmsRole.hold(app);
        Phones.identity(app, 1);
        ContactSecurityActivity screen = open(app, Phones.PEER);
        // Waits for the screen's isVerified field before tapping.
        Host.until(() -> screen.isVerified);
        screen.findViewById(R.id.in_person).performClick();
        // The in-person choices appear in a dialog, which is looked up once Robolectric has
        // recorded one.
        Host.until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        assertNotNull(Screen.dialog().findViewById(R.id.together));
    }

    @Test
    public void disappearingTimerIsProposedToThePeer() throws Exception {
        Application app = Host.start();
        Phones.paired(app);
        ContactSecurityActivity screen = open(app, Phones.PEER);
        Screen.tap(screen.getWindow().getDecorView(), "Turn on");
        // Waits until the timer dialog lists "1 hour", then taps that choice.
        Screen.tap(Screen.dialogShows("1 hour"), "1 hour");
        List<String[]> sent = ThreadSendTest.sentTo(Phones.PEER, 1);
        // Index 1 is the body, as Phones.Recorder records {to, text}. The proposal goes out as a
        // "#w" text.
        assertTrue(sent.get(0)[1].startsWith("#w"));
        Screen.shows(screen, "Waiting for");
    }

    @Test
    public void addContactOpensTheSystemInsertScreen() throws Exception {
        Application app = Host.start();
        SmsRole.hold(app);
        ContactSecurityActivity screen = open(app, Phones.PEER);
        screen.findViewById(R.id.add_contact).performClick();
        // Robolectric records the started intent instead of launching the contacts app.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
    }

    @Test
    public void readableModeTurnsOnAfterHoldingTheButton() throws Exception {
        Application app = Host.start();
        Phones.paired(app);
        // The option is written with commit before the screen opens, and the test then expects the
        // readable link under "Use with care".
        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("allow_readable", true).commit();
        ContactSecurityActivity screen = open(app, Phones.PEER);
        Screen.tap(screen.getWindow().getDecorView(), "Use with care");
        Screen.shows(screen, "Send readable texts");
        screen.findViewById(R.id.readable_link).performClick();
        View hold = Screen.need(Screen.dialogShows("Hold to turn on"), "Hold to turn on");
        long now = android.os.SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, so the finger stays down. Advancing the main looper by 4
        // seconds then runs any delayed hold callbacks.
        hold.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        Host.until(() -> MessageUtils.isReadable(app, Phones.PEER));
    }

    @Test
    public void disguiseLinkDisguisesTheTextsForAnHour() throws Exception {
        Application app = Host.start();
        Phones.paired(app);
        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("allow_disguise", true).commit();
        ContactSecurityActivity screen = open(app, Phones.PEER);
        Screen.tap(screen.getWindow().getDecorView(), "Use with care");
        Screen.shows(screen, "Disguise texts");
        screen.findViewById(R.id.disguise_link).performClick();
        // Confirms the disguise dialog. The screen is then expected to show a countdown in
        // minutes.
        Screen.button(DialogInterface.BUTTON_POSITIVE);
        Host.until(() -> NotificationHelper.isDisguised(app, Phones.PEER));
        Screen.shows(screen, "more minutes");
    }

    @Test
    public void sharingLinkTurnsSharingOn() throws Exception {
        Application app = Host.start();
        Phones.paired(app);
        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("allow_sharing", true).commit();
        ContactSecurityActivity screen = open(app, Phones.PEER);
        Screen.tap(screen.getWindow().getDecorView(), "Use with care");
        Screen.shows(screen, "Set up by sharing");
        screen.findViewById(R.id.sharing_link).performClick();
        Screen.button(DialogInterface.BUTTON_POSITIVE);
        Host.until(() -> NotificationHelper.isSharing(app, Phones.PEER));
        Screen.shows(screen, "Sharing is on");
    }

    @Test
    public void otherNumberIsForgotten() throws Exception {
        Application app = Host.start();
        Phones phones = Phones.paired(app);
        // The peer's encrypted text arrives from its second number, so the contact gains PEER2 as
        // another number.
        phones.peerSays(app, Phones.PEER2, "Second SIM");
        // A timer of 3 is stored for the second number, giving it data of its own to forget.
        SmsFacade.getStore(app).setConversationTimer(Phones.PEER2, 3);
        ContactSecurityActivity screen = open(app, Phones.PEER);
        Screen.shows(screen, "Other numbers");
        Screen.tap(screen.getWindow().getDecorView(), "Forget");
        Screen.button(DialogInterface.BUTTON_POSITIVE);
        // Forgetting leaves one number, PEER, under the contact.
        Host.until(() -> SmsFacade.getContacts(app, Phones.PEER).size() == 1);
        // Only that number is gone: the contact stays encrypted, with its safety number.
        Host.until(() -> Screen.find(screen.getWindow().getDecorView(), "Forget") == null);
        assertTrue(SmsFacade.getStatus(app, Phones.PEER).isEncrypted());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.safety_number).getVisibility());
    }
}
