/*
 * Mode 0 finishes a handshake for a number from two stored records: record 0 is parsed as the
 * peer's init, and record 3 supplies this side's material after its first 32 bytes. The identity
 * comes from BackupKeyStore, and the resulting identity key and session are saved before the
 * handshake flags are cleared and the counter reset. Any other mode resets the number: a number
 * that has only a linked session loses just that link, while otherwise the counter, the ratchet
 * and a fixed set of flags are cleared.
 */
package app.session;

import app.math.HandshakeResult;
import app.features.MessageStore;
import app.handshake.ActivityHost;
import app.math.BackupKeyStore;
import app.math.WispHandshake;

import java.util.Arrays;

/** Completes a session's pending handshake, or resets the session; the mode picks which. */
public final class SessionResetTask implements Task {
    public final int mode;

    public final SecureMessenger messenger;
    public final String sessionId;

    public SessionResetTask(SecureMessenger messenger, String sessionId, int i) {
        this.mode = i;
        this.messenger = messenger;
        this.sessionId = sessionId;
    }

    @Override
    public final Object run() {
        switch (this.mode) {
            case 0: {
                SecureMessenger messenger = this.messenger;
                MessageStore store = messenger.store;
                String number = this.sessionId;
                // Record 3 must be present and at least 32 bytes long, or the copyOfRange below
                // throws.
                byte[] myPart = store.getRecord(number, 3);
                ActivityHost peerInit = ActivityHost.parse(store.getRecord(number, 0));
                HandshakeResult session = WispHandshake.respondToHandshake(
                        BackupKeyStore.loadIdentity(messenger.context.fifth.context), peerInit,
                        Arrays.copyOfRange(myPart, 32, myPart.length));
                // The identity and the session are saved first, so if either step throws, the
                // flags below stay untouched.
                messenger.saveSession(number, session.identityKey, false);
                store.saveSession(number, session.session);
                store.clearFlag(number, 0);
                store.clearFlag(number, 3);
                store.resetFlag(number, 0);
                store.resetFlag(number, 2);
                store.resetFlag(number, 1);
                store.setCounter(number, 0);
                return null;
            }
            default: {
                MessageStore store2 = this.messenger.store;
                String number2 = this.sessionId;
                // A number without a session of its own but with a linked one loses only the link;
                // its ratchet and flags stay.
                if (!store2.hasSession(number2) && store2.getLinkedSession(number2) != null) {
                    store2.deleteOtherNumber(number2);
                    return null;
                }
                store2.setCounter(number2, 0);
                store2.deleteRatchet(number2);
                store2.clearFlag(number2, 0);
                store2.clearFlag(number2, 1);
                store2.clearFlag(number2, 4);
                store2.clearFlag(number2, 5);
                store2.clearFlag(number2, 8);
                store2.clearFlag(number2, 9);
                store2.clearFlag(number2, 10);
                return null;
            }
        }
    }
}
