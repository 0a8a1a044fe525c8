package nl.norlavo.wisp.games;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Telephony;


import app.features.GameHelper;
import app.features.MessageStore;
import app.features.SmsFacade;
import app.math.WispUtils;
import app.session.IncomingMessageTask;
import nl.norlavo.wisp.host.PeerContext;

import org.robolectric.shadows.ShadowSmsManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The contact's phone for a chat game: the same engine in a second "process" with its own
 * database, preferences and identity, whose process-wide caches are swapped in while it works.
 * The two phones pair in person (the setup code of one phone answered by the other), and the
 * contact's texts are written by its own engine and handed to this phone as SMS_DELIVER
 * broadcasts.
 */
final class Peer {
    /** This phone's number as the contact's phone knows it. */
    static final String OWN_NUMBER = "+31600000001";

    final Application app;
    final String number;
    private final PeerContext context;

    /** A new phone with the number; this phone gets an identity if it has none. */
    Peer(Application app, String number) throws Exception {
        this.app = app;
        this.number = number;
        // A worker thread left from an earlier test may have built the engine on that test's
        // application after Host.start; this phone's engine is its own.
        if (SmsFacade.store != null && SmsFacade.store.context.extra.context != app) {
            PeerContext.swap(null);
        }
        this.context = new PeerContext(app);
    }

    /**
     * Both phones pair in person: this phone's setup code, answered by the contact's phone; then
     * this phone says hello, which completes the contact's side.
     */
    void pair() throws Exception {
        byte[] init = WispUtils.decodeWispText(SmsFacade.getStore(app).createSetupCode(number, true));
        byte[] reply = inPeer(() -> SmsFacade.getStore(context).respondToSetup(OWN_NUMBER, init, false, true, true));
        SmsFacade.getStore(app).finishSetup(number, reply, false, true);
        SmsFacade.deliverMessage(app, number, "Hello", null);
        receive();
    }

    /** The contact writes a text in the chat: its phone encrypts and sends it, and it arrives here. */
    void send(String text) throws Exception {
        does(() -> SmsFacade.deliverMessage(context, OWN_NUMBER, text, null));
    }

    /** The contact does something on its phone (given its context); the text it sends arrives here. */
    void does(PeerContext.Work<?> work) throws Exception {
        ShadowSmsManager sms = shadowOf(app.getSystemService(android.telephony.SmsManager.class));
        sms.clearLastSentTextMessageParams();
        inPeer(work);
        deliver(sms.getLastSentTextMessageParams().getText());
    }

    /** The contact's phone as a Context, for work done on it. */
    Context context() {
        return context;
    }

    /** An SMS from the contact reaches this phone, as the OS delivers it. */
    void deliver(String body) {
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
        intent.putExtra("pdus", new Object[]{pdu(number, body)});
        intent.putExtra("format", "3gpp");
        // The OS sends it, holding the permission the receiver asks of its sender.
        shadowOf(app).grantPermissions(android.Manifest.permission.BROADCAST_SMS);
        app.sendBroadcast(intent);
    }

    /**
     * The last message this phone sent reaches the contact's phone, whose receiver handles it. The
     * shadow SMS manager keeps only the last text; the other pieces of a longer message are read
     * from the frames this phone keeps for resending.
     */
    void receive() throws Exception {
        settle();
        ShadowSmsManager sms = shadowOf(app.getSystemService(android.telephony.SmsManager.class));
        String last = sms.getLastSentTextMessageParams().getText();
        java.util.List<String> pieces = new java.util.ArrayList<>();
        android.database.sqlite.SQLiteDatabase db = MessageStore.getInstance(app).helper
                .getReadableDatabase();
        try (android.database.Cursor c = db.rawQuery("SELECT f.frame FROM sent_frames f JOIN sent_frames l"
                + " ON f.address = l.address AND f.msg_id = l.msg_id WHERE l.frame = ? ORDER BY f.idx", new String[]{last})) {
            while (c.moveToNext()) {
                pieces.add(c.getString(0));
            }
        }
        if (pieces.isEmpty()) {
            pieces.add(last);
        }
        inPeer(() -> {
            for (String body : pieces) {
                new IncomingMessageTask(null, context, OWN_NUMBER, body, System.currentTimeMillis(), new Intent())
                        .handle(() -> { });
            }
            return null;
        });
    }

    /** The games the contact's phone keeps for the chat with this phone. */
    java.util.List<?> games() throws Exception {
        return inPeer(() -> GameHelper.loadGames(context, OWN_NUMBER));
    }

    /** Waits until the work queued on this phone's worker threads (delivery, and the open screens') is done. */
    void settle() {
        java.util.concurrent.Future<?> done = nl.norlavo.wisp.sms.SmsDeliverReceiver.deliveryExecutor.submit(() -> { });
        nl.norlavo.wisp.host.Host.until(done::isDone);
        nl.norlavo.wisp.host.Screens.settle();
    }

    /** Runs work on the contact's phone, once this phone's threads are idle. */
    <T> T inPeer(PeerContext.Work<T> work) throws Exception {
        settle();
        return context.run(work);
    }

    /** A 3GPP SMS-DELIVER PDU from the sender: GSM 7-bit when the text allows, else UCS-2. */
    static byte[] pdu(String from, String body) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(0); // no SMSC
        out.write(0x04); // SMS-DELIVER
        String digits = from.replace("+", "");
        out.write(digits.length());
        out.write(from.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            int lo = digits.charAt(i) - '0';
            int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write(hi << 4 | lo);
        }
        out.write(0); // protocol id
        boolean gsm = body.length() <= 160 && body.chars().allMatch(c -> c == '@' || c == '_'
                || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= ' ' && c <= '?' && c != '$');
        out.write(gsm ? 0 : 0x08);
        // The service centre time stamp, in swapped semi-octets: 2025-01-01 12:00:00 UTC.
        out.write(new byte[]{0x52, 0x10, 0x10, 0x21, 0, 0, 0}, 0, 7);
        if (gsm) {
            out.write(body.length());
            // Septets packed little-end first.
            int bits = 0;
            int count = 0;
            for (char c : body.toCharArray()) {
                int septet = c == '@' ? 0 : c == '_' ? 0x11 : c;
                bits |= septet << count;
                count += 7;
                while (count >= 8) {
                    out.write(bits & 0xFF);
                    bits >>>= 8;
                    count -= 8;
                }
            }
            if (count > 0) {
                out.write(bits & 0xFF);
            }
        } else {
            byte[] text = body.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
            out.write(text.length);
            out.write(text, 0, text.length);
        }
        return out.toByteArray();
    }
}
