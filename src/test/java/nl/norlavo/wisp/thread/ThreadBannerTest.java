/*
 * Checks each banner of the thread screen: a test builds the state that raises a banner, checks
 * its text, taps a button inside the banner view by label, then waits with Host.until until both
 * the stored state and the banner text have changed. banner reads the banner's texts only while it
 * is visible, so a hidden banner counts as gone. Tests that need the other phone produce texts on
 * one side, take them with Phones.takeSent or ThreadSendTest.sentTo, call phones.to for the other
 * side and deliver them with Phones.deliverAll before opening the thread there.
 */
package nl.norlavo.wisp.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import app.features.SmsFacade;
import app.math.WireFrames;
import app.session.Header;
import app.session.SecureMessenger;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.SmsDelivery;
import nl.norlavo.wisp.host.SmsRole;
import nl.norlavo.wisp.ui.ThreadActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The banners of the thread screen and what their buttons do. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phones.Recorder.class, qualifiers = "w360dp-h1600dp")
public class ThreadBannerTest {
    static final String ANNA = "+31612345678";

    /**
     * Runs after each test so later tests do not start with this one's screens open.
     */
    @After
    public void close() {
        Screen.close();
    }

    /**
     * Returns an empty string instead of the texts of a hidden banner, so tests can use contains
     * and isEmpty without checking visibility themselves.
     */
    static String banner(ThreadActivity thread) {
        View banner = thread.findViewById(R.id.banner);
        return banner.getVisibility() == View.VISIBLE ? Screen.texts(banner).toString() : "";
    }

    @Test
    public void setupRequestIsAcceptedFromTheBanner() throws Exception {
        Application app = Host.start();
        // Phones.asked sets up the state in which the peer's request to encrypt is waiting for an
        // answer.
        Phones.asked(app);
        ThreadActivity thread = Screen.open(app, Phones.PEER).get();
        Screen.shows(thread, "asks to encrypt your chat");
        Screen.tap(thread.findViewById(R.id.banner), "Accept");
        // Accepting has to send exactly one reply to the peer before the stored status turns
        // encrypted.
        ThreadSendTest.sentTo(Phones.PEER, 1);
        Host.until(() -> SmsFacade.getStatus(app, Phones.PEER).isEncrypted());
        Host.until(() -> !banner(thread).contains("asks to encrypt"));
    }

    @Test
    public void waitingForTheirAnswerCanBeCancelled() throws Exception {
        Application app = Host.start();
        SmsRole.hold(app);
        Phones.identity(app, 1);
        // Starting the exchange from this phone is what makes the thread show "Waiting for".
        SmsFacade.startSmsExchange(app, Phones.PEER);
        ThreadActivity thread = Screen.open(app, Phones.PEER).get();
        Screen.shows(thread, "Waiting for");
        Screen.tap(thread.findViewById(R.id.banner), "Cancel");
        // Cancelling is checked on the stored status first and on the banner after, so a banner
        // that only hides without cancelling fails.
        Host.until(() -> SmsFacade.getStatus(app, Phones.PEER).kind != 2);
        Host.until(() -> !banner(thread).contains("Waiting for"));
    }

    @Test
    public void encryptionOfferCanBeHidden() throws Exception {
        Application app = Host.start();
        SmsRole.hold(app);
        Phones.identity(app, 1);
        Screen.sms(app, ANNA, 1, System.currentTimeMillis(), "Hi there");
        ThreadActivity thread = Screen.open(app, ANNA).get();
        Screen.shows(thread, "Encrypt your chat with");
        Screen.tap(thread.findViewById(R.id.banner), "Not now");
        // After "Not now" the banner must be gone; closing and reopening the thread then checks
        // that the choice was stored and not just applied to this screen.
        Host.until(() -> banner(thread).isEmpty());
        Screen.close();
        ThreadActivity again = Screen.open(app, ANNA).get();
        Screen.shows(again, "Hi there");
        assertEquals("", banner(again));
    }

    @Test
    public void spamBannerOffersNotSpamAgainAfterBlockAndUnblock() throws Exception {
        Application app = Host.start();
        SmsRole.hold(app);
        Phones.identity(app, 1);
        String scammer = "+31687654321";
        // A message with spam-like wording and a link is delivered so the thread raises the spam
        // banner.
        SmsDelivery.deliver(app, scammer, "URGENT: your parcel is held. Pay the fee now at https://bit.ly/pay-fee");
        ThreadActivity thread = Screen.open(app, scammer).get();
        Screen.shows(thread, "This looks like spam.");
        Screen.tap(thread.findViewById(R.id.banner), "Block");
        // Blocking asks for confirmation; the positive button carries it out and the banner
        // switches to the blocked text.
        Screen.button(android.content.DialogInterface.BUTTON_POSITIVE);
        Screen.shows(thread, "You blocked this number");
        // After unblocking, the spam banner must come back and still offer "Not spam".
        Screen.tap(thread.findViewById(R.id.banner), "Unblock");
        Host.until(() -> banner(thread).contains("This looks like spam."));
        assertTrue(banner(thread), banner(thread).contains("Not spam"));
    }

    @Test
    public void plainTextsDuringEncryptionShowABannerThatKeepsEncryption() throws Exception {
        Application app = Host.start();
        Phones.paired(app);
        // Two plain texts arrive after pairing; Phones.settle runs before the thread opens so both
        // are handled when it loads.
        SmsDelivery.deliver(app, Phones.PEER, "plain one");
        SmsDelivery.deliver(app, Phones.PEER, "plain two");
        Phones.settle();
        ThreadActivity thread = Screen.open(app, Phones.PEER).get();
        Screen.shows(thread, "turned off encryption");
        Screen.tap(thread.findViewById(R.id.banner), "Keep encryption");
        Host.until(() -> !banner(thread).contains("turned off encryption"));
        // "Keep encryption" hides the banner and the stored status must still be encrypted.
        assertTrue(SmsFacade.getStatus(app, Phones.PEER).isEncrypted());
    }

    @Test
    public void otherNumberOfTheContactIsConfirmedFromTheBanner() throws Exception {
        Application app = Host.start();
        Phones phones = Phones.paired(app);
        // The peer writes from a second number, which makes the thread for that number ask whether
        // it is the same person.
        phones.peerSays(app, Phones.PEER2, "New SIM, same me");
        ThreadActivity thread = Screen.open(app, Phones.PEER2).get();
        Screen.shows(thread, "New SIM, same me");
        Screen.shows(thread, "Is that the same person?");
        Screen.tap(thread.findViewById(R.id.banner), "Yes, same person");
        // Confirming links the second number to the peer, so the peer's contact list grows to two
        // entries.
        Host.until(() -> SmsFacade.getContacts(app, Phones.PEER).size() == 2);
        Host.until(() -> !banner(thread).contains("same person"));
    }

    @Test
    public void timerProposedByThemIsAcceptedFromTheBanner() throws Exception {
        Application app = Host.start();
        Phones phones = Phones.paired(app);
        // The peer's side turns on a one hour timer on its contact security screen; that proposal
        // is captured and delivered back as a text to this phone.
        phones.to(app, "peer");
        nl.norlavo.wisp.ui.ContactSecurityActivity theirs = ContactSecurityTest.open(app, Phones.ME);
        Screen.tap(theirs.getWindow().getDecorView(), "Turn on");
        Screen.tap(Screen.dialogShows("1 hour"), "1 hour");
        java.util.List<String[]> proposal = ThreadSendTest.sentTo(Phones.ME, 1);
        Screen.close();
        phones.to(app, "me");
        Phones.deliverAll(app, proposal, Phones.PEER, Phones.ME);
        ThreadActivity thread = Screen.open(app, Phones.PEER).get();
        Screen.shows(thread, "made messages disappear after 1 hour");
        Screen.tap(thread.findViewById(R.id.banner), "OK");
        // Tapping "OK" must send one text back, and the thread then shows the one hour timer as
        // active.
        ThreadSendTest.sentTo(Phones.PEER, 1);
        Screen.shows(thread, "disappears after 1 hour");
    }

    @Test
    public void longMessageStillArrivingShowsAndCanBeGivenUp() throws Exception {
        Application app = Host.start();
        Phones phones = Phones.paired(app);
        phones.to(app, "peer");
        // A long message is sent from the peer's side; it must split into at least three pieces so
        // that leaving out the last still delivers more than one.
        SmsFacade.deliverMessage(app, Phones.ME, "A long story. ".repeat(30), null);
        java.util.List<String[]> pieces = Phones.takeSent();
        assertTrue(pieces.size() >= 3);
        phones.to(app, "me");
        // subList(0, size - 1) drops the last piece, so the message stays incomplete and the
        // "Receiving a message" row shows.
        Phones.deliverAll(app, pieces.subList(0, pieces.size() - 1), Phones.PEER, Phones.ME);
        ThreadActivity thread = Screen.open(app, Phones.PEER).get();
        Screen.shows(thread, "Receiving a message");
        thread.findViewById(R.id.stop_waiting).performClick();
        // Giving up asks for confirmation, after which the receiving row must become GONE.
        Screen.button(android.content.DialogInterface.BUTTON_POSITIVE);
        Host.until(() -> thread.findViewById(R.id.receiving_row).getVisibility() == View.GONE);
    }

    @Test
    public void automaticTextWaitsUntilAllowed() throws Exception {
        Application app = Host.start();
        Phones phones = Phones.paired(app);
        phones.to(app, "peer");
        SmsFacade.deliverMessage(app, Phones.ME, "A long story. ".repeat(30), null);
        java.util.List<String[]> pieces = Phones.takeSent();
        phones.to(app, "me");
        Phones.deliverAll(app, pieces.subList(0, pieces.size() - 1), Phones.PEER, Phones.ME);
        // The first pending request is the header of the incomplete message; its messageId and
        // size are used to queue a request for piece partial.size - 1.
        Header partial = (Header) SmsFacade.getPendingRequests(app, Phones.PEER).get(0);
        SecureMessenger engine = SmsFacade.getStore(app);
        assertTrue(engine.queueAutomaticSend(engine.canonicalAddress(Phones.PEER), Phones.PEER, "request-missing",
                WireFrames.packIdList(partial.messageId,
                        new java.util.ArrayList<>(java.util.List.of(partial.size - 1))), 1));
        // Queuing must succeed yet send nothing, because an automatic text waits until the user
        // allows it from the banner.
        assertTrue(Phones.takeSent().isEmpty());
        ThreadActivity thread = Screen.open(app, Phones.PEER).get();
        Screen.shows(thread, "ask for missing pieces of a long message");
        // "Allow" must send exactly one text and remove the missing-pieces banner.
        Screen.tap(thread.findViewById(R.id.banner), "Allow");
        ThreadSendTest.sentTo(Phones.PEER, 1);
        Host.until(() -> !banner(thread).contains("missing pieces"));
    }

    @Test
    public void newIdentityIsAcceptedAndTheChangedKeyAsksToVerify() throws Exception {
        Application app = Host.start();
        Phones phones = Phones.paired(app);
        phones.to(app, "peer");
        // The peer's side switches to another identity and starts a new exchange, which this phone
        // then receives as a new identity.
        Phones.identity(app, 3);
        SmsFacade.startSmsExchange(app, Phones.ME);
        java.util.List<String[]> request = Phones.takeSent();
        phones.to(app, "me");
        Phones.deliverAll(app, request, Phones.PEER, Phones.ME);
        ThreadActivity thread = Screen.open(app, Phones.PEER).get();
        Screen.shows(thread, "has a new identity");
        Screen.tap(thread.findViewById(R.id.banner), "Accept");
        // Accepting sends one reply, after which the banner asks to check the safety number;
        // "Verify" must start ContactSecurityActivity.
        ThreadSendTest.sentTo(Phones.PEER, 1);
        Screen.shows(thread, "changed. Check the safety number");
        Screen.tap(thread.findViewById(R.id.banner), "Verify");
        android.content.Intent next = org.robolectric.Shadows.shadowOf(thread).getNextStartedActivity();
        assertEquals(nl.norlavo.wisp.ui.ContactSecurityActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void inPersonSetupTheyStartedOpensTheExchange() throws Exception {
        Application app = Host.start();
        SmsRole.hold(app);
        // A fresh Phones on a temporary folder is made, since this test does not pair first.
        Phones phones = new Phones(java.nio.file.Files.createTempDirectory("phones"), "peer");
        Phones.identity(app, 2);
        // The peer's side requests an in-person exchange; after switching sides, the identity is
        // set and the captured code is delivered to this phone.
        SmsFacade.requestExchange(app, Phones.ME, false);
        java.util.List<String[]> code = Phones.takeSent();
        phones.to(app, "me");
        Phones.identity(app, 1);
        Phones.deliverAll(app, code, Phones.PEER, Phones.ME);
        ThreadActivity thread = Screen.open(app, Phones.PEER).get();
        Screen.shows(thread, "Meet in person");
        Screen.tap(thread.findViewById(R.id.banner), "Set up in person");
        android.content.Intent next = org.robolectric.Shadows.shadowOf(thread).getNextStartedActivity();
        assertEquals(nl.norlavo.wisp.ui.QrExchangeActivity.class.getName(), next.getComponent().getClassName());
    }
}
