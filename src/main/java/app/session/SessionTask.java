/*
 * Bundles several message and session tasks in one class. `kind` selects the branch, and the
 * Object fields are cast to whatever types that branch expects. `timestamp()` handles kind 0 (an
 * outgoing encrypted entry plus a placeholder) and treats every other kind as a voice-note
 * placeholder. `run()` handles kind 1 (note and marker on a supplied id), kind 3 (triage of an
 * incoming setup request), kind 4 (an incoming setup answer) and every other kind (restoring a
 * session). If the fields do not match the types a branch casts, that branch throws
 * `ClassCastException`.
 */
package app.session;

import android.content.Context;

import java.util.Arrays;
import java.util.function.LongSupplier;

import app.features.MediaEngine;
import app.features.MessageStore;
import app.features.SmsFacade;
import app.handshake.ActivityHost;
import app.crypto.SessionKey;
import app.math.BackupKeyStore;
import app.math.HandshakeInit;
import app.math.HandshakeResult;
import app.math.WispHandshake;
import app.media.AppUtils;
import app.voice.VoiceNote;

public final class SessionTask implements TimestampSource, Task {
    public final int kind;
    public final Object owner;
    public final Object key;
    public final Object payload;
    public final Object extra;

    /**
     * The argument order is owner, key, extra, payload, kind. Callers must supply the types that
     * the chosen branch casts.
     */
    public SessionTask(Object owner, Object key, Object extra, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.key = key;
        this.extra = extra;
        this.payload = payload;
    }

    /**
     * Kind 5 reaches the default branch of `run()`.
     */
    public SessionTask(SecureMessenger secureMessenger, String str, SessionKey sessionKey, String str2) {
        this.kind = 5;
        this.owner = secureMessenger;
        this.key = str;
        this.payload = sessionKey;
        this.extra = str2;
    }

    public SessionTask(SecureMessenger secureMessenger, HandshakeInit setupRequest, String str, String str2) {
        this.kind = 3;
        this.owner = secureMessenger;
        this.payload = setupRequest;
        this.key = str;
        this.extra = str2;
    }

    public SessionTask(SecureMessenger secureMessenger, LongSupplier longSupplier, String str, byte[] bArr) {
        this.kind = 1;
        this.owner = secureMessenger;
        this.extra = longSupplier;
        this.key = str;
        this.payload = bArr;
    }

    @Override
    public long timestamp() {
        switch (this.kind) {
            case 0: {
                SecureMessenger secureMessenger = (SecureMessenger) this.owner;
                String str = (String) this.key;
                String str2 = (String) this.extra;
                String str3 = (String) this.payload;
                Settings2 engine = secureMessenger.context;
                // The note is attached only to a valid outgoing id. The placeholder is stored
                // regardless, and its id, not `b`, is returned.
                long b = engine.secondary.addEncryptedOutgoing(str);
                if (b >= 0) {
                    secureMessenger.store.setNote(b, str2);
                }
                return secureMessenger.storePlaceholder(str, str3, null, null);
            }
            default: {
                SecureMessenger secureMessenger = (SecureMessenger) this.owner;
                String str = (String) this.key;
                VoiceNote voiceNote = (VoiceNote) this.extra;
                byte[] bArr = (byte[]) this.payload;
                secureMessenger.getClass();
                // The voice note's label is stored as the text and the payload bytes go in the
                // third argument.
                return secureMessenger.storePlaceholder(str, voiceNote.label(), bArr, null);
            }
        }
    }

    @Override
    public Object run() {
        Object obj = this.payload;
        Object obj2 = this.key;
        switch (this.kind) {
            case 1:
                SecureMessenger secureMessenger2 = (SecureMessenger) this.owner;
                LongSupplier longSupplier = (LongSupplier) this.extra;
                String str5 = (String) obj2;
                byte[] bArr = (byte[]) obj;
                MessageStore store = secureMessenger2.store;
                // The supplier is called exactly once. A negative id is returned without any store
                // writes.
                long asLong = longSupplier.getAsLong();
                if (asLong >= 0) {
                    store.setNote(asLong, str5);
                    if (bArr != null) {
                        store.setMarker(asLong, bArr);
                    }
                }
                return Long.valueOf(asLong);
            case 3:
                SecureMessenger secureMessenger4 = (SecureMessenger) this.owner;
                String str7 = (String) obj2;
                String str8 = (String) this.extra;
                HandshakeInit setupRequest = (HandshakeInit) obj;
                Settings2 engine = secureMessenger4.context;
                byte[] bArr3 = setupRequest.encoded;
                // The digest of the encoded request detects repeats: a request seen before returns
                // null without changes.
                byte[] sha256 = SecureMessenger.sha256(bArr3);
                MessageStore messageStore = secureMessenger4.store;
                Boolean bool = null;
                boolean z = false;
                if (messageStore.isDecrypted(sha256)) {
                    MediaEngine.logInfo("Setup request seen before: ignored");
                } else {
                    // The digest is recorded before any other check, so a later copy of this
                    // request is ignored even if this one is dropped below.
                    messageStore.recordLastSeen(System.currentTimeMillis(), sha256);
                    ChatEntry entry = messageStore.getContact(str7);
                    // The request is ignored (null) when the contact is verified, was updated
                    // within the last 900000 ms, already has a session, and the request's sender
                    // key equals the stored key.
                    if (entry != null && entry.verified && entry.updatedAt >= System.currentTimeMillis() - 900000 && messageStore.hasSession(str7) && Arrays.equals(entry.key, setupRequest.senderKey)) {
                        MediaEngine.logInfo("SMS setup request ignored: sent before meeting in person");
                    } else {
                        // If our slot-0 offer already carries peer keys, the request is kept in
                        // slot 1 but FALSE tells the caller not to answer.
                        byte[] offer = messageStore.getRecord(str7, 0);
                        if (offer != null && SecureMessenger.hasPeerKeys(ActivityHost.parse(offer))) {
                            MediaEngine.logInfo("SMS setup request kept, not answered: our QR code is out");
                            messageStore.putBlob(str7, 1, bArr3);
                            bool = Boolean.FALSE;
                        } else {
                            byte[] pending = messageStore.getRecord(str7, 0);
                            if (pending != null) {
                                ActivityHost l = ActivityHost.parse(pending);
                                // An own offer without peer keys older than 345600 by
                                // `nowSeconds()` is discarded, so it takes no part in the
                                // tie-break below.
                                if (!SecureMessenger.hasPeerKeys(l) && WispHandshake.parseInit((byte[]) l.data).timestamp < secureMessenger4.nowSeconds() - 345600) {
                                    messageStore.clearFlag(str7, 0);
                                    pending = null;
                                }
                            }
                            // Both sides have offers out, so their digests decide which side
                            // answers. If ours sorts first, null is returned and the request is
                            // not stored. Example: first differing bytes 0x10 and 0x80 give 16 -
                            // 128 = -112, so the request is dropped.
                            if (pending != null) {
                                byte[] sha2562 = WispHandshake.sha256(ActivityHost.parse(pending).data);
                                byte[] sha2563 = WispHandshake.sha256(bArr3);
                                // unsigned lexicographic comparison of the two digests
                                int i = 0;
                                while (true) {
                                    if (i >= Math.min(sha2562.length, sha2563.length)) {
                                        // When one digest is a prefix of the other, the shorter
                                        // one sorts first.
                                        i = sha2562.length - sha2563.length;
                                        break;
                                    }
                                    byte b2 = sha2562[i];
                                    byte b3 = sha2563[i];
                                    int i2 = (b2 & 255) - (b3 & 255);
                                    if (i2 != 0) {
                                        i = i2;
                                        break;
                                    }
                                    i++;
                                }
                                if (i < 0) {
                                    return bool;
                                }
                                Context context = engine.extra.context;
                                // Automatic answering needs all of these: SMS exchange is allowed,
                                // the number is not in an allowed region, it is a phone number, it
                                // matches the configured numbers pattern (custom pattern defaults
                                // to ""), and the automatic sends in the last 86400000 ms plus 11
                                // come to at most 20. So 9 sends pass and 10 fail.
                                if (SmsFacade.isSmsExchangeAllowed(context) && !secureMessenger4.isAllowedRegion(str8) && SecureMessenger.isPhoneNumber(str8) && AppUtils.matchesPattern(AppUtils.getPhoneNumberPattern(SmsFacade.getNumbersRule(context), context.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).getString("numbers_custom", "")), str8) && messageStore.countAutomaticSends(str7, null, System.currentTimeMillis() - 86400000) + 11 <= 20) {
                                    String numberCode = WispHandshake.formatCode(setupRequest.recipient);
                                    if (numberCode != null) {
                                        bool = secureMessenger4.matchesOwnNumber(numberCode);
                                    }
                                    // Only an explicit FALSE from `matchesOwnNumber` blocks
                                    // answering; a missing code or a null result still counts as a
                                    // match.
                                    z = !Boolean.FALSE.equals(bool);
                                }
                                // Answering drops our own pending offer.
                                if (z) {
                                    messageStore.clearFlag(str7, 0);
                                }
                            }
                            // The request is always kept in slot 1. The result is TRUE to answer
                            // and FALSE to only store; when no offer was pending, `z` is still
                            // false here.
                            messageStore.putBlob(str7, 1, bArr3);
                            bool = z;
                        }
                    }
                }
                return bool;
            case 4:
                SecureMessenger secureMessenger5 = (SecureMessenger) this.owner;
                String str9 = (String) obj2;
                String[] strArr = (String[]) obj;
                byte[] bArr4 = (byte[]) this.extra;
                Settings2 engine3 = secureMessenger5.context;
                MessageStore messageStore2 = secureMessenger5.store;
                Boolean bool2 = Boolean.FALSE;
                // An answer only makes sense against our own slot-0 offer; without one, FALSE is
                // returned.
                byte[] offer2 = messageStore2.getRecord(str9, 0);
                if (offer2 == null) {
                    return bool2;
                }
                ActivityHost parsed = ActivityHost.parse(offer2);
                // An offer that already holds peer keys was set up in person, so an SMS answer to
                // it is rejected.
                if (SecureMessenger.hasPeerKeys(parsed)) {
                    MediaEngine.logWarning("SMS answer to an in-person setup ignored", null);
                    return bool2;
                }
                // The response is derived using the identity loaded from `BackupKeyStore`.
                HandshakeResult handshake = WispHandshake.respondToHandshake(BackupKeyStore.loadIdentity(engine3.fifth.context), parsed, bArr4);
                String formatCode = WispHandshake.formatCode(handshake.tag);
                // An answer tagged for another of our numbers is stored in slot 3 as the offer
                // digest followed by the answer bytes; for example, 32 digest bytes and 50 answer
                // bytes give 82. The code is handed back through `strArr[0]` and FALSE is
                // returned, leaving the offer in place.
                if (formatCode != null && bool2.equals(secureMessenger5.matchesOwnNumber(formatCode))) {
                    MediaEngine.logWarning("Setup answer meant for another number: kept, ours keeps waiting", null);
                    byte[] sha2564 = WispHandshake.sha256(parsed.data);
                    byte[] copyOf = Arrays.copyOf(sha2564, sha2564.length + bArr4.length);
                    System.arraycopy(bArr4, 0, copyOf, sha2564.length, bArr4.length);
                    messageStore2.putBlob(str9, 3, copyOf);
                    strArr[0] = formatCode;
                    return bool2;
                }
                // Success path: saves the peer identity as unverified and the new session, clears
                // slots 0 and 3, resets three flags, zeroes the counter and returns TRUE.
                secureMessenger5.saveSession(str9, handshake.identityKey, false);
                messageStore2.saveSession(str9, handshake.session);
                messageStore2.clearFlag(str9, 0);
                messageStore2.clearFlag(str9, 3);
                messageStore2.resetFlag(str9, 0);
                messageStore2.resetFlag(str9, 2);
                messageStore2.resetFlag(str9, 1);
                messageStore2.setCounter(str9, 0);
                return Boolean.TRUE;
            default:
                SecureMessenger secureMessenger6 = (SecureMessenger) this.owner;
                String str10 = (String) obj2;
                SessionKey sessionKey = (SessionKey) obj;
                String str11 = (String) this.extra;
                MessageStore messageStore3 = secureMessenger6.store;
                // Same steps as `EncryptionTask.run`, minus the slot-6 timestamp, and the notice
                // uses content id kind 5 instead of 2.
                messageStore3.saveSession(str10, sessionKey.session);
                messageStore3.clearFlag(str10, 4);
                messageStore3.clearFlag(str10, 5);
                messageStore3.setCounter(str10, 0);
                secureMessenger6.storeLocalMessage(new ContentIdSupplier(secureMessenger6, str11, 5), "Encryption continued after a restore", new byte[]{-16});
                return null;
        }
    }
}
