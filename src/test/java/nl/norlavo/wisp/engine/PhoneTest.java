/*
 * Runs the engine's jobs on a single phone under Robolectric with the SMS recorder shadow. Each
 * test starts the app holding the SMS role and drives one entry point. It then checks what reached
 * SmsManager through Phones.takeSent, and what landed in the SMS provider or the app's own
 * database. Drafts and lists are read back raw to show that their text is not stored in the clear.
 */
package nl.norlavo.wisp.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import app.chat.ChatMessage;
import app.core.WispUtils;
import app.features.DraftLoader;
import app.features.ListStore;
import app.features.MessageStore;
import app.features.ResultSupplier;
import app.features.SmsFacade;
import app.features.SmsRepository;
import app.math.BackupKeyStore;

import androidx.emoji2.text.l_2;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.SmsDelivery;
import nl.norlavo.wisp.host.SmsRole;
import nl.norlavo.wisp.sms.Sims;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The engine's jobs on one phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phones.Recorder.class)
public class PhoneTest {
    /**
     * Peer number used as the address in every test here.
     */
    static final String B = "+31622222222";

    /**
     * The recorder's lists are static, so texts left over from earlier starts are dropped here
     * before a test counts its own.
     */
    static Application phone() {
        Application app = Host.start();
        SmsRole.hold(app);
        Phones.takeSent();
        return app;
    }

    /**
     * Returns the type of the first provider row from B with exactly this body, or -1 while none
     * exists, so Host.until can poll it.
     */
    static int type(Application app, String body) {
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{"type"},
                "address = ? AND body = ?", new String[]{B, body}, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    @Test
    public void plainTextGoesOutOnTheContactsSimAndIsCountedOnceSent() throws Exception {
        Application app = phone();
        TelephonyManager sim = app.getSystemService(TelephonyManager.class);
        // Lets subscription 2 resolve to a TelephonyManager so the text can go out on that SIM;
        // the recorder then logs 2 as the third field.
        shadowOf(sim).setTelephonyManagerForSubscriptionId(2, sim);
        Sims.use(app, B, 2);

        assertTrue(SmsFacade.deliverMessage(app, B, "Running ten minutes late", null));
        // Read before takeSent, which clears RECEIPTS together with SENT.
        PendingIntent receipt = Phones.Recorder.RECEIPTS.get(0);
        List<String[]> sent = Phones.takeSent();
        assertEquals(1, sent.size());
        assertEquals(List.of(B, "Running ten minutes late", "2"), Arrays.asList(sent.get(0)));
        // Until the radio answers, the row stays in the outbox.
        assertEquals(Telephony.Sms.MESSAGE_TYPE_OUTBOX, type(app, "Running ten minutes late"));

        // The radio reports the text sent.
        receipt.send(app, Activity.RESULT_OK, null);
        // Polled until the row turns into a sent text; the counters are read only after that.
        Host.until(() -> type(app, "Running ten minutes late") == Telephony.Sms.MESSAGE_TYPE_SENT);
        assertEquals(1, WispUtils.getMonthlyCount(app));
        assertEquals(1, WispUtils.getSimMonthlyCount(app, 2));
    }

    @Test
    public void readableTextGoesOutCompressedAndReadsBackAsItsText() {
        Application app = phone();
        String text = "The quick brown fox jumps over the lazy dog and then runs back home again";
        SmsFacade.sendPlainCompressed(app, B, text);
        List<String[]> sent = Phones.takeSent();
        assertEquals(1, sent.size());
        String body = sent.get(0)[1];
        // A compressed body carries the #w prefix and none of the plain words.
        assertTrue(body.startsWith("#w"));
        assertFalse(body.contains("fox"));

        SmsDelivery.deliver(app, B, body);
        // Looked up by the original text, so the inbox row holds the decompressed body rather than
        // the #w form.
        Host.until(() -> type(app, text) == Telephony.Sms.MESSAGE_TYPE_INBOX);
    }

    @Test
    public void draftIsKeptEncryptedAndComesBack() throws Exception {
        Application app = phone();
        // The thread screen saves the input when it is left, as ThreadActivity does.
        new l_2(new ResultSupplier(0, app, B), "Half a thought", app, 11).run();

        // Built with the same arguments as the save, so this is the key the draft was stored
        // under.
        String key = (String) new ResultSupplier(0, app, B).get();
        @SuppressWarnings("unchecked") Map<String, String> drafts = (Map<String, String>) new DraftLoader(app).call();
        assertEquals("Half a thought", drafts.get(key));
        try (Cursor c = MessageStore.getInstance(app).db().rawQuery("SELECT text FROM drafts", null)) {
            assertTrue(c.moveToFirst());
            // ISO-8859-1 maps every byte to one char, so any blob decodes, and the plain word
            // would show if it were stored as is.
            assertFalse(new String(c.getBlob(0), "ISO-8859-1").contains("Half"));
        }

        // Sending clears it.
        new l_2(new ResultSupplier(0, app, B), null, app, 11).run();
        // Running it again with null text removes the entry.
        assertNull(((Map<?, ?>) new DraftLoader(app).call()).get(key));
    }

    @Test
    public void aSharedListIsKeptEncryptedAndReadBack() throws Exception {
        Application app = phone();
        // The codec list object, a different class from the app.features.ListStore that saves and
        // loads it.
        app.list.codec.ListStore list = new app.list.codec.ListStore(7, 1);
        list.name = "Groceries for Sunday";
        ListStore.saveList(app, B, list);

        List<app.list.codec.ListStore> lists = ListStore.loadLists(app, B);
        assertEquals(1, lists.size());
        assertEquals("Groceries for Sunday", lists.get(0).name);
        try (Cursor c = MessageStore.getInstance(app).db().rawQuery("SELECT state FROM lists", null)) {
            assertTrue(c.moveToFirst());
            assertFalse(new String(c.getBlob(0), "ISO-8859-1").contains("Groceries"));
        }
    }

    @Test
    public void resetClearsASetupWaitingForItsAnswer() throws Exception {
        Application app = phone();
        byte[] entropy = new byte[32];
        Arrays.fill(entropy, (byte) 9);
        // Thirty-two bytes of 9 give a repeatable mnemonic, so the phone has an identity before a
        // setup starts.
        BackupKeyStore.storeWords(app, WispUtils.getBip39Instance().toMnemonic(entropy));
        // commit writes synchronously, so the setting is in place before the exchange starts.
        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("allow_sms_exchange", true).commit();
        SmsFacade.startSmsExchange(app, B);
        // State 5 once the request is out, back to 1 after the reset.
        assertEquals(5, SmsFacade.getSetupState(app, B));

        SmsFacade.resetEncryption(app, B);
        assertEquals(1, SmsFacade.getSetupState(app, B));
        // The reset leaves a note in the chat as the thread screen loads it.
        assertTrue(TwoPhonesTest.texts(app, B).contains("Codes, setups and restore steps cleared"));
    }

    @Test
    public void aPlainTextUnderTheIdOfADeletedSecureOneKeepsItsOwnMark() {
        Application app = phone();
        SmsDelivery.deliver(app, B, "Lunch at one?");
        Host.until(() -> type(app, "Lunch at one?") == Telephony.Sms.MESSAGE_TYPE_INBOX);
        long id, thread, date;
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{"_id", "thread_id", "date"},
                "body = ?", new String[]{"Lunch at one?"}, null)) {
            assertTrue(c.moveToFirst());
            id = c.getLong(0);
            thread = c.getLong(1);
            date = c.getLong(2);
        }
        // The body of an earlier secure text under this id is left behind when the id is reused.
        MessageStore store = MessageStore.getInstance(app);
        // The note and the secure flag are set on the same provider id as the plain inbox row.
        store.setNote(id, "Old secret");
        ContentValues later = new ContentValues();
        // Moves the row's date one minute (60_000 ms) later.
        later.put("date", date + 60_000);
        app.getContentResolver().update(Telephony.Sms.CONTENT_URI, later, "_id = ?", new String[]{String.valueOf(id)});
        store.setSecure(id, true);

        ChatMessage shown = (ChatMessage) SmsRepository.loadThreadMessages(100, thread, app).messages.get(0);
        assertEquals("Lunch at one?", shown.text);
        // The row's own body wins over the leftover note, and the message is still marked
        // unencrypted.
        assertTrue(shown.unencrypted);
    }
}
