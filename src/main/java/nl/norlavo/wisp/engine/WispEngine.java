/*
 * Turns outgoing texts, voice notes, attachments and disappearing-timer messages into encrypted
 * SMS frames, and parses incoming frames, reassembling multipart pieces through the store before
 * dispatching each finished payload by frame type to a handler. It also runs encryption setup,
 * either by SMS requests and answers or in person with texted codes and QR codes, and sends
 * automatic texts such as resend requests within daily limits or after approval. Persistent state
 * lives in EngineStore. Read-modify-write sequences on sessions, handshakes, codes and timer
 * proposals run under the monitor `lock`, inside one store transaction through atomically, while
 * radio sends mostly happen after the lock is released. Addresses from outside are mapped through
 * keyFor before they are used as store keys, and `sweepLock` serializes sweeps of disappearing
 * messages.
 */
package nl.norlavo.wisp.engine;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

import nl.norlavo.wisp.crypto.Frames;
import nl.norlavo.wisp.crypto.Handshake;
import nl.norlavo.wisp.crypto.HandshakeException;
import nl.norlavo.wisp.crypto.IdentityKeys;
import nl.norlavo.wisp.crypto.QrCodec;
import nl.norlavo.wisp.crypto.SafetyNumber;
import nl.norlavo.wisp.crypto.Session;
import nl.norlavo.wisp.drawing.Drawing;
import nl.norlavo.wisp.music.Song;
import nl.norlavo.wisp.voice.VoiceNote;

/**
 * Sends and receives the encrypted SMS signals: messages, attachments, setup handshakes,
 * in-person codes, resends and disappearing-message timers.
 */
public final class WispEngine {

    /**
     * Kinds of automatic texts: queued entries and recorded sends carry these strings, and execute
     * switches on them, so a changed value no longer matches entries already queued.
     */
    public static final String AUTO_ACCEPT = "accept";
    public static final String AUTO_MISSING = "request-missing";
    public static final String AUTO_RESEND = "resend";
    public static final int UNENCRYPTED_RUN = 2;
    /** Attempts per hour to decrypt texts from unknown numbers with every session. */
    public static final int MAX_TRIES_PER_HOUR = 50;
    /** The same limit, per number. */
    public static final int MAX_TRIES_PER_NUMBER_PER_HOUR = 5;
    /**
     * Passed to partialsNeedingResend as the cap on how often the missing pieces of one partial
     * message are requested automatically.
     */
    public static final int MAX_RESEND_REQUESTS = 3;
    /**
     * resendCode refuses with TOO_SOON while our own code was stored less than 30 seconds ago.
     */
    public static final long RESEND_CODE_PAUSE_MS = 30_000L;

    /** How long an in-person code stays valid. */
    public static final long CODE_VALID_MS = 15 * 60 * 1000;
    /**
     * Both are turned into cut-off times for partialsNeedingResend in maintenance. handleIncoming
     * schedules maintenance RESEND_AFTER_MS plus 30 seconds after an incomplete piece, so the
     * partial is old enough when that run happens.
     */
    private static final long RESEND_INTERVAL_MS = 10 * 60 * 1000;
    private static final long RESEND_AFTER_MS = 3 * 60 * 1000;
    private static final long HOUR_MS = 60 * 60 * 1000;
    /**
     * Per contact over a rolling 24 hours. onInit needs room for 11 more automatic texts before it
     * accepts a request on its own.
     */
    private static final int MAX_AUTOMATIC_PER_DAY = 20;
    /**
     * Prefix of an in-person code payload; the third byte acts as a version. A full payload is
     * these 3 bytes plus an 8-byte code, so 11 bytes.
     */
    private static final byte[] CODE_MAGIC = {'W', 'K', 1};
    /**
     * Without approval, each sent piece is resent at most this many times; an approved resend
     * lifts the cap.
     */
    private static final int MAX_PIECE_RESENDS = 2;
    private static final long DAY_MS = 24 * HOUR_MS;
    /**
     * Incomplete incoming messages are pruned after 7 days and our stored sent frames after 3
     * days, so resend requests older than that find nothing.
     */
    private static final long KEEP_PARTIALS_MS = 7 * DAY_MS;
    private static final long KEEP_SENT_FRAMES_MS = 3 * DAY_MS;
    /**
     * Guards multi-step store changes to sessions, handshakes, codes, timer proposals and plain
     * streaks. Radio sends and events are mostly issued after it is released.
     */
    private final Object lock = new Object();
    private final Platform platform;
    private final EngineStore store;
    private final SecureRandom random;
    /**
     * Keyed by "address|type". In memory only, so the one-minute throttle starts over when the
     * engine is created again.
     */
    private final Map<String, Long> lastFailureNotice = new ConcurrentHashMap<>();
    /**
     * Last other-version notice per contact key, for the once-a-day limit in noteOtherVersion.
     */
    private final Map<String, Long> lastVersionNotice = new ConcurrentHashMap<>();
    /**
     * Sliding one-hour windows of attempt times. Each number has its own queue and the key ""
     * holds the shared queue for all numbers; every access goes through synchronized(tries).
     */
    private final Map<String, ArrayDeque<Long>> tries = new ConcurrentHashMap<>();
    /**
     * Set by anything that may change when a message disappears. Starting true makes the first
     * sweep a full scan.
     */
    private volatile boolean timersDirty = true;
    /**
     * Earliest future expiry found by the last full sweep; until then a clean sweep returns right
     * away.
     */
    private volatile long nextExpiry = Long.MAX_VALUE;
    private final Object sweepLock = new Object();
    /**
     * Highest major version already announced; kept only in memory, so each new engine can
     * announce the same version again.
     */
    private volatile int newestMajorSeen = 1;

    /**
     * The store is taken from the platform once, so the engine and platform share one store.
     */
    public WispEngine(Platform platform, SecureRandom random) {
        this.platform = platform;
        this.store = platform.store;
        this.random = random;
    }

    /** Everything the UI shows about the encryption of a chat. */
    public ContactStatus status(String address) {
        // The status of the chat is gathered from the store: encryption state, verification,
        // safety number, other-number link, in-person progress and timer.
        String key = keyFor(address);
        StoredContact contact = store.contact(key);
        // The other-number link is only looked up when the number has no session of its own, so a
        // number with its own session is never shown as somebody else's.
        OtherNumber other = store.hasSession(key) ? null : store.otherNumber(key);
        // The person whose identity key feeds the safety number: the chat's own contact, or else
        // the contact that this other number is linked to.
        StoredContact person = contact == null && other != null ? store.contact(other.contact) : contact;
        String fingerprint = null;
        // Without an identity, or when it fails to load, the safety number stays null; the failure
        // is only logged.
        if (person != null && platform.identity.exists()) {
            try {
                fingerprint = SafetyNumber.of(platform.identity.load().publicKey(), person.identityKey);
            } catch (Exception e) {
                platform.log.warn("Could not load identity for the safety number", e);
            }
        }
        boolean verified = person != null && person.verified;
        boolean keyChanged = person != null && person.keyChanged;
        ContactStatus.State state;
        // Order of precedence: a usable sending session, then their waiting request (slot 1), then
        // our own request (slot 0). A known contact with none of these needs a new setup.
        if (sendingSession(key) != null) {
            state = ContactStatus.State.ENCRYPTED;
        } else if (store.hasHandshake(key, 1)) {
            state = ContactStatus.State.REQUEST_FROM_THEM;
        } else if (store.hasHandshake(key, 0)) {
            state = ContactStatus.State.WAITING_FOR_THEM;
        } else {
            state = contact != null ? ContactStatus.State.NEEDS_RECONNECT : ContactStatus.State.NOT_ENCRYPTED;
        }
        // The count of unencrypted messages is only reported for an encrypted chat; otherwise it
        // is 0.
        int plainStreak = state == ContactStatus.State.ENCRYPTED ? store.plainStreak(key) : 0;
        byte[] theirs;
        try {
            // A store failure while reading their request counts as no request.
            theirs = store.handshake(key, 1);
        } catch (Exception e) {
            platform.log.warn("Could not read a waiting request", e);
            theirs = null;
        }
        // A waiting request conflicts when the identity key inside it differs from the key pinned
        // for this contact.
        boolean conflictingRequest = theirs != null && contact != null
                && !Arrays.equals(Handshake.initIdentity(theirs), contact.identityKey);
        InPerson inPerson = inPerson(address);
        // The one-sided flag is true when their in-person code arrived while ours was not texted
        // yet.
        return new ContactStatus(state, verified, keyChanged, plainStreak, theirs != null, conflictingRequest,
                contact != null, platform.policy.allowSmsExchange(), fingerprint, other,
                inPerson.codeReceived && !inPerson.codeSent, timer(key));
    }
    /** Accept the other number as this contact's. */
    public void confirmOtherNumber(String address) {
        setOtherNumber(address, OtherNumber.State.CONFIRMED);
    }
    /** The other number isn't theirs. */
    public void declineOtherNumber(String address) {
        setOtherNumber(address, OtherNumber.State.DECLINED);
    }
    public void forgetOtherNumber(String address) {
        synchronized (lock) {
            store.deleteOtherNumber(keyFor(address));
        }
    }
    public List<OtherNumber> otherNumbers(String address) {
        return store.otherNumbers(keyFor(address));
    }

    /**
     * Only the state changes; the linked contact and last-seen time are kept. When no link exists
     * nothing is written.
     */
    private void setOtherNumber(String address, OtherNumber.State state) {
        String key = keyFor(address);
        synchronized (lock) {
            OtherNumber other = store.otherNumber(key);
            if (other != null) store.putOtherNumber(key, other.contact, state, other.lastSeen);
        }
    }

    /** The chat whose session encrypts for this address, or null when there is none. */
    private String sendingSession(String address) {
        // Example: number B is linked to contact A, which has a session. When the link is
        // confirmed, B encrypts with A's session; when it is unconfirmed or declined this returns
        // null and callers send plain or refuse.
        if (store.hasSession(address)) return address;
        OtherNumber other = store.otherNumber(address);
        return other != null && other.confirmed() && store.hasSession(other.contact) ? other.contact : null;
    }

    /** Encrypt with the sending session. Null when there is no session. */
    private byte[] encryptFor(String address, byte[] payload) throws Exception {
        // Encrypting changes the session, so it is written back inside the same transaction as the
        // encryption that used it.
        return atomically(() -> {
            String target = sendingSession(address);
            if (target == null) return null;
            Session session = store.session(target);
            // A session reported present but not loadable throws; callers catch this and do not
            // send.
            if (session == null) throw new IllegalStateException("Session could not be loaded");
            byte[] frame = session.encrypt(payload);
            store.putSession(target, session);
            return frame;
        });
    }

    /**
     * Whether another attempt to decrypt a text from an unknown number is allowed:
     * limited per number and in total, per hour.
     */
    private boolean mayTry(String address) {
        // Example: a number that already made 5 attempts in the past hour is refused, and so is
        // any number once 50 attempts were made in total.
        long now = platform.clock.now();
        synchronized (tries) {
            ArrayDeque<Long> perNumber = tries.computeIfAbsent(address, k -> new ArrayDeque<>());
            ArrayDeque<Long> all = tries.computeIfAbsent("", k -> new ArrayDeque<>());
            while (!perNumber.isEmpty() && perNumber.peekFirst() <= now - HOUR_MS) perNumber.pollFirst();
            while (!all.isEmpty() && all.peekFirst() <= now - HOUR_MS) all.pollFirst();
            // A refused attempt is not recorded, so refusals do not push the window further out.
            if (perNumber.size() >= MAX_TRIES_PER_NUMBER_PER_HOUR || all.size() >= MAX_TRIES_PER_HOUR) return false;
            perNumber.addLast(now);
            all.addLast(now);
            // Other numbers' queues that are empty or whose newest attempt is over an hour old are
            // dropped to keep the map small; the shared queue stays.
            tries.values().removeIf(q -> q != all && (q.isEmpty() || q.peekLast() <= now - HOUR_MS));
            return true;
        }
    }

    /**
     * Decrypt an incoming encrypted message with the right session, noticing a message from a contact's other number.
     * Runs in one store transaction, so that the session and its state stay consistent.
     *
     * @return Plaintext bytes or null when there is no session to decrypt with.
     */
    private byte[] decryptIncoming(String address, byte[] token) throws Exception {
        // The session is chosen in order: the number's own session, or the session of the contact
        // it is linked to as other number; only when neither exists is every session tried.
        return atomically(() -> {
            long now = platform.clock.now();
            String chatKey = store.hasSession(address) ? address : null;
            OtherNumber other = chatKey == null ? store.otherNumber(address) : null;
            if (other != null) chatKey = other.contact;
            byte[] payload;
            if (chatKey != null) {
                Session session = store.session(chatKey);
                // A link whose contact session cannot be loaded yields null, which callers treat
                // as undecryptable.
                if (session == null) return null;
                // A failed decryption throws, so putSession and the remembered digest below are
                // not reached and the session is left as stored.
                payload = session.decrypt(token);
                store.putSession(chatKey, session);
                if (other == null) {
                    // Only a message on the number's own session resets its streak of unencrypted
                    // messages.
                    store.setPlainStreak(address, 0);
                } else {
                    // A declined other number that sends encrypted again becomes unconfirmed.
                    OtherNumber.State state = other.state == OtherNumber.State.DECLINED ? OtherNumber.State.UNCONFIRMED : other.state;
                    // The link's last-seen time moves to now on each decrypted message.
                    store.putOtherNumber(address, other.contact, state, now);
                }
            } else {
                payload = tryEverySession(address, token, now);
                if (payload == null) return null;
            }
            // The SHA-256 of the token is remembered, so a later copy that no longer decrypts is
            // recognized by alreadyDecrypted and not shown as unreadable.
            store.rememberDecrypted(digest(token), now);
            return payload;
        });
    }

    /** A text from an unknown number may come from a contact's other number: try each contact's session. */
    private byte[] tryEverySession(String address, byte[] token, long now) throws Exception {
        // Shorter than 52 bytes is treated as not an encrypted message, the same threshold
        // onMessage uses for single messages.
        if (token.length < 52) return null;
        List<StoredContact> candidates = new ArrayList<>(store.allContacts());
        // The sender's own address and contacts without a session are left out.
        candidates.removeIf(c -> c.address.equals(address) || !store.hasSession(c.address));
        if (candidates.isEmpty()) return null;
        // The rate limit is only charged when there is at least one candidate session.
        if (!mayTry(address)) {
            platform.log.warn("Too many unknown encrypted texts: not trying this one", null);
            return null;
        }
        // Contacts are tried most recently updated first, so a likely match is found with fewer
        // attempts.
        candidates.sort((a, b) -> Long.compare(b.updatedAt, a.updatedAt)); // Most recently updated first.
        for (StoredContact candidate : candidates) {
            Session session = store.session(candidate.address);
            if (session == null) continue;
            byte[] payload;
            try {
                // A session that fails is skipped and left unsaved; only the session that decrypts
                // is stored again.
                payload = session.decrypt(token);
            } catch (RuntimeException | GeneralSecurityException e) {
                continue;
            }
            store.putSession(candidate.address, session);
            // The new link starts UNCONFIRMED, so sendingSession does not encrypt for this number
            // until the user confirms it.
            store.putOtherNumber(address, candidate.address, OtherNumber.State.UNCONFIRMED, now);
            platform.log.info("Encrypted text from a contact's other number");
            return payload;
        }
        return null;
    }

    /**
     * Every Java platform is required to provide SHA-256, so the checked exception is wrapped
     * rather than passed on.
     */
    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether these bytes were decrypted before. */
    private boolean alreadyDecrypted(byte[] token) {
        // Looks up the same SHA-256 digest that decryptIncoming and onInit remember.
        return store.wasDecrypted(digest(token));
    }

    /** Decrypt, logging a failure. */
    private byte[] open(String address, byte[] token, String what) {
        // GeneralSecurityException means the bytes did not decrypt; any other exception means the
        // store failed. Both give null, so callers fall through to the duplicate check.
        synchronized (lock) {
            try {
                return decryptIncoming(address, token);
            } catch (GeneralSecurityException e) {
                platform.log.warn("Could not decrypt " + what, e);
                return null;
            } catch (Exception e) {
                platform.log.error("Session storage failed", e);
                return null;
            }
        }
    }

    /** Send a message: encrypted when possible, otherwise plain SMS. */
    public boolean send(String address, String plaintext) {
        return send(address, plaintext, null);
    }

    /**
     * Send a message. A single-part encrypted message goes through the local transport when that delivers it.
     *
     * @return False only when short codes are blocked.
     */
    public boolean send(String address, String plaintext, LocalTransport local) {
        // Returns true even when encryption fails or the text goes out plain; false only when the
        // settings block this short code.
        if (!maySend(address)) {
            platform.log.info("Not sending to a short code: blocked by the settings");
            return false;
        }
        String key = keyFor(address);
        // When compression applies, the text travels as a serialized attachment with frame type 9;
        // otherwise it is raw UTF-8 with type 1.
        Attachment compressed = platform.policy.compressTexts() ? Attachment.compressedText(plaintext) : null;
        byte[] payload = compressed != null
                ? compressed.serialize()
                : plaintext.getBytes(StandardCharsets.UTF_8);
        int type = compressed != null ? 9 : 1;
        byte[] frame;
        synchronized (lock) {
            try {
                // The lock serializes encryption with other session changes; encryptFor also runs
                // in its own transaction.
                frame = encryptFor(key, payload);
            } catch (Exception e) {
                platform.log.error("Encryption failed; not sending", e);
                // An encryption failure is logged as a failed encrypted message and nothing is
                // sent, not even plain.
                logWithText(() -> platform.messages.addFailedEncryptedOutgoing(address), plaintext, null);
                return true;
            }
        }
        // Null means no sending session, so the text goes out as ordinary SMS, and the next sweep
        // rescans timers.
        if (frame == null) {
            platform.radio.sendPlain(address, plaintext);
            timersDirty = true;
            return true;
        }
        // The message is split into SMS-sized frames with a random message id; only a message with
        // an id gets its parts saved for resend requests.
        Frames.Encoded frames = Frames.encode(type, frame, random);
        long row = logWithText(() -> platform.messages.addEncryptedOutgoing(address), plaintext, null);
        if (frames.messageId >= 0) store.saveSentFrames(key, frames.messageId, frames.parts);
        // Local delivery is tried only for a single-part message; when it is not used, fails or
        // throws, the frames go by SMS.
        if (local == null || frames.parts.size() != 1 || !deliverLocally(local, address, frames.parts.get(0))) {
            platform.radio.sendFrames(address, frames.parts, row, type, false);
            return true;
        }
        platform.messages.deliveredLocally(row);
        return true;
    }

    /** Deliver through the local transport; on failure the caller sends by SMS. */
    private boolean deliverLocally(LocalTransport local, String address, String frame) {
        try {
            return local.deliver(address, frame);
        } catch (RuntimeException e) {
            platform.log.warn("Local delivery failed; sending by SMS", e);
            return false;
        }
    }

    /** A single-part message or attachment frame that arrived through the local transport. */
    public boolean receiveLocal(String address, String frame) {
        Frames.Frame parsed = Frames.parse(frame);
        // Only single-part text (type 1) and attachment (type 9) frames are accepted from the
        // local transport.
        if (parsed == null || parsed.multipart || (parsed.type != 1 && parsed.type != 9)) {
            return false;
        }
        handleIncoming(address, frame, platform.clock.now());
        // True when the token's digest is in the decrypted set, so a frame that was read now or
        // before counts as delivered.
        return alreadyDecrypted(parsed.payload);
    }

    /**
     * Messages arriving in pieces in this chat.
     * Without a relation with the number, only setup messages are shown.
     */
    public List<Arriving> arriving(String address) {
        String key = keyFor(address);
        // With a relation every arriving message is listed; a stranger only gets setup pieces.
        if (hasRelation(key)) return store.arriving(key);
        List<Arriving> handshake = new ArrayList<>();
        for (Arriving a : store.arriving(key)) {
            if (a.kind == Arriving.Kind.SETUP) handshake.add(a);
        }
        return handshake;
    }

    /** Ask the sender again for the missing pieces of every waiting message. */
    public void askAgain(String address) {
        // A resend request is sent for each waiting partial directly by radio, bypassing the
        // approval queue and the daily limits of automatic().
        if (!maySend(address)) return;
        String key = keyFor(address);
        for (Partial p : store.waiting(key)) {
            List<String> frames = Frames.encode(4,
                    Frames.resendRequest(p.messageId, p.missing, true), random).parts;
            platform.radio.sendFrames(address, frames, -1L, 4, false);
            store.markResendRequested(key, p.messageId);
        }
    }

    /** Stop waiting for the missing pieces. */
    public void stopWaiting(String address) {
        store.stopWaiting(keyFor(address));
    }

    /** Send a voice note encrypted. */
    public boolean sendVoice(String address, VoiceNote note) {
        // Unlike send, a voice note with no session is refused; it never goes out unencrypted.
        if (!maySend(address)) return false;
        String key = keyFor(address);
        byte[] payload = note.serialize();
        byte[] token;
        synchronized (lock) {
            try {
                token = encryptFor(key, payload);
            } catch (Exception e) {
                platform.log.error("Voice note encryption failed; not sending", e);
                return false;
            }
        }
        if (token == null) return false;
        Frames.Encoded frames = Frames.encode(7, token, random);
        // The label becomes the transcript body and the serialized note is stored as the voice
        // content.
        long row = logWithText(() -> platform.messages.addEncryptedOutgoing(address), note.label(), payload);
        if (frames.messageId >= 0) store.saveSentFrames(key, frames.messageId, frames.parts);
        platform.radio.sendFrames(address, frames.parts, row, 7, false);
        return true;
    }

    private boolean onVoice(String key, String address, byte[] token, long date, int version) {
        // A payload that does not decrypt is silent when it was decrypted before, and is otherwise
        // shown as unreadable.
        byte[] payload = open(key, token, "voice note");
        if (payload == null) {
            if (alreadyDecrypted(token)) return true;
            platform.messages.addUnreadableIncoming(address, date);
            return true;
        }
        // The version is only noted for frames that decrypted, so undecryptable frames do not
        // trigger newer-version notices.
        noteMajor(address, version);
        VoiceNote note;
        try {
            // A note this version cannot parse is kept with its raw bytes, so retryKept can show
            // it after an update.
            note = VoiceNote.parse(payload);
        } catch (IllegalArgumentException e) {
            noteOtherVersion(address);
            logKept(address, date, payload, null);
            return true;
        }
        logWithText(() -> platform.messages.addEncryptedIncoming(address, date), note.label(), payload);
        platform.events.messageReceived(address, note.label());
        return true;
    }

    /** Send an attachment encrypted. */
    public boolean sendAttachment(String address, Attachment attachment) {
        // The attachment's own label goes into the transcript and its serialized form is both sent
        // and stored.
        return sendAttachment(address, attachment, attachment.label(), attachment.serialize());
    }

    /** Send a secret encrypted. The transcript doesn't keep its contents. */
    public boolean sendSecret(String address, Secret secret) {
        // The secret is encrypted and sent, but the transcript stores Secret.SPENT in place of its
        // contents.
        return sendAttachment(address, new Attachment(5, secret.serialize()),
                Secret.sentLabel(secret.label), Secret.SPENT);
    }

    /** Remember in the transcript that a received secret is gone. */
    public void secretGone(long row, String text) throws Exception {
        // Body and attachment are replaced in one transaction, so the transcript never shows one
        // without the other.
        atomically(() -> {
            store.putAttachment(row, Secret.SPENT);
            store.putBody(row, text);
            return null;
        });
    }

    private boolean sendAttachment(String address, Attachment attachment, String label, byte[] payload) {
        if (!maySend(address)) return false;
        byte[] serialized = attachment.serialize();
        // Counted on the unencrypted serialized attachment; when it needs more than 255 SMS,
        // nothing is encrypted or sent.
        if (Frames.smsCount(serialized.length) > 255) return false; // The piece count doesn't fit.
        String key = keyFor(address);
        byte[] token;
        synchronized (lock) {
            try {
                token = encryptFor(key, serialized);
            } catch (Exception e) {
                platform.log.error("Attachment encryption failed; not sending", e);
                return false;
            }
        }
        if (token == null) return false;
        // The transcript stores the label and the given payload, which for sendSecret differs from
        // what is encrypted.
        Frames.Encoded frames = Frames.encode(9, token, random);
        long row = logWithText(() -> platform.messages.addEncryptedOutgoing(address), label, null, payload);
        if (frames.messageId >= 0) store.saveSentFrames(key, frames.messageId, frames.parts);
        platform.radio.sendFrames(address, frames.parts, row, 9, false);
        return true;
    }

    /** Send a drawing encrypted. */
    public boolean sendDrawing(String address, Drawing drawing) {
        // Drawings are wrapped as attachment kind 1 and songs as kind 2.
        return sendAttachment(address, new Attachment(1, drawing.serialize()));
    }

    /** Send a song encrypted. */
    public boolean sendSong(String address, Song song) {
        return sendAttachment(address, new Attachment(2, song.serialize()));
    }

    /**
     * Decrypts, then routes the attachment: timer messages, compressed texts, content needing a
     * newer version, or a labelled attachment.
     */
    private boolean onAttachment(String key, String address, byte[] token, long date, int version) {
        byte[] payload = open(key, token, "attachment");
        if (payload == null) {
            if (alreadyDecrypted(token)) return true;
            platform.messages.addUnreadableIncoming(address, date);
            return true;
        }
        noteMajor(address, version);
        Attachment attachment;
        try {
            attachment = Attachment.parse(payload);
        } catch (IllegalArgumentException e) {
            // Decrypted bytes that are not an attachment are shown as unreadable, not kept for a
            // newer version.
            platform.messages.addUnreadableIncoming(address, date);
            return true;
        }
        // Timer messages get their transcript entry from onTimer, not here.
        Disappearing.Message timer = attachment.timer();
        if (timer != null) {
            onTimer(key, address, timer, payload, date);
            return true;
        }
        // A compressed text is shown as plain text; a text that cannot be restored is shown as
        // unreadable.
        if (attachment.textModelKnown()) {
            String text = attachment.text();
            if (text == null) {
                platform.messages.addUnreadableIncoming(address, date);
                return true;
            }
            logWithText(() -> platform.messages.addEncryptedIncoming(address, date), text, null);
            platform.events.messageReceived(address, text);
            return true;
        }
        String label = attachment.label();
        // A label equal to the placeholder means this version cannot show the content, so the raw
        // payload is kept as attachment for retryKept.
        if ("This message needs a newer version of Hibbem. It's kept here and appears after you update.".equals(label)) {
            noteOtherVersion(address);
            logKept(address, date, null, payload);
            return true;
        }
        logWithText(() -> platform.messages.addEncryptedIncoming(address, date), label, null, payload);
        platform.events.messageReceived(address, label);
        return true;
    }

    private Disappearing.Chat timer(String key) {
        // Long.MAX_VALUE asks for the setting after every change, which is the current one.
        long current = Disappearing.secondsAt(store.timerChanges(key), Long.MAX_VALUE);
        Disappearing.Proposal offered = open(store.timerProposals(key, 0));
        Disappearing.Proposal theirs = open(store.timerProposals(key, 1));
        // Nothing is reported when the timer is off and neither side has an open proposal.
        if (current == 0 && offered == null && theirs == null) return Disappearing.Chat.NONE;
        return new Disappearing.Chat(current,
                offered == null ? null : offered.seconds,
                theirs == null ? null : theirs.seconds);
    }

    /** The newest proposal that is still open. */
    private static Disappearing.Proposal open(List<Disappearing.Proposal> proposals) {
        // Scans from the end, so the last open entry in store order wins. State 0 is open; the
        // code writes 1 when a timer is applied, 2 when withdrawn, and 3 when declined, replaced
        // or arriving too late.
        for (int i = proposals.size() - 1; i >= 0; i--) {
            if (proposals.get(i).state == 0) return proposals.get(i);
        }
        return null;
    }

    /**
     * Linear search by request id; null when no proposal has it.
     */
    private static Disappearing.Proposal byId(List<Disappearing.Proposal> proposals, int id) {
        for (Disappearing.Proposal proposal : proposals) {
            if (proposal.requestId == id) return proposal;
        }
        return null;
    }

    /** Propose a disappearing-message timer: it doesn't apply until they accept it. */
    public boolean proposeTimer(String address, long seconds) {
        String key = keyFor(address);
        // A random request id ties later answers and withdrawals to this proposal. Slot 0 holds
        // our proposals, slot 1 theirs.
        int requestId = random.nextInt();
        return sendTimer(address, key,
                Disappearing.propose(requestId, seconds),
                Disappearing.proposedByUs(seconds),
                () -> {
                    // Our previous open proposal is closed with state 3, so we have at most one
                    // open proposal.
                    Disappearing.Proposal old = open(store.timerProposals(key, 0));
                    if (old != null) store.putTimerProposal(key, 0, old.with(3));
                    store.putTimerProposal(key, 0,
                            new Disappearing.Proposal(requestId, seconds, platform.clock.now(), 0));
                    return true;
                });
    }

    /** Accept their open proposal. */
    public boolean acceptTimer(String address) {
        String key = keyFor(address);
        Disappearing.Proposal proposal;
        synchronized (lock) {
            // Read under the lock, but checked again inside the transaction, since the proposal
            // may change before sendTimer runs.
            proposal = open(store.timerProposals(key, 1));
        }
        if (proposal == null) return false;
        return sendTimer(address, key,
                Disappearing.answer(proposal.requestId),
                Disappearing.nowOn(proposal.seconds),
                () -> {
                    // Only when the same proposal is still open.
                    Disappearing.Proposal still = open(store.timerProposals(key, 1));
                    // A different or closed proposal makes sendTimer send nothing.
                    if (still == null || still.requestId != proposal.requestId) return false;
                    store.putTimerProposal(key, 1, still.with(1));
                    // The timer applies from now, the moment we accept.
                    applyTimer(key, still.seconds);
                    return true;
                });
    }

    /**
     * Declining only closes the proposal locally with state 3; nothing is texted.
     */
    public void declineTimer(String address) {
        String key = keyFor(address);
        synchronized (lock) {
            Disappearing.Proposal proposal = open(store.timerProposals(key, 1));
            if (proposal != null) store.putTimerProposal(key, 1, proposal.with(3));
        }
    }

    /** Take back our open proposal. */
    public boolean withdrawTimer(String address) {
        String key = keyFor(address);
        Disappearing.Proposal proposal;
        synchronized (lock) {
            proposal = open(store.timerProposals(key, 0));
        }
        if (proposal == null) return false;
        return sendTimer(address, key,
                Disappearing.withdraw(proposal.requestId),
                "\u23F1 You withdrew your request.",
                () -> {
                    // Found by id rather than as the newest open one, and only withdrawn while
                    // still open.
                    Disappearing.Proposal still = byId(store.timerProposals(key, 0), proposal.requestId);
                    if (still == null || still.state != 0) return false;
                    store.putTimerProposal(key, 0, still.with(2));
                    return true;
                });
    }

    /**
     * Apply the local change, log it and send the timer message, all only when there is a session
     * and the change still applies.
     *
     * @return Whether the timer message was sent.
     */
    private boolean sendTimer(String address, String key, Disappearing.Message message, String label,
                              EngineStore.Work<Boolean, Exception> agree) {
        if (!maySend(address)) return false;
        // The timer message travels as attachment kind 3 inside a type 9 frame.
        byte[] payload = new Attachment(3, message.serialize()).serialize();
        long row;
        byte[] token;
        synchronized (lock) {
            try {
                // Session check, local change, encryption and the transcript entry share one
                // transaction. When there is no session or agree returns false, nothing is logged
                // or sent.
                Object[] made = atomically(() -> {
                    if (sendingSession(key) == null || !agree.run()) return null;
                    byte[] encrypted = encryptFor(key, payload);
                    // sendingSession was checked just above, so null here means the session
                    // vanished and the transaction is abandoned.
                    if (encrypted == null) throw new IllegalStateException("No session");
                    long id = platform.messages.addEncryptedOutgoing(address);
                    if (id >= 0) {
                        store.putBody(id, label);
                        store.putAttachment(id, payload);
                        store.putTimerMark(id, platform.messages.dateOf(id), -1L);
                    }
                    return new Object[]{encrypted, id};
                });
                if (made == null) return false;
                token = (byte[]) made[0];
                row = (long) made[1];
            } catch (Exception e) {
                platform.log.error("Could not send the timer message", e);
                return false;
            }
        }
        // Frames are encoded and sent after the lock is released.
        timersDirty = true;
        Frames.Encoded frames = Frames.encode(9, token, random);
        if (frames.messageId >= 0) store.saveSentFrames(key, frames.messageId, frames.parts);
        platform.radio.sendFrames(address, frames.parts, row, 9, false);
        platform.events.messagesChanged();
        return true;
    }

    /** Start a timer setting from now on. */
    private void applyTimer(String key, long seconds) {
        // Added at the current time, so earlier messages keep the setting they were sent under, as
        // secondsAt reads the change list by date.
        store.addTimerChange(key, platform.clock.now(), seconds);
        timersDirty = true;
    }

    private void onTimer(String key, String address, Disappearing.Message message, byte[] payload, long date) {
        String line;
        synchronized (lock) {
            try {
                // Handling and the transcript entry share a transaction; a null line means a
                // duplicate or no-op, and no entry is made.
                line = atomically(() -> {
                    String text = handleTimer(key, message, date);
                    if (text == null) return null;
                    long row = platform.messages.addEncryptedIncoming(address, date);
                    if (row >= 0) {
                        store.putBody(row, text);
                        store.putAttachment(row, payload);
                        store.putTimerMark(row, platform.messages.dateOf(row), -1L);
                    }
                    return text;
                });
            } catch (Exception e) {
                platform.log.error("Could not handle the timer message", e);
                return;
            }
        }
        if (line != null) platform.events.messageReceived(address, line);
    }

    /** @return The line for the transcript, or null when there is none. */
    private String handleTimer(String key, Disappearing.Message message, long date) {
        // Op 1 is their proposal, op 2 their acceptance of ours, op 3 their withdrawal.
        long now = platform.clock.now();
        List<Disappearing.Proposal> theirs = store.timerProposals(key, 1);
        switch (message.op) {
            case 1: {
                // A request id already stored is a duplicate delivery.
                if (byId(theirs, message.requestId) != null) return null; // Already have it.
                Disappearing.Proposal earlier = open(theirs);
                // Their earlier open proposal is closed, so they have at most one open proposal.
                if (earlier != null) store.putTimerProposal(key, 1, earlier.with(3));
                // A proposal older than a day is only shown, not left open.
                boolean late = now - date > DAY_MS;
                store.putTimerProposal(key, 1, new Disappearing.Proposal(message.requestId,
                        message.seconds, now, late ? 3 : 0));
                return late
                        ? Disappearing.proposedByThemEarlier(message.seconds, date)
                        : Disappearing.proposedByThem(message.seconds);
            }
            case 2: {
                Disappearing.Proposal ours = byId(store.timerProposals(key, 0), message.requestId);
                // Unknown or already applied proposals are ignored, so a repeated acceptance
                // applies nothing twice.
                if (ours == null || ours.state == 1) return null;
                // Even when we had withdrawn or replaced it, their acceptance still applies the
                // timer; only the wording differs.
                boolean agreedAndTook = ours.state == 0;
                store.putTimerProposal(key, 0, ours.with(1));
                applyTimer(key, ours.seconds);
                return agreedAndTook ? Disappearing.nowOn(ours.seconds) : Disappearing.nowOnAfterAll(ours.seconds);
            }
            case 3: {
                Disappearing.Proposal proposal = byId(theirs, message.requestId);
                // A proposal that is open, or closed by us with state 3, can be withdrawn; applied
                // or already withdrawn ones cannot.
                if (proposal == null || proposal.state == 1 || proposal.state
                        == 2) return null;
                store.putTimerProposal(key, 1, proposal.with(2));
                return "\u23F1 They withdrew their request.";
            }
            default:
                return null;
        }
    }

    /** Whether messages at this date in this chat disappear. */
    public boolean disappears(String address, long date) {
        // True when the setting in force at that date is above zero seconds.
        return Disappearing.secondsAt(store.timerChanges(keyFor(address)), date) > 0;
    }

    /** The ids of the entries whose time is up. */
    public Set<Long> expired(String address, List<Platform.Entry> entries) {
        // A chat whose timer never changed has nothing to expire.
        List<long[]> changes = store.timerChanges(keyFor(address));
        if (changes.isEmpty()) return Collections.emptySet();
        long now = platform.clock.now();
        Set<Long> gone = new HashSet<>();
        for (Platform.Entry entry : entries) {
            if (Disappearing.secondsAt(changes, entry.date) == 0) continue;
            // A negative time means the entry has no expiry yet; otherwise it is gone once that
            // time has passed.
            long at = Disappearing.expiresAt(changes, entry.date, entry.outgoing, store.timerMark(entry.id, entry.date));
            if (at >= 0 && at <= now) gone.add(entry.id);
        }
        return gone;
    }

    /**
     * Note that incoming entries were read: for disappearing messages, the timer starts now.
     */
    public void read(String address, List<Platform.Entry> entries) {
        // Starts the timer of each incoming entry dated under an active timer, using the time it
        // is first read.
        String key = keyFor(address);
        List<long[]> changes = store.timerChanges(key);
        if (changes.isEmpty()) return;
        long now = platform.clock.now();
        boolean marked = false;
        synchronized (lock) {
            for (Platform.Entry entry : entries) {
                // Only incoming entries get a read mark here.
                if (entry.outgoing) continue;
                if (Disappearing.secondsAt(changes, entry.date) == 0) continue;
                if (store.timerMark(entry.id, entry.date) != null) continue; // Only the first read counts.
                store.putTimerMark(entry.id, entry.date, now);
                marked = true;
            }
        }
        // The sweep runs right away, so the new expiry gets scheduled.
        if (marked) {
            timersDirty = true;
            sweepTimers();
        }
    }

    /**
     * Delete messages whose time has come and schedule the next sweep.
     */
    public int sweepTimers() {
        // sweepLock keeps two sweeps from scanning and deleting at once.
        synchronized (sweepLock) {
            return sweep();
        }
    }

    private int sweep() {
        long now = platform.clock.now();
        // The full scan is skipped when nothing changed and the earliest known expiry has not
        // come.
        if (!timersDirty && now < nextExpiry) return 0; // Nothing changed and nothing is due yet.
        // Cleared before scanning, so a change made during the scan sets it again and the next
        // sweep rescans.
        timersDirty = false;
        int deleted = 0;
        long next = Long.MAX_VALUE;
        for (String key : store.timerChats()) {
            List<long[]> changes = store.timerChanges(key);
            boolean anyOn = false;
            // A chat whose changes never turned the timer on is skipped without reading its
            // messages.
            for (long[] change : changes) anyOn |= change[1] > 0;
            if (!anyOn) continue; // The timer was never on in this chat.
            for (Platform.Entry entry : platform.messages.chat(key)) {
                if (Disappearing.secondsAt(changes, entry.date) == 0) continue;
                long at = Disappearing.expiresAt(changes, entry.date, entry.outgoing, store.timerMark(entry.id, entry.date));
                if (at < 0) continue;
                if (at <= now) {
                    try {
                        platform.messages.delete(entry.id);
                        store.deleteTimerMark(entry.id);
                        deleted++;
                    } catch (RuntimeException e) {
                        platform.log.warn("Could not delete a disappearing message", e);
                        timersDirty = true; // Try again on the next sweep.
                    }
                } else {
                    next = Math.min(next, at);
                }
            }
        }
        // The earliest remaining expiry, or Long.MAX_VALUE when none is pending.
        nextExpiry = next;
        if (next != Long.MAX_VALUE) {
            // At least one second away, with half a second of margin: an expiry 200 ms away is
            // scheduled in 1000 ms, one 10,000 ms away in 10,500 ms.
            platform.scheduler.scheduleTimers(Math.max(1000, next - now + 500));
        }
        if (deleted > 0) {
            platform.log.info("Disappearing messages: " + deleted + " deleted");
            platform.events.messagesChanged();
        }
        return deleted;
    }

    /** Store a message that this version can't show: it is kept and retried after an update. */
    private void logKept(String address, long date, byte[] voice, byte[] attachment) {
        // Stores the placeholder body with the raw voice or attachment bytes and marks the row for
        // retryKept; a store failure is logged and the event still fires.
        try {
            atomically(() -> {
                long row = platform.messages.addEncryptedIncoming(address, date);
                if (row >= 0) {
                    store.putBody(row, "This message needs a newer version of Hibbem. It's kept here and appears after you update.");
                    if (voice != null) store.putVoice(row, voice);
                    if (attachment != null) store.putAttachment(row, attachment);
                    store.keepForNewer(row);
                }
                return row;
            });
        } catch (Exception e) {
            platform.log.error("Could not store the message", e);
        }
        platform.events.messageReceived(address, "This message needs a newer version of Hibbem. It's kept here and appears after you update.");
    }

    /** Try to show kept messages again. */
    public int retryKept() {
        // Each kept row is parsed again with this version's code and shown when a label can be
        // read.
        int shown = 0;
        for (long row : store.keptForNewer()) {
            try {
                byte[] voice = store.voice(row);
                String text = null;
                boolean dropped = true;
                // A voice note that still does not parse leaves the row kept.
                if (voice != null) {
                    dropped = false;
                    try {
                        text = VoiceNote.parse(voice).label();
                    } catch (IllegalArgumentException e) {
                        // Still unreadable: stays kept.
                    }
                }
                byte[] attachment = store.attachment(row);
                if (attachment != null) {
                    dropped = false;
                    // A parse failure here goes to the outer catch, which logs it and leaves the
                    // row kept. A label still equal to the placeholder also keeps it.
                    String label = Attachment.parse(attachment).label();
                    if (!"This message needs a newer version of Hibbem. It's kept here and appears after you update.".equals(label)) text = label;
                }
                if (text != null) {
                    String line = text;
                    // The body is replaced and the kept mark removed in one transaction.
                    atomically(() -> {
                        store.putBody(row, line);
                        store.doneWithNewer(row);
                        return null;
                    });
                    shown++;
                } else if (dropped) {
                    store.doneWithNewer(row); // Nothing stored to retry.
                }
            } catch (Exception e) {
                platform.log.warn("Could not retry a kept message", e);
            }
        }
        if (shown > 0) platform.events.messagesChanged();
        return shown;
    }

    /** Notify once about each newer major version seen in incoming frames. */
    private void noteMajor(String address, int version) {
        // A negative version means the frame carried none.
        if (version < 0) return; // No indication.
        // The low four bits of version minus one: version 3 gives bits 2 and major 3, while
        // versions 1 and 17 give bits 0 and are ignored. Only majors 2 to 8 count.
        int bits = (version - 1) & 0xF;
        if (bits < 1 || bits > 7) return;
        int major = bits + 1;
        // Only a higher major than seen before fires the event, once per major while the engine
        // lives.
        if (major > newestMajorSeen) {
            newestMajorSeen = major;
            platform.events.newerWisp(address, major);
        }
    }

    /** How many SMS sending this message takes. */
    public static int smsCount(String plaintext, boolean compressTexts) {
        // Counted with the same compression choice that send makes, so the estimate matches what
        // goes out.
        Attachment compressed = compressTexts ? Attachment.compressedText(plaintext) : null;
        return compressed != null
                ? Attachment.smsCount(compressed.data.length)
                : Frames.smsCount(plaintext.getBytes(StandardCharsets.UTF_8).length);
    }

    /** How many characters you can still add until the SMS count changes. */
    public static int charsLeft(String draft, boolean compressTexts) {
        // An empty draft reports 0. Added characters are the draft's own code points, repeated.
        int[] adding = draft.codePoints().toArray();
        if (adding.length == 0) return 0;
        int now = smsCount(draft, compressTexts);
        // Double until the count changes, then binary search the largest addition that keeps it.
        int low = 0;
        int high = 16;
        // Example: when 16 and 32 extra keep the count but 64 raise it, low is 32 and high 64, and
        // the binary search finds the largest addition in between.
        while (high < 4096 && smsCount(extended(draft, adding, high), compressTexts) <= now) {
            low = high;
            high *= 2;
        }
        // The loop keeps low as a length that keeps the count and high as one that does not, or
        // the untested cap of 4096, so the result is at most 4095.
        while (high - low > 1) {
            int mid = (low + high) >>> 1;
            if (smsCount(extended(draft, adding, mid), compressTexts) <= now) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return low;
    }

    /** The draft followed by {@code extra} of its own code points, repeated. */
    private static String extended(String draft, int[] adding, int extra) {
        // Twice the extra length is reserved because a code point may take two chars.
        StringBuilder s = new StringBuilder(draft.length() + extra * 2).append(draft);
        for (int i = 0; i < extra; i++) s.appendCodePoint(adding[i % adding.length]);
        return s.toString();
    }

    // INCOMING

    /**
     * Handle an SMS that arrived.
     *
     * @return Whether the SMS was handled here.
     */
    public boolean handleIncoming(String address, String message, long date) {
        // -1 is used as the SIM slot when it is unknown.
        return handleIncoming(address, message, date, -1);
    }

    /** {@link #handleIncoming(String, String, long)}, with the SIM slot it arrived on. */
    public boolean handleIncoming(String address, String message, long date, int simSlot) {
        // Returns true when the SMS belonged here and is not to be shown as an ordinary message.
        Frames.Frame frame = Frames.parse(message);
        if (frame == null) {
            // A text that is not a frame may still come from a newer version; a known kind is
            // consumed here.
            int kind = Frames.fromNewerWisp(message);
            if (kind >= 0) {
                noteOtherVersion(address);
                // Kind 0 from a number with a relation leaves a line in the chat asking to update.
                if (kind == 0 && hasRelation(keyFor(address))) {
                    logWithText(() -> platform.messages.addEncryptedIncoming(address, date),
                            "Sent with a newer version of Hibbem. Update Hibbem, then ask them to send it again.",
                            null);
                }
                return true;
            }
            // An SMS from another version is noted but still returned as not handled.
            if (Frames.fromOtherVersion(message)) noteOtherVersion(address);
            return false;
        }
        String key = keyFor(address);
        // A masked chunk is only read for a message that is waiting for pieces.
        if (frame.type == 8) {
            // A masked chunk can only be unmasked with the type and total of a partial message
            // waiting under its id; otherwise it is dropped but still counts as handled.
            int[] shape = store.partialShape(key, frame.messageId);
            Frames.Frame unmasked = shape == null ? null : Frames.unmasked(frame, shape[0], shape[1]);
            if (unmasked == null) {
                platform.log.info("Masked chunk for no waiting message: ignored");
                return true;
            }
            platform.log.info("Masked chunk in (resend " + frame.variant + ")");
            frame = unmasked;
        }
        platform.log.info("Frame in: type " + frame.type + (frame.multipart
                ? " part " + (frame.index + 1) + "/" + frame.total : " single"));
        byte[] payload;
        if (frame.multipart) {
            int[] shape = store.partialShape(key, frame.messageId);
            // A piece must have the type and total of the message it belongs to.
            if (shape != null && (shape[0] != frame.type || shape[1] != frame.total)) {
                platform.log.warn("Piece doesn't fit its message: ignored", null);
                return true;
            }
            // Returns the full payload once every piece is there, otherwise null.
            payload = store.addChunk(key, frame);
            if (payload == null) {
                // Maintenance runs now and again RESEND_AFTER_MS plus 30 seconds later, when the
                // partial is old enough for missing pieces to be requested.
                maintenance();
                platform.scheduler.scheduleMaintenance(RESEND_AFTER_MS + 30_000);
                return true;
            }
        } else {
            payload = frame.payload;
        }
        boolean handled;
        // Type 5 is consumed without action, and type 8 was turned into its unmasked frame above.
        switch (frame.type) {
            case 1:
                handled = onMessage(key, address, payload, date, frame.multipart, Frames.major(message));
                break;
            case 2:
                handled = onInit(key, address, payload);
                break;
            case 3:
                handled = onResponse(key, address, payload);
                break;
            case 4:
                handled = onResendRequest(key, address, payload);
                break;
            case 5:
                handled = true;
                break;
            case 6:
                handled = onCode(key, address, payload, simSlot);
                break;
            case 7:
                handled = onVoice(key, address, payload, date, Frames.major(message));
                break;
            case 9:
                handled = onAttachment(key, address, payload, date, Frames.major(message));
                break;
            default:
                handled = false;
        }
        // Any multipart piece counts as handled, even when its handler did not accept it.
        return handled || frame.multipart;
    }

    private boolean onMessage(String key, String address, byte[] payload, long date, boolean multipart, int version) {
        byte[] decrypted = open(key, payload, "message");
        if (decrypted != null) noteMajor(address, version);
        if (decrypted == null) {
            // Too short for an encrypted single message: not ours.
            if (!multipart && payload.length < 52) return false;
            if (alreadyDecrypted(payload)) return true;
            platform.messages.addUnreadableIncoming(address, date);
            return true;
        }
        String text = new String(decrypted, StandardCharsets.UTF_8);
        logWithText(() -> platform.messages.addEncryptedIncoming(address, date), text, null);
        platform.events.messageReceived(address, text);
        return true;
    }

    private boolean onInit(String key, String address, byte[] data) {
        Handshake.Init init;
        try {
            // An init in an unsupported version is consumed with an other-version notice; other
            // parse errors leave it unhandled.
            init = Handshake.parseInit(data);
        } catch (HandshakeException e) {
            platform.log.warn("Invalid handshake INIT", e);
            if (e.reason == HandshakeException.Reason.UNSUPPORTED_VERSION) {
                noteOtherVersion(address);
                return true;
            }
            return false;
        }
        // A request carrying an in-person code is only valid by QR code, so by SMS it is consumed
        // and ignored.
        if (!Arrays.equals(init.code, Handshake.noCode())) {
            platform.log.warn("In-person setup request arrived by SMS: ignored", null);
            return true;
        }
        Boolean accept;
        synchronized (lock) {
            try {
                accept = atomically(() -> {
                    // The request's digest goes into the decrypted set, so a repeated delivery is
                    // ignored.
                    byte[] fingerprint = digest(init.bytes);
                    if (store.wasDecrypted(fingerprint)) {
                        platform.log.info("Setup request seen before: ignored");
                        return null;
                    }
                    store.rememberDecrypted(fingerprint, platform.clock.now());
                    // A request with the key just verified in person, on a chat with a session,
                    // would only undo that setup.
                    if (staleAfterInPerson(key, init)) {
                        platform.log.info("SMS setup request ignored: sent before meeting in person");
                        return null;
                    }
                    // While our QR code is out, their SMS request is stored for the user but never
                    // answered automatically.
                    if (ourQrCodeIsOut(key)) {
                        platform.log.info("SMS setup request kept, not answered: our QR code is out");
                        store.putHandshake(key, 1, init.bytes);
                        return false;
                    }
                    // When both sides sent a request, their hashes decide: when ours compares
                    // greater than or equal, ours is dropped and theirs kept; otherwise theirs is
                    // ignored and we wait for their answer to ours.
                    byte[] outgoing = store.handshake(key, 0);
                    boolean ourRequestIsDecisive = false;
                    if (outgoing != null) {
                        byte[] theirsHash = Handshake.hash(init.bytes);
                        byte[] ourHash = Handshake.hash(Handshake.Pending.deserialize(outgoing).initBytes);
                        // Both sides sent a request: the one with the higher hash is answered.
                        if (compare(ourHash, theirsHash) >= 0) {
                            store.deleteHandshake(key, 0);
                            // Automatic acceptance also needs the settings to allow it and room
                            // for 11 texts: with 9 automatic texts in the past day, 9 + 11 = 20
                            // fits; with 10 it does not.
                            ourRequestIsDecisive = platform.policy.allowSmsExchange()
                                    && !askFirst(address)
                                    && mayText(address)
                                    && store.automaticSince(key, null, platform.clock.now() - DAY_MS)
                                    + 11 <= MAX_AUTOMATIC_PER_DAY;
                        } else {
                            return null;
                        }
                    }
                    store.putHandshake(key, 1, init.bytes);
                    // Only the crossing case can accept automatically; every other request waits
                    // for the user.
                    return ourRequestIsDecisive ? Boolean.TRUE : Boolean.FALSE;
                });
                if (accept == null) return true;
                platform.log.info("Encryption request stored");
            } catch (Exception e) {
                platform.log.error("Could not store handshake", e);
                return true;
            }
        }
        if (accept) {
            try {
                acceptRequest(address, true);
                // Eleven is recorded as the cost of the automatic acceptance.
                store.recordAutomatic(key, AUTO_ACCEPT, 11);
            } catch (ExchangeException e) {
                platform.log.error("Auto-accept failed", e);
            }
        } else {
            platform.events.encryptionRequested(address);
        }
        return true;
    }

    /** Whether a pending request carries an in-person code. */
    private static boolean inPerson(Handshake.Pending pending) throws HandshakeException {
        // Any code other than the no-code value marks an in-person request.
        return !Arrays.equals(Handshake.parseInit(pending.initBytes).code, Handshake.noCode());
    }

    /** Whether our pending request is an in-person one, shown as a QR code. */
    private boolean ourQrCodeIsOut(String key) throws Exception {
        byte[] outgoing = store.handshake(key, 0);
        return outgoing != null && inPerson(Handshake.Pending.deserialize(outgoing));
    }

    /** Whether an SMS setup request comes with the key that was just verified in person. */
    private boolean staleAfterInPerson(String key, Handshake.Init init) {
        // True when the contact was verified within the code validity window, has a session, and
        // the request carries that same key.
        StoredContact contact = store.contact(key);
        return contact != null
                && contact.verified
                && contact.updatedAt >= platform.clock.now() - CODE_VALID_MS
                && store.hasSession(key)
                && Arrays.equals(contact.identityKey, init.identityKey);
    }

    private boolean onResponse(String key, String address, byte[] data) {
        synchronized (lock) {
            try {
                // Completes only our pending SMS request (slot 0): pins the key as unverified,
                // stores the session, drops the request and resets the plain streak in one
                // transaction.
                boolean done = atomically(() -> {
                    byte[] pendingBytes = store.handshake(key, 0);
                    if (pendingBytes == null) return false;
                    Handshake.Pending pending = Handshake.Pending.deserialize(pendingBytes);
                    if (inPerson(pending)) {
                        platform.log.warn("SMS answer to an in-person setup ignored", null);
                        return false;
                    }
                    Handshake.Result result = Handshake.complete(platform.identity.load(), pending, data);
                    pin(key, result.peerIdentityKey, false);
                    store.putSession(key, result.session);
                    store.deleteHandshake(key, 0);
                    store.setPlainStreak(key, 0);
                    return true;
                });
                // Without a pending request the answer is consumed silently.
                if (!done) return true;
            } catch (HandshakeException e) {
                platform.log.warn("Invalid handshake RESPONSE", e);
                if (e.reason == HandshakeException.Reason.UNSUPPORTED_VERSION) {
                    noteOtherVersion(address);
                    return true;
                }
                return false;
            } catch (Exception e) {
                platform.log.error("Could not complete handshake", e);
                return true;
            }
        }
        platform.events.encryptionOn(address);
        return true;
    }

    /** A request to send pieces again. */
    private boolean onResendRequest(String key, String address, byte[] data) {
        // Requests shorter than 4 bytes are not handled; otherwise the number of requested indexes
        // is the number of pieces the resend counts against the limits.
        if (data.length < 4) return false;
        automatic(key, address, AUTO_RESEND, data, Frames.resendIndexes(data).size());
        return true;
    }

    // OUTGOING MAINTENANCE

    /** Request missing pieces, prune old data, retry kept messages and sweep timers. */
    public void maintenance() {
        long now = platform.clock.now();
        // Missing pieces are requested for partials old enough and not asked too often; strangers
        // are skipped.
        for (Partial partial : store.partialsNeedingResend(now - RESEND_AFTER_MS,
                now - RESEND_INTERVAL_MS, MAX_RESEND_REQUESTS)) {
            if (!hasRelation(partial.address)) continue; // Not for strangers.
            // markResendRequested is only called when automatic sent the request or queued it for
            // approval.
            if (!automatic(partial.address, partial.address, AUTO_MISSING,
                    Frames.resendRequest(partial.messageId, partial.missing, true), 1)) continue;
            store.markResendRequested(partial.address, partial.messageId);
        }
        // Example: sent frames older than 3 days and partials older than 7 days are pruned.
        long keepSentSince = now - KEEP_SENT_FRAMES_MS;
        long keepSince = now - KEEP_PARTIALS_MS;
        store.prune(keepSince, keepSentSince);
        retryKept();
        sweepTimers();
    }
    /**
     * Start setting up encryption by SMS.
     */
    public void startSmsExchange(String address) throws ExchangeException {
        if (!platform.policy.allowSmsExchange()) throw new ExchangeException(ExchangeException.Reason.SMS_EXCHANGE_OFF);
        checkExchangeNumber(address);
        String key = keyFor(address);
        platform.log.info("Starting SMS exchange");
        // Our request carries no code, marking it as an SMS setup, and is stored in slot 0 before
        // sending, so an answer that arrives quickly can complete it.
        Handshake.Pending pending = Handshake.createInit(identity(), Handshake.noCode(), random);
        try {
            store.putHandshake(key, 0, pending.serialize());
        } catch (Exception e) {
            throw new ExchangeException(ExchangeException.Reason.INVALID, e);
        }
        sendHandshake(key, address, 2, pending.initBytes, false);
    }

    /** Accept their request and send the answer. */
    public void acceptRequest(String address) throws ExchangeException {
        acceptRequest(address, false);
    }

    private void acceptRequest(String address, boolean automatic) throws ExchangeException {
        if (!platform.policy.allowSmsExchange()) throw new ExchangeException(ExchangeException.Reason.SMS_EXCHANGE_OFF);
        checkExchangeNumber(address);
        String key = keyFor(address);
        byte[] response;
        synchronized (lock) {
            try {
                response = atomically(() -> {
                    // One transaction answers their stored request, pins their key as unverified,
                    // stores the session and clears both requests, the QR code record and the
                    // plain streak.
                    byte[] initBytes = store.handshake(key, 1);
                    if (initBytes == null) throw new ExchangeException(ExchangeException.Reason.NO_PENDING);
                    Handshake.Result result = Handshake.respond(identity(), Handshake.parseInit(initBytes),
                            Handshake.noCode(), random);
                    pin(key, result.peerIdentityKey, false);
                    store.putSession(key, result.session);
                    store.deleteHandshake(key, 1);
                    store.deleteHandshake(key, 0);
                    store.deleteCode(key, 2);
                    store.setPlainStreak(key, 0);
                    return result.responseBytes;
                });
            } catch (ExchangeException e) {
                // Setup errors are rethrown as they are; handshake errors are mapped by
                // fromHandshake and anything else becomes INVALID.
                throw e;
            } catch (HandshakeException e) {
                throw fromHandshake(e);
            } catch (Exception e) {
                throw new ExchangeException(ExchangeException.Reason.INVALID, e);
            }
        }
        // The answer is sent after the lock is released; automatic acceptance passes true to the
        // radio.
        sendHandshake(key, address, 3, response, automatic);
    }

    /** Drop their request. */
    public void declineRequest(String address) {
        store.deleteHandshake(keyFor(address), 1);
    }

    /** Cancel the outgoing request. */
    public void cancelOutgoing(String address) {
        store.deleteHandshake(keyFor(address), 0);
    }

    /** Store the sent frames for resends and send them. */
    private void sendHandshake(String key, String address, int type, byte[] payload, boolean allowAutomatic) {
        // Handshake frames with a message id are saved, so their pieces can be resent on request.
        Frames.Encoded frames = Frames.encode(type, payload, random);
        if (frames.messageId >= 0) store.saveSentFrames(key, frames.messageId, frames.parts);
        platform.log.info("Sending handshake type " + type + " as " + frames.parts.size() + " SMS");
        platform.radio.sendFrames(address, frames.parts, -1L, type, allowAutomatic);
    }

    /** An SMS could not be sent: notify at most once a minute per address and type. */
    public void onFrameSendFailed(String address, int type, int resultCode) {
        // A failed SMS request is dropped, so the chat no longer shows it as waiting; an in-person
        // request stays.
        if (type == 2) forgetFailedSmsInit(keyFor(address));
        String why = address + "|" + type;
        long now = platform.clock.now();
        Long last = lastFailureNotice.get(why);
        // Example: failures at t and t + 30 s give one event; another at t + 61 s gives a second.
        if (last != null && now - last < 60_000L) return;
        lastFailureNotice.put(why, now);
        platform.events.sendFailed(address, resultCode);
    }

    /** Drop our pending SMS request after its send failed; an in-person one stays. */
    private void forgetFailedSmsInit(String key) {
        synchronized (lock) {
            try {
                byte[] waiting = store.handshake(key, 0);
                // A request that cannot be read is logged and left as it is.
                if (waiting == null || inPerson(Handshake.Pending.deserialize(waiting))) return;
                store.deleteHandshake(key, 0);
            } catch (Exception e) {
                platform.log.warn("Could not check the setup after a failed send", e);
            }
        }
    }

    /**
     * The state of the in-person code exchange with a contact.
     */
    public static final class InPerson {
        /** We texted our code. */
        public final boolean codeSent;
        /** Their code arrived. */
        public final boolean codeReceived;
        /** A code from them is stored, but not for the SIM we texted from. */
        public final boolean codeOnOtherSim;

        InPerson(boolean codeSent, boolean codeReceived, boolean codeOnOtherSim) {
            this.codeSent = codeSent;
            this.codeReceived = codeReceived;
            this.codeOnOtherSim = codeOnOtherSim;
        }
    }

    /** The state of the in-person code exchange with this address. */
    public InPerson inPerson(String address) {
        // Only codes stored within CODE_VALID_MS count. Slot 0 holds our texted code, slot 1
        // theirs, slot 2 the code ours was when our QR code was made.
        String key = keyFor(address);
        long since = platform.clock.now() - CODE_VALID_MS;
        byte[] theirCode = theirCode(key, since);
        boolean codeReceived = theirCode != null;
        return new InPerson(store.code(key, 0, since) != null, codeReceived,
                !codeReceived && store.code(key, 1, since) != null);
    }

    /**
     * Their code, preferring the one that arrived on the SIM we sent our code from.
     */
    private byte[] theirCode(String key, long since) {
        // Our SIM comes from our texted code, else from the QR code record; -1 means the SIM is
        // unknown.
        Integer ours = store.codeSim(key, 0, since);
        if (ours == null) ours = store.codeSim(key, 2, since);
        if (ours != null && ours != -1) {
            // Their code on our SIM is preferred, then one stored with SIM -1; with no known SIM,
            // any code of theirs.
            byte[] code = store.code(key, 1, ours, since);
            return code != null ? code : store.code(key, 1, -1, since);
        }
        return store.code(key, 1, since);
    }

    /** Text our code, unless it was already sent. */
    public void startInPerson(String address) throws ExchangeException {
        // A code already texted within the window is not sent again.
        if (inPerson(address).codeSent) return;
        sendCode(address);
    }

    /** Send a new code, at most once per pause. */
    public void resendCode(String address) throws ExchangeException {
        if (store.code(keyFor(address), 0,
                platform.clock.now() - RESEND_CODE_PAUSE_MS) != null) {
            throw new ExchangeException(ExchangeException.Reason.TOO_SOON);
        }
        sendCode(address);
    }

    private void sendCode(String address) throws ExchangeException {
        // Called only for its check: it throws NO_IDENTITY when there is no identity.
        identity();
        checkExchangeNumber(address);
        byte[] code = new byte[8];
        // Never the value that means "no code".
        do {
            random.nextBytes(code);
        } while (Arrays.equals(code, Handshake.noCode()));
        // Stored with the SIM the radio uses for this address, which theirCode and inPerson
        // compare against.
        store.putCode(keyFor(address), 0, platform.radio.sim(address), code, platform.clock.now());
        textCode(address, code);
    }

    /**
     * Text our code again from the SIM their code arrived on.
     */
    public void sendCodeOnTheirSim(String address) throws ExchangeException {
        String key = keyFor(address);
        long since = platform.clock.now() - CODE_VALID_MS;
        synchronized (lock) {
            // Only when their code arrived on another SIM than the one we texted from.
            if (!inPerson(address).codeOnOtherSim) return;
            identity();
            checkExchangeNumber(address);
            byte[] code = store.code(key, 0, since);
            Integer theirSim = store.codeSim(key, 1, since);
            if (code == null || theirSim == null) return;
            // The radio switches to their SIM and our code record follows.
            platform.radio.useSim(address, theirSim);
            store.setCodeSim(key, 0, theirSim);
            byte[] qr = store.code(key, 2, since);
            // The QR code record moves too when it holds the same code, so theirCode keeps finding
            // their code on the SIM now recorded.
            if (qr != null && Arrays.equals(qr, code)) store.setCodeSim(key, 2, theirSim);
            textCode(address, code);
        }
    }

    private void textCode(String address, byte[] code) {
        // The payload is CODE_MAGIC followed by the 8-byte code, sent as a type 6 frame.
        byte[] payload = new byte[CODE_MAGIC.length + code.length];
        System.arraycopy(CODE_MAGIC, 0, payload, 0, CODE_MAGIC.length);
        System.arraycopy(code, 0, payload, CODE_MAGIC.length, code.length);
        platform.radio.sendFrames(address,
                Frames.encode(6, payload, random).parts, -1L,
                6, false);
    }

    private boolean onCode(String key, String address, byte[] payload, int simSlot) {
        // Same magic, other version byte: a code from another version.
        if (payload.length >= 3
                && payload[0] == CODE_MAGIC[0] && payload[1] == CODE_MAGIC[1] && payload[2] != CODE_MAGIC[2]) {
            noteOtherVersion(address);
            return true;
        }
        // Anything but exactly 11 bytes with the full prefix is not handled.
        if (payload.length != CODE_MAGIC.length + 8) return false;
        for (int i = 0; i < CODE_MAGIC.length; i++) {
            if (payload[i] != CODE_MAGIC[i]) return false;
        }
        // Stored with the SIM it arrived on, for theirCode's SIM preference.
        store.putCode(key, 1, simSlot,
                java.util.Arrays.copyOfRange(payload, CODE_MAGIC.length, payload.length), platform.clock.now());
        platform.events.inPersonCodeReceived(address);
        return true;
    }

    /** Another chat whose code arrived most recently, while we sent no code there. */
    public String codeFromOtherChat(String address) {
        long since = platform.clock.now() - CODE_VALID_MS;
        // Null when no chat received a code within the window, when it is this chat, or when we
        // already texted a code there.
        String other = store.latestIncomingCode(since);
        if (other == null || other.equals(keyFor(address))) return null;
        return store.code(other, 0, since) != null ? null : other;
    }

    // IN-PERSON SETUP BY QR CODE

    /** Create our setup request, with their code, as a QR code. */
    public String qrCreateInit(String address) throws ExchangeException {
        IdentityKeys identity = identity();
        String key = keyFor(address);
        long now = platform.clock.now();
        // A QR request needs their texted code, which the request carries.
        byte[] theirCode = theirCode(key, now - CODE_VALID_MS);
        if (theirCode == null) throw new ExchangeException(ExchangeException.Reason.NO_CODE_YET);
        synchronized (lock) {
            // Show the same QR code again while it is still valid.
            byte[] still = qrInitStillShowable(key, theirCode, now);
            if (still != null) return QrCodec.encode(still);
            Handshake.Pending pending = Handshake.createInit(identity, theirCode, random);
            try {
                atomically(() -> {
                    store.putHandshake(key, 0, pending.serialize());
                    // Our texted code, if any, is copied to slot 2 with its SIM, so
                    // checkCodeForOurQr still accepts it after a newer code is texted.
                    byte[] ourSms = store.code(key, 0, now - CODE_VALID_MS);
                    if (ourSms != null) {
                        // Remember which of our codes was out when this QR code was made.
                        int simSlot = store.codeSim(key, 0, now - CODE_VALID_MS);
                        store.putCode(key, 2, simSlot, ourSms, now);
                    } else {
                        // With no texted code the old QR code record goes, so qrInitStillShowable
                        // will not reuse the request.
                        store.deleteCode(key, 2);
                    }
                    return null;
                });
            } catch (Exception e) {
                throw new ExchangeException(ExchangeException.Reason.INVALID, e);
            }
            return QrCodec.encode(pending.initBytes);
        }
    }

    /**
     * Our pending in-person request when it can still be shown: made for this code of theirs
     * and with our code still valid. Otherwise null.
     */
    private byte[] qrInitStillShowable(String key, byte[] theirCode, long now) {
        try {
            // Needs our QR code record within the window, a pending in-person request, and the
            // code embedded for this same code of theirs; any error gives null and a new request.
            if (store.code(key, 2, now - CODE_VALID_MS) == null) return null;
            byte[] pendingBytes = store.handshake(key, 0);
            if (pendingBytes == null) return null;
            Handshake.Pending pending = Handshake.Pending.deserialize(pendingBytes);
            if (!inPerson(pending)) return null;
            if (!Arrays.equals(Handshake.parseInit(pending.initBytes).code, theirCode)) return null;
            return pending.initBytes;
        } catch (Exception e) {
            return null;
        }
    }

    /** Answer a scanned setup QR code: returns the answer as a QR code. */
    public String qrRespond(String address, String payload) throws ExchangeException {
        return qrRespond(address, payload, true);
    }

    /** Same, choosing whether the contact counts as verified. */
    public String qrRespond(String address, String payload, boolean scannedOnThisDevice) throws ExchangeException {
        // The second byte must mark a setup request (2); an answer has 3.
        byte[] data = decodeQr(payload, (byte) 2);
        String key = keyFor(address);
        long since = platform.clock.now() - CODE_VALID_MS;
        synchronized (lock) {
            byte[] theirSms = theirCode(key, since);
            if (theirSms == null) throw new ExchangeException(ExchangeException.Reason.NO_CODE_YET);
            try {
                Handshake.Init init = Handshake.parseInit(data);
                // Scanning our own QR code is refused.
                if (Arrays.equals(init.identityKey, identity().publicKey())) {
                    throw new ExchangeException(ExchangeException.Reason.OWN_CODE);
                }
                String response = atomically(() -> {
                    // Their request must carry the code we texted; checkCode consumes it, so it
                    // works once.
                    checkCode(key, init.code, since);
                    // The answer carries the code they texted us, and the contact counts as
                    // verified only when scanned on this device.
                    Handshake.Result result = Handshake.respond(identity(), init, theirSms, random);
                    pin(key, result.peerIdentityKey, scannedOnThisDevice);
                    store.putSession(key, result.session);
                    store.deleteHandshake(key, 0);
                    store.deleteHandshake(key, 1);
                    store.deleteCode(key, 1);
                    store.deleteCode(key, 2);
                    return QrCodec.encode(result.responseBytes);
                });
                // The event fires after the transaction commits, still under the lock.
                setUpEvent(address, scannedOnThisDevice);
                return response;
            } catch (HandshakeException e) {
                throw fromHandshake(e);
            } catch (ExchangeException e) {
                throw e;
            } catch (Exception e) {
                throw new ExchangeException(ExchangeException.Reason.INVALID, e);
            }
        }
    }

    /** Complete our setup with their scanned answer QR code. */
    public void qrComplete(String address, String payload) throws ExchangeException {
        qrComplete(address, payload, true);
    }

    /** Same, choosing whether the contact counts as verified. */
    public void qrComplete(String address, String payload, boolean scannedOnThisDevice) throws ExchangeException {
        // Only an answer QR code (type 3) completes our pending request.
        byte[] data = decodeQr(payload, (byte) 3);
        String key = keyFor(address);
        synchronized (lock) {
            try {
                atomically(() -> {
                    byte[] pendingBytes = store.handshake(key, 0);
                    if (pendingBytes == null) throw new ExchangeException(ExchangeException.Reason.NO_PENDING);
                    Handshake.Result result = Handshake.complete(identity(),
                            Handshake.Pending.deserialize(pendingBytes), data);
                    // The code in their answer must match the one out when our QR code was made,
                    // or our current texted code.
                    checkCodeForOurQr(key, result.peerCode, platform.clock.now() - CODE_VALID_MS);
                    pin(key, result.peerIdentityKey, scannedOnThisDevice);
                    store.putSession(key, result.session);
                    store.deleteHandshake(key, 0);
                    store.deleteHandshake(key, 1);
                    store.deleteCode(key, 1);
                    return null;
                });
            } catch (HandshakeException e) {
                throw fromHandshake(e);
            } catch (ExchangeException e) {
                throw e;
            } catch (Exception e) {
                throw new ExchangeException(ExchangeException.Reason.INVALID, e);
            }
        }
        setUpEvent(address, scannedOnThisDevice);
    }

    /** Report the finished setup: verified, or only encrypted. */
    private void setUpEvent(String address, boolean scannedHere) {
        // Verified when scanned here or when the contact was already verified; otherwise only
        // reported as encrypted.
        if (scannedHere || store.contact(keyFor(address)).verified) {
            platform.events.contactVerified(address);
        } else {
            platform.events.encryptionOn(address);
        }
    }

    /**
     * Whether our side plays the sound first: the side with the lower code does.
     * Null while either code is missing.
     */
    public Boolean soundGoesFirst(String address) {
        String key = keyFor(address);
        long since = platform.clock.now() - CODE_VALID_MS;
        byte[] ours = store.code(key, 0, since);
        byte[] theirs = theirCode(key, since);
        if (ours == null || theirs == null) return null;
        // Compared as unsigned bytes: ours starting 0x10 and theirs starting 0xF0 means our side
        // goes first.
        return Arrays.compareUnsigned(ours, theirs) < 0;
    }

    /** Check the code in their request against ours, in constant time. */
    private void checkCode(String key, byte[] code, long since) throws ExchangeException {
        byte[] own = store.code(key, 0, since);
        // MessageDigest.isEqual compares in time independent of where the bytes differ; a missing
        // code fails like a wrong one.
        if (own == null || code == null || !MessageDigest.isEqual(own, code)) {
            throw new ExchangeException(ExchangeException.Reason.WRONG_CODE);
        }
        store.deleteCode(key, 0);
    }

    /**
     * Check the code in their answer to our QR code: the code that was out when the QR code was made,
     * or our current SMS code.
     */
    private void checkCodeForOurQr(String key, byte[] code, long since) throws ExchangeException {
        byte[] sentByQr = store.code(key, 2, since);
        byte[] sentBySms = store.code(key, 0, since);
        // Either code may match, compared in constant time; both are deleted on success so they
        // cannot be used again.
        boolean ok = code != null && (sentByQr != null && MessageDigest.isEqual(sentByQr, code)
                || sentBySms != null && MessageDigest.isEqual(sentBySms, code));
        if (!ok) throw new ExchangeException(ExchangeException.Reason.WRONG_CODE);
        store.deleteCode(key, 0);
        store.deleteCode(key, 2);
    }

    private static byte[] decodeQr(String payload, byte expectedType) throws ExchangeException {
        // A QR code from another version is refused before decoding; the second decoded byte names
        // the setup step.
        if (QrCodec.fromOtherVersion(payload)) throw new ExchangeException(ExchangeException.Reason.OTHER_VERSION);
        byte[] data = QrCodec.decode(payload);
        if (data == null || data.length < 2) throw new ExchangeException(ExchangeException.Reason.NOT_A_WISP_CODE);
        if (data[1] != expectedType) throw new ExchangeException(ExchangeException.Reason.WRONG_STEP);
        return data;
    }

    // POLICY

    /** Sender names with letters and numbers shorter than eight digits. */
    public static boolean isShortCode(String address) {
        if (address == null) return true;
        // Example: "Bank" is short for its letters, "4567" for its 4 digits, and "+31 6 1234 5678"
        // is not, with 11 digits.
        return address.matches(".*[A-Za-z].*") || address.replaceAll("[^0-9]", "").length() < 8;
    }

    /** Whether sending to this address is allowed by the settings. */
    public boolean maySend(String address) {
        // Only blocks when the setting is on and the address is a short code.
        return !platform.policy.blockShortCodes() || !isShortCode(address);
    }

    /**
     * Matched from the start against the number after spaces, brackets, dashes and dots are
     * removed.
     */
    private static final Pattern PREMIUM = Pattern.compile("^(090[069]|\\+3190[069]|00(3190[069])|\\+3290|003290|\\+49900|\\+49137|0049900|\\+449|00449|\\+3389|003389).*");

    /** A phone number of at least eight digits that is not a premium-rate number. */
    public static boolean isRealPhoneNumber(String address) {
        // Only digits, plus, spaces, brackets, dashes and dots are allowed; then at least 8 digits
        // and no premium prefix.
        if (address == null || !address.matches("[+0-9 ()\\-.]+")) return false;
        String digits = address.replaceAll("[\\s()\\-.]", "");
        if (digits.replaceAll("[^0-9]", "").length() < 8) return false;
        return !PREMIUM.matcher(digits).matches();
    }

    /** Whether automatic texts to this number need the user's approval first. */
    private boolean askFirst(String address) {
        // Roaming on this number also requires approval.
        return platform.policy.askBeforeAutomaticTexts() || platform.radio.roaming(address);
    }

    /** Whether automatic texts to this number are allowed at all. */
    private boolean mayText(String address) {
        // Automatic texts need a real phone number allowed by the number rules.
        return isRealPhoneNumber(address)
                && NumberRules.matches(platform.policy.allowedNumbers(), address);
    }

    /** Check that encryption may be set up with this number. */
    private void checkExchangeNumber(String address) throws ExchangeException {
        // Same checks as mayText, but failing with a reason the UI can show.
        if (!isRealPhoneNumber(address)) {
            throw new ExchangeException(ExchangeException.Reason.NOT_A_PHONE_NUMBER);
        }
        if (!NumberRules.matches(platform.policy.allowedNumbers(), address)) {
            throw new ExchangeException(ExchangeException.Reason.NOT_ALLOWED_NUMBER);
        }
    }

    /** Whether this address is a contact, has a session or request, or is a contact's other number. */
    public boolean hasRelationWith(String address) {
        return hasRelation(keyFor(address));
    }

    private boolean hasRelation(String contactKey) {
        // Their waiting request alone does not count as a relation.
        return store.contact(contactKey) != null
                || store.hasSession(contactKey)
                || store.hasHandshake(contactKey, 0)
                || store.otherNumber(contactKey) != null;
    }

    /**
     * Send an automatic text: queued for approval when asking first, otherwise within the daily limits.
     */
    private boolean automatic(String contactKey, String address, String type, byte[] params, int pieces) {
        // Returns true when the text was sent or queued for approval, false when refused.
        if (!mayText(address)) {
            platform.log.info("Not sending " + type + ": not a regular or allowed phone number");
            return false;
        }
        if (askFirst(address)) {
            // Only ask for the pieces we still have.
            if (AUTO_RESEND.equals(type)) {
                // A queued resend only counts the requested pieces we still have; when none
                // remain, nothing is queued.
                pieces = store.availableForResend(contactKey, Frames.resendMessageId(params),
                        Frames.resendIndexes(params));
                if (pieces == 0) {
                    platform.log.info("Resend request for pieces we no longer have");
                    return false;
                }
            }
            store.queueAutomatic(address, type, params, pieces);
            platform.events.automaticTextsWaiting(address, pieces);
            return true;
        }
        long since = platform.clock.now() - DAY_MS;
        // Resends done for this contact in the past day.
        int sentOfThisType = store.automaticSince(contactKey, AUTO_RESEND, since);
        if (AUTO_RESEND.equals(type)) {
            // Resends are limited by what we sent this contact, but at least the daily limit.
            int resendBudget = Math.max(MAX_AUTOMATIC_PER_DAY, store.sentPiecesSince(contactKey, since));
            if (sentOfThisType + pieces > resendBudget) {
                platform.log.warn("Daily limit of automatic texts reached for a contact; not sending " + type, null);
                return false;
            }
        } else if (store.automaticSince(contactKey, null, since) - sentOfThisType + pieces
                > MAX_AUTOMATIC_PER_DAY) {
            platform.log.warn("Daily limit of automatic texts reached for a contact; not sending " + type, null);
            return false;
        }
        execute(contactKey, address, type, params, false);
        return true;
    }

    private void execute(String contactKey, String address, String type, byte[] params, boolean approved) {
        int sent = 0;
        switch (type) {
            case AUTO_RESEND: {
                // The request says whether masked chunks are wanted; a piece that cannot be masked
                // goes as its plain frame.
                boolean masked = Frames.resendWantsMasked(params);
                List<String> frames = new ArrayList<>();
                // Without approval, each piece is resent only a limited number of times.
                for (EngineStore.Resend piece : store.sentFramesForResend(contactKey, Frames.resendMessageId(params),
                        Frames.resendIndexes(params), approved ? Integer.MAX_VALUE : MAX_PIECE_RESENDS)) {
                    // The mask variant runs from 1 to 255: resend count 1 gives 1, count 256 gives
                    // 1 again.
                    String frame = masked ? Frames.maskedResend(piece.sms, (piece.count - 1) % 255 + 1) : null;
                    frames.add(frame != null ? frame : piece.sms);
                }
                if (!frames.isEmpty()) platform.radio.sendFrames(address, frames, -1L, 4, true);
                sent = frames.size();
                break;
            }
            case AUTO_MISSING: {
                List<String> frames = Frames.encode(4, params, random).parts;
                platform.radio.sendFrames(address, frames, -1L, 4, true);
                sent = frames.size();
                break;
            }
            default:
                platform.log.warn("Unknown automatic send " + type, null);
        }
        // The count of texts actually sent is recorded for the daily limits.
        if (sent > 0) store.recordAutomatic(contactKey, type, sent);
    }

    /** Automatic texts waiting for approval for this chat. */
    public List<PendingAutomatic> pendingAutomatic(String address) {
        String key = keyFor(address);
        List<PendingAutomatic> mine = new ArrayList<>();
        for (PendingAutomatic pending : store.pendingAutomatic()) {
            // Queued entries are matched by keyFor, so differently written forms of the same
            // number group together.
            if (keyFor(pending.address).equals(key)) mine.add(pending);
        }
        return mine;
    }

    /** Send an approved automatic text. */
    public void approveAutomatic(long id) {
        // Taking the entry removes it from the queue, so approving twice sends once; approved
        // resends skip the per-piece cap.
        PendingAutomatic taken = store.takeAutomatic(id);
        if (taken != null) {
            execute(keyFor(taken.address), taken.address, taken.kind, taken.params, true);
        }
    }
    public void denyAutomatic(long id) {
        store.takeAutomatic(id);
    }

    /**
     * Count an unencrypted message from a contact with a session.
     * @return Whether there is a session.
     */
    public boolean noteUnencryptedIncoming(String address) {
        String key = keyFor(address);
        if (!store.hasSession(key)) return false;
        synchronized (lock) {
            // The read and write happen under the lock, so concurrent increments are not lost.
            store.setPlainStreak(key, store.plainStreak(key) + 1);
            return true;
        }
    }
    /** Reset the count of unencrypted messages. */
    public void keepEncryption(String address) {
        store.setPlainStreak(keyFor(address), 0);
    }

    /**
     * The user compared the safety numbers.
     * @return Whether the given safety number matches.
     */
    public boolean markVerified(String address, String fingerprint) {
        synchronized (lock) {
            // The safety number is recomputed, so only the current one can be confirmed.
            String own = status(address).safetyNumber;
            if (own == null || !own.equals(fingerprint)) return false;
            String key = keyFor(address);
            // Verification goes to the chat's own contact, or the contact this other number is
            // linked to, or else this key.
            String contact = store.contact(key) == null
                    ? (store.otherNumber(key) == null ? key : store.otherNumber(key).contact)
                    : key;
            store.setVerified(contact);
            return true;
        }
    }

    /**
     * Drop the session and requests for this number. For a contact's other number without a session
     * of its own, only that number is forgotten.
     */
    public void reset(String address) {
        String key = keyFor(address);
        synchronized (lock) {
            atomically(() -> {
                // A number with its own session, or without a link, loses session, requests and
                // plain streak; an other number without a session only loses its link.
                if (store.hasSession(key) || store.otherNumber(key) == null) {
                    store.setPlainStreak(key, 0);
                    store.deleteSession(key);
                    store.deleteHandshake(key, 0);
                    store.deleteHandshake(key, 1);
                } else {
                    store.deleteOtherNumber(key);
                }
                return null;
            });
        }
    }

    // INTERNALS

    private long logWithText(LongSupplier insert, String plaintext, byte[] payload) {
        return logWithText(insert, plaintext, payload, null);
    }

    /** Add a transcript entry and its content in one transaction. */
    private long logWithText(LongSupplier insert, String plaintext, byte[] payload,
                             byte[] attachment) {
        try {
            // The entry and its content are stored in one transaction; an id below 0 means no row,
            // so no content is stored. Returns -1 when the store fails.
            long row = atomically(() -> {
                long id = insert.getAsLong();
                if (id >= 0) {
                    store.putBody(id, plaintext);
                    if (payload != null) store.putVoice(id, payload);
                    if (attachment != null) store.putAttachment(id, attachment);
                }
                return id;
            });
            // A new entry may fall under a timer, so the next sweep rescans.
            timersDirty = true;
            return row;
        } catch (Exception e) {
            platform.log.error("Could not store the message", e);
            return -1;
        }
    }

    /** Run the work in one store transaction. */
    private <T, X extends Exception> T atomically(EngineStore.Work<T, X> work) throws X {
        return store.transaction(work);
    }

    /** The stored address for this number, however it is written. */
    public String keyFor(String address) {
        // An exact normalized match wins; otherwise the first known address that the number rules
        // treat as the same; unknown numbers use the normalized form.
        String normalized = platform.numbers.normalize(address);
        Set<String> known = store.knownAddresses();
        if (known.contains(normalized)) return normalized;
        for (String other : known) {
            if (platform.numbers.same(other, address)) return other;
        }
        return normalized;
    }

    /** Store the contact's identity key, marking a changed key. */
    private void pin(String address, byte[] identityKey, boolean verifiedInPerson) {
        // Example: same key keeps verification; a new key sets keyChanged and clears verification
        // unless it was checked in person, which sets verified without keyChanged.
        StoredContact existing = store.contact(address);
        boolean sameKey = existing != null && java.util.Arrays.equals(existing.identityKey, identityKey);
        boolean verified = verifiedInPerson || (sameKey && existing.verified);
        boolean keyChanged = existing != null && !sameKey && !verifiedInPerson;
        store.putContact(address, identityKey, verified, keyChanged, false);
        // A changed key drops every other number linked to this contact, so they must be linked
        // again.
        if (existing != null && !sameKey) {
            // A new key: forget the other numbers linked to the old one.
            for (OtherNumber other : store.otherNumbers(address)) store.deleteOtherNumber(other.address);
        }
    }

    /**
     * No identity, or one that fails to load, becomes NO_IDENTITY.
     */
    private IdentityKeys identity() throws ExchangeException {
        if (!platform.identity.exists()) throw new ExchangeException(ExchangeException.Reason.NO_IDENTITY);
        try {
            return platform.identity.load();
        } catch (Exception e) {
            throw new ExchangeException(ExchangeException.Reason.NO_IDENTITY, e);
        }
    }

    private static ExchangeException fromHandshake(HandshakeException e) {
        // Our own key maps to OWN_CODE, an unsupported version to OTHER_VERSION, and everything
        // else to INVALID.
        ExchangeException.Reason reason = e.reason == HandshakeException.Reason.OWN_KEY
                ? ExchangeException.Reason.OWN_CODE
                : (e.reason == HandshakeException.Reason.UNSUPPORTED_VERSION
                ? ExchangeException.Reason.OTHER_VERSION : ExchangeException.Reason.INVALID);
        return new ExchangeException(reason, e);
    }

    /** Notify about another version at most once a day per contact. */
    private void noteOtherVersion(String address) {
        String contactKey = keyFor(address);
        long now = platform.clock.now();
        Long last = lastVersionNotice.get(contactKey);
        // At most once a day per contact key, counted in memory.
        if (last != null && now - last < DAY_MS) return;
        lastVersionNotice.put(contactKey, now);
        platform.events.otherVersion(address);
    }

    /**
     * Compares bytes as unsigned values in order; when one array is a prefix of the other, the
     * shorter one is smaller.
     */
    private static int compare(byte[] a, byte[] b) {
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            int d = (a[i] & 0xFF) - (b[i] & 0xFF);
            if (d != 0) return d;
        }
        return a.length - b.length;
    }
}
