/*
 * Drives two app instances, A and B, in one Robolectric process through Phones, with only one live
 * at a time. relay takes what the live phone sent, switches to the other phone and delivers each
 * text as an incoming SMS from the sender's number. pair must run first in each test: it sets up
 * encryption over SMS and leaves A in use. passes ages stored dates and restarts the app, so
 * timers and repair alarms can be tested without waiting.
 */
package nl.norlavo.wisp.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import app.chat.ChatMessage;
import app.features.MessageStore;
import app.features.SmsFacade;
import app.math.BackupKeyStore;
import app.session.ChunkHeader;
import app.session.ContactCheckTask;
import app.session.DisappearUtil;
import app.session.RetryState;
import app.session.SecureMessenger;
import app.session.StateWriteTask;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.SmsDelivery;
import nl.norlavo.wisp.host.SmsRole;
import nl.norlavo.wisp.ui.ChatLoadResult;
import nl.norlavo.wisp.ui.WispUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** Two phones, A and B, that set up encryption over SMS and then text each other. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phones.Recorder.class)
public class TwoPhonesTest {
    static final String A = "+31611111111";
    static final String B = "+31622222222";

    /**
     * The app of the phone now in use, replaced on every switch and by passes.
     */
    Application device;
    /**
     * Created in pair, so phone and relay need pair to have run.
     */
    Phones phones;

    /** A phone as its user has it after making an identity and allowing setup over SMS. */
    void phone(String name) throws Exception {
        // Returns the same app when name is already current, otherwise a restarted app on that
        // phone's files.
        device = phones.use(device, name);
        SmsRole.hold(device);
        if (!BackupKeyStore.hasIdentity(device)) {
            byte[] entropy = new byte[32];
            // Entropy is filled with the name's last char, '1' for A and '2' for B, so each phone
            // gets its own repeatable identity, made only once.
            Arrays.fill(entropy, (byte) name.charAt(name.length() - 1));
            BackupKeyStore.storeWords(device, app.core.WispUtils.getBip39Instance().toMnemonic(entropy));
            device.getSharedPreferences("wisp_settings", 0).edit().putBoolean("allow_sms_exchange", true).commit();
        }
    }

    /** Hands every text sent so far to the other phone, which is then the one in use. */
    void relay(String from, String to) throws Exception {
        // Taken before switching, so only the sender's texts are relayed and the receiver starts
        // with an empty recorder.
        List<String[]> sent = Phones.takeSent();
        phone(to);
        for (String[] text : sent) {
            SmsDelivery.deliver(device, from, text[1]);
        }
    }

    /** A asks B over SMS, B accepts (the thread screen's Accept), and A takes B's answer. */
    void pair() throws Exception {
        device = Host.start();
        // Each test gets its own temp folder for the phone kept aside.
        phones = new Phones(Files.createTempDirectory("phones"), A);
        // Phones starts with A current, so this keeps the app and only creates A's identity.
        phone(A);
        SmsFacade.startSmsExchange(device, B);
        relay(A, B);
        // Waits on B for the request notice in its chat with A before accepting.
        Host.until(() -> texts(device, A).contains("They asked to set up encryption over SMS"));
        SmsFacade.getStore(device).acceptSetup(A, false);
        relay(B, A);
        // Done once A, back in use, has B's answer and reports the chat with B as encrypted.
        Host.until(() -> SmsFacade.getStatus(device, B).isEncrypted());
    }

    /**
     * Time passes on the phone in use (the app's clock is the real one): its texts, timer
     * changes and waiting pieces become that much older, and the app runs in a new process.
     */
    void passes(long ms) {
        // Opens the SMS provider's database file read-write and moves every text's date back by
        // ms.
        SQLiteDatabase sms = SQLiteDatabase.openDatabase(device.getDatabasePath("mmssms.db").getPath(), null, 0);
        sms.execSQL("UPDATE sms SET date = date - ?", new Object[]{ms});
        sms.close();
        SQLiteDatabase store = MessageStore.getInstance(device).db();
        // Timer changes and waiting pieces move back by the same amount, so they keep their place
        // relative to the texts.
        store.execSQL("UPDATE timer_changes SET from_ms = from_ms - ?", new Object[]{ms});
        store.execSQL("UPDATE partials SET first_seen = first_seen - ?, last_request = last_request - ?", new Object[]{ms, ms});
        // Started again so the app runs as a new process on the aged data.
        device = Host.start();
    }

    /**
     * The text of each message, in the order messages returns them.
     */
    static List<String> texts(Application device, String address) {
        List<String> texts = new ArrayList<>();
        for (ChatMessage m : messages(device, address)) {
            texts.add(m.text);
        }
        return texts;
    }

    /** The messages of a chat as the thread screen loads them (GameLoaderTask). */
    @SuppressWarnings("unchecked")
    static List<ChatMessage> messages(Application device, String address) {
        SecureMessenger messenger = SmsFacade.getStore(device);
        // Expired messages are deleted first, under the messenger's timer lock, so a timer that
        // has run out shows as a text no longer listed.
        synchronized (messenger.timerLock) {
            messenger.deleteExpiredMessages();
        }
        // Up to 100 messages of the chat with address.
        ArrayList<ChatMessage> page = ChatLoadResult.load(device, address, -1, 100, false, false).messages;
        // Links quotes and reactions into each message's reply field.
        return WispUtils.resolveReplies(device, SmsFacade.getReactions(device, address), page, "them", null);
    }

    static ChatMessage message(Application device, String address, String text) {
        for (ChatMessage m : messages(device, address)) {
            if (m.text.equals(text)) {
                return m;
            }
        }
        // Fails with the chat's texts listed, so a miss shows what did arrive.
        throw new AssertionError(text + " not in " + texts(device, address));
    }

    @Test
    public void encryptionIsSetUpOverSmsAndAnEncryptedTextArrives() throws Exception {
        pair();
        // After pair, A is in use; this is A's safety description for B.
        String safety = SmsFacade.getStatus(device, B).description;
        // A game move kept to go along with the next text (SaveGameTask) rides with it.
        SmsFacade.getStore(device).store.restoreWaitingMove(1, System.currentTimeMillis(), B, "Checkers 11-15");
        // Exactly one text goes out and the waiting move is used up, so the move rides inside that
        // text.
        SmsFacade.deliverMessage(device, B, "Meet me at the station at noon", null);
        // relay in pair emptied the recorder, so SENT holds only this send.
        assertEquals(1, Phones.Recorder.SENT.size());
        assertTrue(SmsFacade.getStore(device).store.getWaitingMoves(B).isEmpty());
        for (String[] text : Phones.Recorder.SENT) {
            // Encrypted texts carry #w and never the plain words.
            assertTrue(text[1].startsWith("#w"));
            assertFalse(text[1].contains("station"));
        }

        relay(A, B);
        Host.until(() -> texts(device, A).containsAll(List.of("Meet me at the station at noon", "Checkers 11-15")));
        // B computes the same description for A and then uses it as the code to verify A.
        assertEquals(safety, SmsFacade.getStatus(device, A).description);
        assertTrue(SmsFacade.verifyCode(device, A, safety));
        assertEquals(Boolean.TRUE, SmsFacade.isVerified(device, A));

        // B reacts to it and replies quoting it: both ride along with the reply text.
        byte[] ref = WispUtils.encryptForMessage(device, message(device, A, "Meet me at the station at noon"));
        SmsFacade.sendReaction(device, A, ref, "\ud83d\udc4d");
        SmsFacade.sendWithReference(device, A, "Yes, see you there", ref, null);
        // The reaction and the quoting reply together still make one SMS.
        assertEquals(1, Phones.Recorder.SENT.size());
        relay(B, A);
        Host.until(() -> texts(device, B).contains("Yes, see you there"));
        // On A, the reply quotes the original, and the original carries B's reaction as its note.
        assertEquals("Meet me at the station at noon", message(device, B, "Yes, see you there").reply.quoteText);
        assertEquals("\ud83d\udc4d", message(device, B, "Meet me at the station at noon").reply.note);
    }

    @Test
    public void disguisedTextsAndTextsSharedThroughAnotherAppOpenOnThePeer() throws Exception {
        pair();
        // sendMessage produces texts with neither the #w prefix nor the plain words.
        SmsFacade.sendMessage(device, B, "The key is under the mat");
        for (String[] text : Phones.Recorder.SENT) {
            assertFalse(text[1].startsWith("#w"));
            assertFalse(text[1].contains("mat"));
        }
        // Built for sharing through another app; B later feeds each line to handleTextFrame, which
        // returns 1 for every one.
        ArrayList<String> shared = SmsFacade.buildMessages(device, B, "Bring the blue folder", false);

        relay(A, B);
        Host.until(() -> texts(device, A).contains("The key is under the mat"));
        for (String line : shared) {
            assertEquals(1, SmsFacade.getStore(device).handleTextFrame(A, line));
        }
        assertTrue(texts(device, A).contains("Bring the blue folder"));
    }

    @Test
    public void aMissingPieceIsAskedForAndResentAndATamperedTextIsDropped() throws Exception {
        pair();
        automaticTextsWithoutAsking();
        // 679 chars (40 copies of a 17-char phrase less the final space), enough for more than two
        // pieces.
        String story = "Once upon a time ".repeat(40).trim();
        SmsFacade.deliverMessage(device, B, story, null);
        List<String[]> pieces = Phones.takeSent();
        assertTrue(pieces.size() > 2);
        SmsFacade.deliverMessage(device, B, "Short and sweet", null);
        String shortText = Phones.takeSent().get(0)[1];

        phone(B);
        // B also sends without asking, so its request for the missing piece goes out at once
        // instead of waiting in the queue.
        automaticTextsWithoutAsking();
        // Every piece but the first arrives, so the story cannot be joined.
        for (String[] piece : pieces.subList(1, pieces.size())) {
            SmsDelivery.deliver(device, A, piece[1]);
        }
        char[] tampered = shortText.toCharArray();
        // Char 40 is swapped between A and B, so it always differs from the original.
        tampered[40] = tampered[40] == 'A' ? 'B' : 'A';
        SmsDelivery.deliver(device, A, new String(tampered));
        // Waits until the delivery worker has handled these texts before checking.
        Phones.settle();
        assertFalse(texts(device, A).contains("Short and sweet"));
        assertFalse(texts(device, A).contains(story));

        // Minutes later the maintenance alarm goes off: B asks for the missing piece, A resends it.
        passes(4 * 60_000L);
        // Fires each scheduled maintenance alarm directly, as the OS would when it goes off.
        ShadowAlarmManager alarms = shadowOf(device.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("nl.norlavo.wisp.MAINTENANCE".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarm.operation.send();
            }
        }
        // B's request for the missing piece.
        Host.until(() -> !Phones.Recorder.SENT.isEmpty());
        relay(B, A);
        // A's resend of the piece.
        Host.until(() -> !Phones.Recorder.SENT.isEmpty());
        relay(A, B);
        // The genuine short text is still accepted after its tampered copy was dropped.
        SmsDelivery.deliver(device, A, shortText);
        Host.until(() -> texts(device, A).containsAll(List.of(story, "Short and sweet")));
    }

    void automaticTextsWithoutAsking() {
        device.getSharedPreferences("wisp_settings", 0).edit().putBoolean("ask_before_automatic", false).commit();
    }

    @Test
    public void agreedDisappearingTimerDeletesTheText() throws Exception {
        pair();
        // A asks for one hour (the contact screen's timer section), B agrees (the thread banner).
        SecureMessenger messenger = SmsFacade.getStore(device);
        // 3600 s is the hour asked for; the StateWriteTask gets the same 77 and 3600.
        messenger.sendTimerSetup(B, B, new ChunkHeader(1, 77, 3600L),
                "\u23f1 You asked to make messages disappear after 1 hour.", new StateWriteTask(77, 3600L, messenger, B));
        relay(A, B);
        Host.until(() -> texts(device, A).contains("\u23f1 They asked to make messages disappear after 1 hour."));
        SecureMessenger peer = SmsFacade.getStore(device);
        // B answers the latest settled request it got from A, echoing its kind and describing its
        // start.
        RetryState asked = SecureMessenger.latestSettled(peer.store.getRequests(A, 1));
        peer.sendTimerSetup(A, A, new ChunkHeader(2, asked.kind, 0L), DisappearUtil.describeSetting(asked.start),
                new ContactCheckTask(peer, A, asked, 0));
        relay(B, A);
        // A's chat now says the timer is on.
        Host.until(() -> texts(device, B).contains("\u23f1 Messages now disappear after 1 hour."));

        SmsFacade.deliverMessage(device, B, "This text will vanish", null);
        assertTrue(texts(device, B).contains("This text will vanish"));
        // Sixty-one minutes later, one past the hour, the text is gone when the chat is read
        // again.
        passes(61 * 60_000L);
        assertFalse(texts(device, B).contains("This text will vanish"));
    }
}
