/*
 * Runs the app as me in this process while Beside starts the peer's phone in a process of its own,
 * on the peer's files that Phones.files hands over, running the PhoneBeside method whose name is
 * given. Each test first sets up both phones here, switching with Phones.to and carrying texts
 * across with takeSent and deliverAll, and ends holding my phone. The two sides then take turns
 * through say and heard, each named step ("sending", "seen", "kept", "open", "ready", "start",
 * "safety number") matching the one the PhoneBeside method waits for or answers.
 */
package nl.norlavo.wisp.media;

import static nl.norlavo.wisp.media.Phones.ME;
import static nl.norlavo.wisp.media.Phones.PEER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import app.features.SmsFacade;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.Screens;
import nl.norlavo.wisp.main.Ui;
import nl.norlavo.wisp.ui.ListActivity;
import nl.norlavo.wisp.ui.QrExchangeActivity;
import nl.norlavo.wisp.ui.SoundPairingActivity;
import nl.norlavo.wisp.ui.ThreadActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Two phones lying side by side, each running in a process of its own (see Beside), that reach
 * each other by sound: a text and a list change over the sound link, and pairing by sound.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phones.Recorder.class, Speaker.class})
public class SideBySideTest {

    @After
    public void close() {
        Screens.close();
    }

    @Test
    public void aTextGoesOverTheSoundLinkToThePhoneBeside() throws Exception {
        Application app = Host.start();
        Phones phones = Phones.paired(app);
        // Phones.paired ends with my phone in hand, so the peer's files lie aside and
        // files("peer") can write its keystore keys beside them before the other process takes
        // them.
        try (Beside peer = Beside.start("hearsATextByTheLink", phones.files("peer"))) {
            // The setting is turned on for my phone here; the PhoneBeside method turns it on for
            // its own.
            PhoneBeside.soundInChats();
            ThreadActivity thread = Screens.start(ThreadActivity.class, ThreadActivity.createIntent(app, PEER)).get();
            Beside.until(() -> thread.conversation != null);
            thread.findViewById(R.id.sound).performClick();
            View pill = thread.findViewById(R.id.sound_row);
            String linked = app.getString(R.string.chat_sound_linked);
            // Waits until the pill's text begins with the linked string; the peer waits for the
            // same before listening.
            Beside.until(() -> Ui.texts(pill).stream().anyMatch(t -> t.startsWith(linked)));
            ((EditText) thread.findViewById(R.id.input)).setText("Meet me at the lake");
            // Told before the click, so the peer already knows which text to look for, and its
            // answer to "seen" is the text it found on its screen.
            peer.say("sending", "Meet me at the lake");
            thread.findViewById(R.id.send).performClick();
            assertEquals("Meet me at the lake", peer.heard("seen"));
            // Kept as sent, and no SMS went out for it.
            Beside.until(() -> sent(app));
            // The peer's process ends once it hears this, so it comes only after my phone has
            // stored the text as sent.
            peer.say("kept", "");
            assertTrue(Phones.takeSent().isEmpty());
            // The pill keeps to its line: the list shows the sent bubble, above the input row.
            assertTrue(thread.findViewById(R.id.messages).getHeight() > 0);
            Beside.until(() -> Ui.find(thread.findViewById(R.id.messages), "Meet me at the lake") != null);
            assertTrue(thread.findViewById(R.id.input).isShown() && thread.findViewById(R.id.input).getHeight() > 0);
            peer.passed();
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void aListItemGoesOverTheSoundLinkToThePhoneBeside() throws Exception {
        Application app = Host.start();
        Phones phones = Phones.paired(app);
        // I make a list for the peer and text it; the peer's phone takes it in.
        Intent mine = new Intent(app, ListActivity.class).putExtra("address", PEER).putExtra("new", true);
        ActivityController<ListActivity> made = Screens.start(ListActivity.class, mine);
        ListActivity first = made.get();
        Beside.until(() -> first.listModel != null);
        ((EditText) first.findViewById(R.id.title)).setText("Groceries");
        add(first, "Apples");
        first.findViewById(R.id.send).performClick();
        // Waits for the send to finish, then settles so the list's text is recorded before
        // takeSent collects it.
        Beside.until(() -> !first.sending);
        Phones.settle();
        // The intent is built from the list's id while the screen still exists, so the same list
        // is reopened later.
        mine = ListActivity.newIntent(first.listId, app, PEER);
        // The screen is torn down before phones.to moves this phone's files aside.
        made.pause().stop().destroy();
        phones.to(app, "peer");
        // Only the recorded texts addressed to the peer reach it, arriving from my number.
        Phones.deliverAll(app, Phones.takeSent(), ME);
        phones.to(app, "me");

        // The PhoneBeside method carries the same screen-size qualifiers, so both phones lay out
        // the list alike.
        try (Beside peer = Beside.start("takesAListByTheLink", phones.files("peer"))) {
            ListActivity list = Screens.start(ListActivity.class, mine).get();
            Beside.until(() -> list.listModel != null);
            list.findViewById(R.id.nearby).performClick();
            String linked = app.getString(R.string.list_link_linked);
            Beside.until(() -> Ui.texts(list.findViewById(R.id.link)).stream().anyMatch(t -> t.startsWith(linked)));
            add(list, "Bread");
            peer.say("sending", "Bread");
            list.findViewById(R.id.send).performClick();
            assertEquals("Bread", peer.heard("seen"));
            // The list has finished sending before the peer is told it may stop.
            Beside.until(() -> !list.sending);
            peer.say("kept", "");
            assertTrue(Phones.takeSent().isEmpty());
            peer.passed();
        }
    }

    /** The user adds an item to the list. */
    static void add(ListActivity list, String item) {
        ((EditText) list.findViewById(R.id.add_field)).setText(item);
        list.findViewById(R.id.add).performClick();
        Beside.until(() -> Ui.find(list.findViewById(R.id.items), item) != null);
    }

    /** The last text to the peer is kept as sent. */
    static boolean sent(Application app) {
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[] {"type"},
                "address = ?", new String[] {PEER}, "_id DESC")) {
            // The newest row to the peer decides it; with no row moveToFirst is false, so the wait
            // goes on.
            return c.moveToFirst() && c.getInt(0) == Telephony.Sms.MESSAGE_TYPE_SENT;
        }
    }

    @Test
    public void pairingBySoundShowsOneSafetyNumberAndVerifiesBoth() throws Exception {
        Application app = Host.start();
        // Only two, not paired: the code exchange on the in-person screens sets up the pair.
        Phones phones = Phones.two(app);
        // Both open the in-person screen for each other, and the texted codes cross.
        ActivityController<QrExchangeActivity> mine = qr(app, PEER);
        // qr waited until the screen texted its code, so this takes exactly my code before
        // switching phones.
        List<String[]> myCode = Phones.takeSent();
        mine.pause().stop();
        phones.to(app, "peer");
        ActivityController<QrExchangeActivity> theirs = qr(app, ME);
        List<String[]> theirCode = Phones.takeSent();
        // My code reaches the peer while its screen is open, so the codes have crossed there.
        Phones.deliverAll(app, myCode, ME);
        Intent theirSound = bySound(theirs.get());
        theirs.pause().stop();
        phones.to(app, "me");
        // My screen, only stopped while the peer was in hand, comes back before the peer's code is
        // delivered to it.
        mine.restart().resume();
        Phones.deliverAll(app, theirCode, PEER);
        Intent mySound = bySound(mine.get());
        mine.pause().stop();

        try (Beside peer = Beside.start("pairsBySound", phones.files("peer"))) {
            // The peer rebuilds the intent with Intent.parseUri using the same flag 0.
            peer.say("open", theirSound.toUri(0));
            ActivityController<SoundPairingActivity> screen = Screens.start(SoundPairingActivity.class, mySound);
            SoundPairingActivity pairing = screen.get();
            // The ready and start steps let both phones press their primary button only once both
            // screens are open.
            peer.heard("ready");
            peer.say("start", "");
            pairing.primaryButton.performClick();
            // The same state the peer waits for before reading out its safety number.
            Beside.until(() -> pairing.pairingState == 3);
            String shown = pairing.fingerprintView.getText().toString();
            // Equal texts mean both phones show one safety number.
            assertEquals(shown, peer.heard("safety number"));
            pairing.primaryButton.performClick();
            Beside.until(pairing::isFinishing);
            screen.pause().stop().destroy();
            // Checked after the screen is destroyed, once its match has been saved for the peer.
            assertEquals(Boolean.TRUE, SmsFacade.isVerified(app, PEER));
            peer.passed();
        }
    }

    /** Opens the in-person screen for the address, which texts this phone's code. */
    static ActivityController<QrExchangeActivity> qr(Application app, String address) {
        ActivityController<QrExchangeActivity> screen = Screens.start(QrExchangeActivity.class,
                QrExchangeActivity.createIntent(app, address));
        // Recorder.record is a static synchronized method, so locking Recorder.class keeps this
        // read from overlapping a write to the shared list.
        Beside.until(() -> {
            synchronized (Phones.Recorder.class) {
                return !Phones.Recorder.SENT.isEmpty();
            }
        });
        return screen;
    }

    /** Once the codes crossed, the user picks "by sound"; the screen asks for the sound pairing. */
    static Intent bySound(QrExchangeActivity screen) {
        String showMine = screen.getString(R.string.qr_show_mine);
        // The button showing this label is the sign that both codes have arrived.
        Beside.until(() -> showMine.equals(screen.primaryButton.getText().toString()));
        screen.findViewById(R.id.by_sound).performClick();
        // The screen started the sound pairing for a result; its intent is handed to the test that
        // opens it.
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SoundPairingActivity.class.getName(), intent.getComponent().getClassName());
        // An empty task is queued on the screen's executor and waited for, as Phones.settle does
        // for the app's shared executors, before the screen is stopped.
        java.util.concurrent.Future<?> done = screen.executor.submit(() -> { });
        Beside.until(done::isDone);
        return intent;
    }
}
