/*
 * Carries out one of three session operations on the MessageStore of a SecureMessenger, chosen by
 * mode. Mode 0 advances the sending chain and returns a 36-byte header followed by the aesGcm
 * output. Mode 1 stamps the current time for a number and may keep a 32-byte code. Any other mode
 * decrypts an incoming payload, trying in turn a provisional session when no full session exists,
 * then the linked session, and last, under hourly limits, the sessions of other contacts. Each
 * successful decryption saves the updated session and records the payload's SHA-256; a failed
 * decryption returns null.
 */
package app.session;

import app.features.MediaEngine;
import app.features.MessageStore;
import app.math.RatchetSession;
import app.math.WispHandshake;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Encrypts a message for a session, records a received code, or decrypts
 * an incoming message; the mode picks which.
 */
public final class MessageDecryptTask implements Task {
    /**
     * 0 encrypts, 1 records a code, and any other value decrypts.
     */
    public final int mode;

    public final SecureMessenger messenger;
    public final String sessionId;
    /**
     * Holds the plaintext for mode 0, the code for mode 1 and the received ciphertext otherwise.
     */
    public final byte[] payload;

    public MessageDecryptTask(SecureMessenger messenger, String sessionId, byte[] payload, int mode) {
        this.mode = mode;
        this.messenger = messenger;
        this.sessionId = sessionId;
        this.payload = payload;
    }

    @Override
    public final Object run() {
        try {
            switch (this.mode) {
                case 0: {
                    SecureMessenger messenger = this.messenger;
                    String sessionId = this.sessionId;
                    byte[] payload = this.payload;
                    MessageStore store = messenger.store;
                    byte[] message;
                    // A null session id gives a null result without touching the store.
                    if (sessionId == null) {
                        message = null;
                    } else {
                        RatchetSession session = store.loadSession(sessionId);
                        if (session == null) {
                            throw new IllegalStateException("Session could not be loaded");
                        }
                        // The send count must stay below 65535 so that the counter written into
                        // two header bytes never wraps.
                        if (session.sendCount >= 65535) {
                            throw new GeneralSecurityException("Too many messages without a reply");
                        }
                        // [0] becomes the next chain key, [1] keys this message
                        byte[][] keys = RatchetSession.deriveChainKeys(session.sendingChainKey);
                        // The spent chain key is wiped and keys[0] takes its place, so each
                        // message uses a fresh key.
                        Arrays.fill(session.sendingChainKey, (byte) 0);
                        session.sendingChainKey = keys[0];
                        byte[] headerPrefix = session.ephemeralPublicKey;
                        int previousCount = session.previousCount;
                        int sendCount = session.sendCount;
                        // 32 prefix bytes followed by two big-endian 16-bit counters
                        byte[] header = Arrays.copyOf(headerPrefix, 36);
                        // e.g. previousCount 300 (0x12C) gives header[32] = 1 and header[33] = 44.
                        header[32] = (byte) (previousCount >> 8);
                        header[33] = (byte) previousCount;
                        header[34] = (byte) (sendCount >> 8);
                        header[35] = (byte) sendCount;
                        // The header already holds the count from before this increment.
                        session.sendCount++;
                        try {
                            // The header both goes into aesGcm and is placed in front of its
                            // output.
                            message = WispHandshake.concat(header,
                                    session.aesGcm(true, keys[1], 42, header, payload));
                        } finally {
                            // The message key is wiped even when encryption throws.
                            Arrays.fill(keys[1], (byte) 0);
                        }
                        // The session is saved only after encryption succeeds; if aesGcm throws,
                        // the advanced chain key and count are not persisted.
                        store.saveSession(sessionId, session);
                        // A set record 10 is cleared after each successful send.
                        if (store.hasRecord(sessionId, 10)) {
                            store.clearFlag(sessionId, 10);
                        }
                    }
                    return message;
                }
                case 1: {
                    SecureMessenger messenger = this.messenger;
                    String sessionId = this.sessionId;
                    byte[] code = this.payload;
                    MessageStore store = messenger.store;
                    Settings2 settings = messenger.context;
                    long now = System.currentTimeMillis();
                    // The current time is written as 8 big-endian bytes under blob 7 on every
                    // call, even when the code is rejected.
                    store.putBlob(sessionId, 7, ByteBuffer.allocate(8).putLong(now).array());
                    // The code is kept under blob 4 only when it is exactly 32 bytes long and no
                    // full session exists yet.
                    if (code != null && code.length == 32 && !store.hasSession(sessionId)) {
                        store.putBlob(sessionId, 4, code);
                    }
                    return null;
                }
                default: {
                    SecureMessenger messenger = this.messenger;
                    String sessionId = this.sessionId;
                    byte[] payload = this.payload;
                    Settings2 settings = messenger.context;
                    long now = System.currentTimeMillis();
                    // This is non-null only when a full session is stored under this id.
                    String prefixed = messenger.store.hasSession(sessionId) ? sessionId : null;

                    if (prefixed == null) {
                        MessageStore store = messenger.store;
                        SessionBlob provisional = messenger.loadProvisionalSession(sessionId);
                        byte[] plaintext = null;
                        provisionalAttempt:
                        if (provisional != null) {
                            RatchetSession session;
                            try {
                                session = RatchetSession.deserialize(provisional.data);
                            } catch (IOException cause) {
                                MediaEngine media = messenger.context.eighth;
                                MediaEngine.logWarning("Could not load a provisional session", cause);
                                // An unreadable provisional blob is logged and skipped, and the
                                // call falls through to the linked-session lookup.
                                break provisionalAttempt;
                            } finally {
                                // The serialized provisional data is wiped whether or not
                                // deserialising succeeded.
                                Arrays.fill(provisional.data, (byte) 0);
                            }
                            try {
                                plaintext = SecureMessenger.decryptRatchetMessage(session, payload);
                            } catch (GeneralSecurityException | RuntimeException ignored) {
                                // A failed decryption with the provisional session is silent, so
                                // the later paths still get their chance.
                                break provisionalAttempt;
                            }
                            // A provisional session that decrypts becomes the full session for
                            // this id, after which flag 9 is cleared and the counter reset.
                            store.saveSession(sessionId, session);
                            store.clearFlag(sessionId, 9);
                            store.setCounter(sessionId, 0);
                            // When a SendState is present, the encryptionOn call is queued on its
                            // pending list instead of being made here.
                            SendState pending = (SendState) messenger.receiveState.get();
                            if (pending != null) {
                                // Encryption is on once the receive transaction is done.
                                pending.pending.add((Runnable) () -> messenger.context.extra.encryptionOn(sessionId));
                            }
                        }
                        if (plaintext != null) {
                            messenger.store.recordLastSeen(now, SecureMessenger.sha256(payload));
                            return plaintext;
                        }
                    }

                    // The linked session is used only when no full session exists, and its address
                    // names the session that actually decrypts.
                    Validity target = null;
                    if (prefixed == null) {
                        target = messenger.store.getLinkedSession(sessionId);
                    }
                    String actual = target != null ? target.address : prefixed;

                    if (actual != null) {
                        RatchetSession session = messenger.store.loadSession(actual);
                        // A known address with no stored session ends the call with null and skips
                        // the contact search.
                        if (session == null) {
                            return null;
                        }
                        byte[] plaintext;
                        try {
                            plaintext = SecureMessenger.decryptRatchetMessage(session, payload);
                        } catch (GeneralSecurityException | RuntimeException cause) {
                            MediaEngine media = messenger.context.eighth;
                            MediaEngine.logWarning("Could not decrypt a message", cause);
                            return null;
                        }
                        messenger.store.saveSession(actual, session);
                        // A direct session resets the counter, while a linked one records an event
                        // instead, with state 2 recorded as kind 1.
                        if (target == null) {
                            messenger.store.setCounter(sessionId, 0);
                        } else {
                            int eventKind = target.state == 2 ? 1 : target.state;
                            messenger.store.recordEvent(eventKind, now, sessionId, target.address);
                        }
                        messenger.store.recordLastSeen(now, SecureMessenger.sha256(payload));
                        return plaintext;
                    }

                    // Unknown sender: try the sessions of other entries, rate-limited per sender and overall
                    byte[] candidatePlaintext = null;
                    // A payload under 52 bytes never reaches the contact search and ends with
                    // null.
                    if (payload.length >= 52) {
                        ArrayList<ChatEntry> candidates = new ArrayList<>(messenger.store.getContacts());
                        candidates.removeIf(new EntryKeepFilter(messenger, sessionId));
                        if (!candidates.isEmpty()) {
                            Settings2 hourSettings = messenger.context;
                            long hourNow = System.currentTimeMillis();
                            ConcurrentHashMap perSender;
                            boolean allowed;
                            // Locking the shared map turns the pruning, the limit check and the
                            // append into one step across threads.
                            synchronized (perSender = messenger.partialFrames) {
                                ArrayDeque<Long> mine = (ArrayDeque<Long>) messenger.partialFrames
                                        .computeIfAbsent(sessionId, key -> new ArrayDeque<Long>());
                                // A second deque, under a fixed key, collects tries from every
                                // sender.
                                ArrayDeque<Long> allTries = (ArrayDeque<Long>) messenger.partialFrames
                                        .computeIfAbsent("", key -> new ArrayDeque<Long>());
                                // Removes timestamps that are an hour old or older; e.g. at
                                // hourNow 10,000,000 every entry at or below 6,400,000 is removed.
                                while (mine.peekFirst() != null && mine.peekFirst() <= hourNow - 3600000L) {
                                    mine.pollFirst();
                                }
                                while (allTries.peekFirst() != null && allTries.peekFirst() <= hourNow - 3600000L) {
                                    allTries.pollFirst();
                                }
                                // This allows at most 5 tries per sender and 50 in total within a
                                // rolling hour; a refused try is not recorded, so it does not
                                // extend the wait.
                                allowed = mine.size() < 5 && allTries.size() < 50;
                                if (allowed) {
                                    mine.addLast(hourNow);
                                    allTries.addLast(hourNow);
                                    perSender.values().removeIf(new RecentQueuePredicate(allTries, hourNow));
                                }
                            }
                            if (allowed) {
                                // The contact written to most recently is tried first.
                                candidates.sort(Comparator.comparingLong((ChatEntry entry) -> entry.updatedAt).reversed());
                                for (ChatEntry candidate : candidates) {
                                    // Contacts without a stored session are skipped.
                                    RatchetSession candidateSession = messenger.store.loadSession(candidate.address);
                                    if (candidateSession == null) {
                                        continue;
                                    }
                                    byte[] plaintext;
                                    try {
                                        plaintext = SecureMessenger.decryptRatchetMessage(candidateSession, payload);
                                    } catch (GeneralSecurityException | RuntimeException ignored) {
                                        continue;
                                    }
                                    // The first contact whose session decrypts wins; its session
                                    // is saved and an event of kind 1 links the sender to that
                                    // contact.
                                    messenger.store.saveSession(candidate.address, candidateSession);
                                    messenger.store.recordEvent(1, now, sessionId, candidate.address);
                                    MediaEngine media = messenger.context.eighth;
                                    MediaEngine.logInfo("Encrypted text from a contact's other number");
                                    candidatePlaintext = plaintext;
                                    break;
                                }
                            } else {
                                MediaEngine media = messenger.context.eighth;
                                MediaEngine.logWarning("Too many unknown encrypted texts: not trying this one", null);
                            }
                        }
                    }
                    if (candidatePlaintext == null) {
                        return null;
                    }
                    messenger.store.recordLastSeen(now, SecureMessenger.sha256(payload));
                    return candidatePlaintext;
                }
            }
        } catch (Throwable undeclared) {
            // Rethrows without wrapping, so checked exceptions such as GeneralSecurityException
            // from mode 0 reach the caller unchanged even though run declares none.
            throw sneakyThrow(undeclared);
        }
    }

    /** Rethrows any throwable from {@link #run()} without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as it is; the return type
        // only lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
