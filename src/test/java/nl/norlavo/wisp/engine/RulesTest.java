/*
 * Checks the rules the engine's jobs rest on, mostly by calling them directly: frame splitting and
 * parsing, readable compression, disguised sentence pieces, which numbers may be texted, the queue
 * and daily cap for automatic texts, and how a disappearing timer picks a duration and an expiry.
 * Only the number and automatic-text tests start the app. They also use Phones.takeSent to show
 * that a refused text never reaches SmsManager.
 */
package nl.norlavo.wisp.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.DatabaseUtils;

import app.features.MessageStore;
import app.features.SmsFacade;
import app.math.FrameSplit;
import app.math.WireFrames;
import app.session.CodedException;
import app.session.DisappearUtil;
import app.session.SecretPiece;
import app.session.SecureMessenger;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nl.norlavo.wisp.compress.TextCompression;
import nl.norlavo.wisp.compress.TextModel;
import nl.norlavo.wisp.crypto.Frames.Frame;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.SmsRole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the engine's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phones.Recorder.class)
public class RulesTest {
    static final String B = "+31622222222";

    @Test
    public void framesNumberThePiecesOfALongPayloadAndPlainTextIsNoFrame() {
        // A seeded Random gives the same 300-byte payload on every run.
        byte[] payload = new byte[300];
        new Random(1).nextBytes(payload);
        FrameSplit split = WireFrames.encodeFrames(2, payload, new SecureRandom());
        List<?> parts = (List<?>) split.parts;
        // 300 bytes need three texts of at most 160 chars.
        assertEquals(3, parts.size());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 0; i < parts.size(); i++) {
            String text = (String) parts.get(i);
            assertTrue(text.length() <= 160);
            Frame frame = WireFrames.parseFrame(text);
            assertEquals(2, frame.type);
            assertTrue(frame.multipart);
            // Every piece carries the same message id, its own index from 0 and the total, so the
            // receiver can rebuild the order.
            assertEquals(split.messageId, frame.messageId);
            assertEquals(i, frame.index);
            assertEquals(parts.size(), frame.total);
            joined.write(frame.payload, 0, frame.payload.length);
        }
        assertArrayEquals(payload, joined.toByteArray());
        // 60 bytes fit in one text, which is not marked multipart.
        List<?> single = (List<?>) WireFrames.encodeFrames(2, new byte[60], new SecureRandom()).parts;
        assertEquals(1, single.size());
        assertFalse(WireFrames.parseFrame((String) single.get(0)).multipart);

        // The #w prefix alone does not make a frame; the rest must parse too, or the result is
        // null.
        assertNull(WireFrames.parseFrame("#whello there"));
        assertNull(WireFrames.parseFrame("Hello there"));
    }

    @Test
    public void readableCompressionKeepsWhatTheModelDoesNotKnow() throws Exception {
        TextModel model = TextModel.getInstance();
        // A short word, accented letters with an emoji surrogate pair, and a line break must all
        // survive unchanged even where the model lacks them.
        for (String text : List.of("ok", "Caf\u00e9 at 8? \ud83d\ude00 \u00d1and\u00fa", "Line one\nLine two")) {
            assertEquals(text, TextCompression.decompress(model, TextCompression.compress(model, text)));
        }
        String english = "we will be there in about an hour, see you at the house";
        // Byte length is compared with the char count, and common English comes out shorter.
        assertTrue(TextCompression.compress(model, english).length < english.length());
    }

    @Test
    public void disguisedPiecesJoinOnlyWhenAllArriveAndOrdinaryTextsAreNotTakenForThem() {
        byte[] payload = new byte[70];
        new Random(2).nextBytes(payload);
        List<String> texts = DisguiseCodec.toSentences(payload, new SecureRandom());
        assertTrue(texts.size() > 1);
        List<SecretPiece> pieces = new ArrayList<>();
        for (String text : texts) {
            assertTrue(text.length() <= DisguiseCodec.MAX_TEXT);
            pieces.add(DisguiseCodec.decode(text));
        }
        assertArrayEquals(payload, DisguiseCodec.joinChunks(pieces));
        pieces.remove(0);
        // Without the first piece the join returns null rather than a partial payload.
        assertNull(DisguiseCodec.joinChunks(pieces));

        // An ordinary sentence and a single word decode to null, so they are never taken for
        // pieces.
        assertNull(DisguiseCodec.decode("See you at the house in an hour."));
        assertNull(DisguiseCodec.decode("Hello"));
    }

    @Test
    public void numberRulesRefusePremiumAndShortNumbersAndFollowTheChosenRule() throws Exception {
        Application app = Host.start();
        SmsRole.hold(app);
        SecureMessenger messenger = SmsFacade.getStore(app);
        // Spaces are accepted in a number; a 0900 number, a four-digit short code and a name are
        // not phone numbers.
        assertTrue(SecureMessenger.isPhoneNumber("+31 6 2222 2222"));
        assertFalse(SecureMessenger.isPhoneNumber("0900-1234567"));
        assertFalse(SecureMessenger.isPhoneNumber("1234"));
        assertFalse(SecureMessenger.isPhoneNumber("Bank"));
        // With no rule chosen, the 0900 number is refused with code 7.
        assertEquals(7, code(messenger, "0900 1234567"));

        app.getSharedPreferences("wisp_settings", 0).edit().putString("numbers_rule", "nl_mobile").commit();
        // Under nl_mobile a local 06 number passes and a +44 number is refused with code 8.
        assertEquals(-1, code(messenger, "0622222222"));
        assertEquals(8, code(messenger, "+442071234567"));

        assertTrue(messenger.allowsSending("4444"));
        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("block_short_codes", true).commit();
        assertFalse(messenger.allowsSending("4444"));
        // Once short codes are blocked, sending returns false and nothing is recorded.
        assertFalse(SmsFacade.deliverMessage(app, "4444", "STOP", null));
        assertTrue(Phones.takeSent().isEmpty());
    }

    /**
     * Returns -1 when checkSendable accepts the number, otherwise the code carried by its
     * CodedException.
     */
    static int code(SecureMessenger messenger, String number) {
        try {
            messenger.checkSendable(number);
            return -1;
        } catch (CodedException e) {
            return e.code;
        }
    }

    @Test
    public void automaticTextsWaitForApprovalUnlessAllowedAndStopAtTheDailyLimit() {
        Application app = Host.start();
        SmsRole.hold(app);
        Phones.takeSent();
        SecureMessenger messenger = SmsFacade.getStore(app);
        byte[] missing = WireFrames.packIdList(5, new ArrayList<>(List.of(1)));

        assertTrue(messenger.queueAutomaticSend(B, B, "request-missing", missing, 1));
        assertTrue(Phones.takeSent().isEmpty());
        // While approval is still asked for, the text waits as one row in automatic_queue.
        assertEquals(1, DatabaseUtils.queryNumEntries(MessageStore.getInstance(app).db(), "automatic_queue"));

        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("ask_before_automatic", false).commit();
        // Even without approval, a premium number is refused.
        assertFalse(messenger.queueAutomaticSend("0900 1234567", "0900 1234567", "request-missing", missing, 1));
        for (int i = 0; i < 20; i++) {
            assertTrue(messenger.queueAutomaticSend(B, B, "request-missing", missing, 1));
        }
        // Twenty go out, and the row queued earlier is not among them.
        assertEquals(20, Phones.takeSent().size());
        // The next one is refused, and nothing is sent.
        assertFalse(messenger.queueAutomaticSend(B, B, "request-missing", missing, 1));
        assertTrue(Phones.takeSent().isEmpty());
    }

    @Test
    public void aTimerCountsFromSendingOrReadingAndOnlyForTextsAfterItWasAgreed() {
        long agreed = 1_000_000L;
        // An hour (3600 s) from agreed, switched off 50_000 ms later.
        ArrayList<long[]> changes = new ArrayList<>(List.of(new long[]{agreed, 3600}, new long[]{agreed + 50_000, 0}));
        // There is no timer before the first change, the hour applies 10 ms after it, and past the
        // switch-off the duration is 0 again.
        assertEquals(0, DisappearUtil.lookupDuration(changes, agreed - 1));
        assertEquals(3600, DisappearUtil.lookupDuration(changes, agreed + 10));
        assertEquals(0, DisappearUtil.lookupDuration(changes, agreed + 60_000));
        // Sent: from its date. Received: from when it was read, and not before.
        assertEquals(agreed + 10 + 3_600_000, DisappearUtil.resolveExpiry(changes, agreed + 10, true, null));
        // The sent text above expires at 1_000_010 + 3_600_000 = 4_600_010; a received text not
        // yet read gets -1.
        assertEquals(-1, DisappearUtil.resolveExpiry(changes, agreed + 10, false, null));
        // Read at agreed + 900, it expires at 1_000_900 + 3_600_000 = 4_600_900, counted from the
        // read time and not from its date.
        assertEquals(agreed + 900 + 3_600_000, DisappearUtil.resolveExpiry(changes, agreed + 10, false, agreed + 900));
        // A text dated before the agreement gets no expiry even though it was sent.
        assertEquals(-1, DisappearUtil.resolveExpiry(changes, agreed - 1, true, null));
    }
}
