package nl.norlavo.wisp.media;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.List;

import app.features.SmsFacade;
import app.math.WispUtils;
import nl.norlavo.wisp.host.PeerContext;
import nl.norlavo.wisp.host.SmsDelivery;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * A contact's phone beside this one (the way games.Peer does it): the same engine in a second
 * "process" with its own database, preferences and identity, whose process-wide caches are swapped
 * in while it works. The two phones pair in person; texts that one phone sends are recorded and
 * handed to the other as the OS would.
 */
final class Contact {
    /** This phone's number as the contact's phone knows it. */
    static final String OWN_NUMBER = "+31600000001";

    /** Every text handed to SmsManager, in order (Robolectric keeps only the last). */
    @Implements(SmsManager.class)
    public static class Texts extends ShadowSmsManager {
        static final List<String[]> SENT = new ArrayList<>();

        @Implementation
        @Override
        protected void sendTextMessage(String to, String sc, String text, PendingIntent sent, PendingIntent delivered) {
            super.sendTextMessage(to, sc, text, sent, delivered);
            synchronized (SENT) {
                SENT.add(new String[] {to, text});
            }
        }

        /** The texts sent since the last call, as {to, body}. */
        static List<String[]> take() {
            synchronized (SENT) {
                List<String[]> sent = new ArrayList<>(SENT);
                SENT.clear();
                return sent;
            }
        }
    }

    final Application app;
    final String number;
    final PeerContext context;

    /** A contact with the number; this phone gets an identity if it has none. */
    Contact(Application app, String number) throws Exception {
        this.app = app;
        this.number = number;
        this.context = new PeerContext(app);
    }

    /** Both phones pair in person, and the contact's phone gets a first text to finish its side. */
    void pair() throws Exception {
        byte[] init = WispUtils.decodeWispText(SmsFacade.getStore(app).createSetupCode(number, true));
        byte[] reply = inPeer(() -> SmsFacade.getStore(context).respondToSetup(OWN_NUMBER, init, false, true, true));
        SmsFacade.getStore(app).finishSetup(number, reply, false, true);
        Texts.take();
        SmsFacade.deliverMessage(app, number, "Hello", null);
        for (String[] text : Texts.take()) {
            inPeer(() -> {
                new app.session.IncomingMessageTask(null, context, OWN_NUMBER, text[1], System.currentTimeMillis(), new Intent())
                        .handle(() -> { });
                return null;
            });
        }
    }

    /** The contact does something on its phone; the texts it sends arrive here. */
    void does(PeerContext.Work<?> work) throws Exception {
        Texts.take();
        inPeer(work);
        for (String[] text : Texts.take()) {
            deliver(text[1]);
        }
    }

    /** Runs work on the contact's phone. This phone's threads must be idle. */
    <T> T inPeer(PeerContext.Work<T> work) throws Exception {
        return context.run(work);
    }

    /** An SMS from the contact reaches this phone, as the OS delivers it (in parts when long). */
    void deliver(String body) {
        SmsDelivery.deliver(app, number, body);
    }
}
