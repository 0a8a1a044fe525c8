/*
 * Mode 2 clears every setup trace of a session (flags, records and accepted automatic setups) and
 * then posts a local note to the chat. Any other mode answers a stored handshake: record 1 is
 * parsed and checked for age, then turned into a session through WispHandshake using this device's
 * identity and the key for the peer number, and saved, after which run returns the response bytes.
 * timestamp, required by TimestampSource, stores a placeholder message through the messenger and
 * returns its result, the same way in every mode. Checked exceptions from run pass through
 * sneakyThrow without being wrapped.
 */
package app.session;

import app.math.HandshakeResult;
import nl.norlavo.wisp.engine.PendingAutomatic;
import app.features.MessageStore;
import app.handshake.ActivityHost;
import app.math.HandshakeException;
import app.math.HandshakeInit;
import app.math.WispHandshake;

import java.util.ArrayList;
import java.util.Collections;

/** Answers a session's stored handshake, or clears its setup state; the mode picks which. */
public final class SessionSetupTask implements Task, TimestampSource {
    public final int mode;

    public final SecureMessenger messenger;
    public final String sessionId;
    /**
     * The peer number, which is turned into a key for the handshake and passed to
     * ContentIdSupplier and storePlaceholder.
     */
    public final String number;

    public SessionSetupTask(SecureMessenger messenger, String sessionId, String number, int mode) {
        this.mode = mode;
        this.messenger = messenger;
        this.sessionId = sessionId;
        this.number = number;
    }

    @Override
    public long timestamp() {
        switch (this.mode) {
            case 0:
                return this.messenger.storePlaceholder(this.sessionId, this.number, null, null);
            case 1:
                return this.messenger.storePlaceholder(this.sessionId, this.number, null, null);
            case 3:
                return this.messenger.storePlaceholder(this.sessionId, this.number, null, null);
            default:
                return this.messenger.storePlaceholder(this.sessionId, this.number, null, null);
        }
    }

    @Override
    public Object run() {
        try {
            String number = this.number;
            String sessionId = this.sessionId;
            SecureMessenger messenger = this.messenger;
            switch (this.mode) {
                case 2: {
                    MessageStore store = messenger.store;
                    store.resetFlag(sessionId, 0);
                    store.resetFlag(sessionId, 2);
                    store.resetFlag(sessionId, 1);
                    store.clearFlag(sessionId, 0);
                    store.clearFlag(sessionId, 1);
                    store.clearFlag(sessionId, 3);
                    store.clearFlag(sessionId, 4);
                    store.clearFlag(sessionId, 5);
                    store.clearFlag(sessionId, 9);
                    ArrayList<PendingAutomatic> extraSetups = messenger.findAcceptedSetups(sessionId);
                    for (PendingAutomatic extra : extraSetups) {
                        // Each accepted automatic setup of this session is deleted by its id.
                        store.deleteAutomatic(extra.id);
                    }
                    // The note is added only after all setup state has been cleared.
                    messenger.storeLocalMessage(new ContentIdSupplier(messenger, number, 3),
                            "Codes, setups and restore steps cleared", new byte[]{-16});
                    return null;
                }
                default: {
                    MessageStore handshakeState = messenger.store;
                    byte[] responseBytes = handshakeState.getRecord(sessionId, 1);
                    if (responseBytes == null) {
                        // Without a stored response there is nothing to answer, so code 4 reaches
                        // the caller as a CodedException.
                        throw new CodedException(4);
                    }
                    HandshakeInit init = WispHandshake.parseInit(responseBytes);
                    try {
                        WispHandshake.checkTimestamp(init, messenger.nowSeconds());
                    } catch (HandshakeException ex) {
                        // Code 7 from the age check clears flag 1 and returns null without
                        // building a session; any other handshake failure propagates.
                        if (ex.code != 7) {
                            throw ex;
                        }
                        handshakeState.clearFlag(sessionId, 1);
                        return null;
                    }

                    HandshakeResult session = WispHandshake.sessionFromHandshake(messenger.getIdentity(), init,
                            Collections.emptyList(), messenger.numberToKey(number), messenger.random);
                    messenger.saveSession(sessionId, session.identityKey, false);
                    handshakeState.saveSession(sessionId, session.session);
                    handshakeState.clearFlag(sessionId, 1);
                    byte[] blob = handshakeState.getRecord(sessionId, 0);
                    // Flag 0 is cleared only when record 0 parses to something with peer keys,
                    // while the resetFlag calls below run in either case.
                    if (blob != null && SecureMessenger.hasPeerKeys(ActivityHost.parse(blob))) {
                        handshakeState.clearFlag(sessionId, 0);
                    }
                    handshakeState.resetFlag(sessionId, 0);
                    handshakeState.resetFlag(sessionId, 2);
                    handshakeState.resetFlag(sessionId, 1);
                    handshakeState.setCounter(sessionId, 0);
                    // Returns the handshake response; the age-check exit above returns null
                    // instead.
                    return session.response;
                }
            }
        } catch (Throwable undeclared) {
            // Rethrows as it is, so CodedException and HandshakeException reach the caller though
            // run declares no checked exceptions.
            throw sneakyThrow(undeclared);
        }
    }

    /** Rethrows any throwable from {@link #run()} without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
