/*
 * Processes one incoming message event in one of three shapes, chosen by the constructor, and
 * stores the results through the messenger's MessageStore and SmsRepository. For the two
 * messenger-backed shapes, run either records an incoming entry with its note, sealed payload and
 * marker, or turns a disappearing-timer request, agreement or withdrawal carried in a ChunkHeader
 * into a stored notice text. For the Context-backed shape, handle routes a received SMS text. It
 * tries it first as a disguised multi-line message, then as a resume, a wire frame, or a
 * newer-format or sealed frame, and otherwise stores it as ordinary text that is spam-checked and
 * notified. The caller's Runnable runs at most once per handle call, after the message is consumed
 * or stored.
 */
package app.session;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import app.asset.ContentInfo;
import app.core.ConversationKeys;
import app.core.DecodedPart;
import app.core.SmsBackupHelper;
import app.crypto.SessionKey;
import app.delegate.TaskRunnable;
import app.features.GameHelper;
import app.features.MediaEngine;
import app.features.MessageStore;
import app.features.SmsFacade;
import app.features.SmsRepository;
import nl.norlavo.wisp.crypto.Frames.Frame;
import app.math.HandshakeException;
import app.math.RatchetSession;
import app.math.ResumeProtocol;
import app.math.WireFrames;
import app.messaging.ContactNames;
import app.messaging.NotificationHelper;
import app.scam.SpamFilter;
import app.util.MathUtil;
import camera.WispSupport;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.engine.DisguiseCodec;
import nl.norlavo.wisp.sms.SmsDeliverReceiver;
import org.json.JSONException;


public final class IncomingMessageTask implements Task {
    /**
     * Set only by the constructors: 0 for the record-storing shape, 1 for the ChunkHeader shape, 2
     * for the Context shape used by handle.
     */
    public final int kind;
    /**
     * A SecureMessenger for kinds 0 and 1, and an Android Context for kind 2; run and handle cast
     * it without checking.
     */
    public final Object owner;
    public final String address;
    public final long timestamp;
    /**
     * For kind 0 it becomes the stored note, for kind 1 it is passed to storeIncoming, and in
     * handle it is the sender whose text arrived.
     */
    public final String simId;
    /**
     * Raw bytes for kinds 0 and 1, and the received SMS text for kind 2.
     */
    public final Serializable body;
    /**
     * A byte[] marker for kind 0, the ChunkHeader for kind 1, and the delivering Intent for kind
     * 2.
     */
    public final Object extra;

    /**
     * Kind 0: body is stored as the sealed payload and extra as the marker, each only when
     * non-null.
     */
    public IncomingMessageTask(SecureMessenger messenger, String address, long timestamp, String simId, byte[] body, byte[] extra) {
        this.kind = 0;
        this.owner = messenger;
        this.address = address;
        this.timestamp = timestamp;
        this.simId = simId;
        this.body = body;
        this.extra = extra;
    }

    /**
     * Kind 2: the argument order differs from the field order, and the intent is read later for
     * its subscription index.
     */
    public IncomingMessageTask(String address, Context context, String simId, String body, long timestamp, Intent intent) {
        this.kind = 2;
        this.address = address;
        this.owner = context;
        this.simId = simId;
        this.body = body;
        this.timestamp = timestamp;
        this.extra = intent;
    }

    /**
     * Kind 1: the chunk header decides which timer change is being reported.
     */
    public IncomingMessageTask(SecureMessenger messenger, String address, ChunkHeader chunkHeader, long timestamp, String simId, byte[] body) {
        this.kind = 1;
        this.owner = messenger;
        this.address = address;
        this.extra = chunkHeader;
        this.timestamp = timestamp;
        this.simId = simId;
        this.body = body;
    }

    /**
     * Returns the stored id as a Long for kind 0, which is negative when nothing was stored. For
     * other kinds it returns the notice text, or null when the header changed nothing.
     */
    @Override
    public Object run() {
        switch (kind) {
            case 0: {
                SecureMessenger messenger = (SecureMessenger) owner;
                byte[] peerPublicKey = (byte[]) body;
                byte[] isGroup = (byte[]) extra;

                MessageStore store = messenger.store;
                // Only a non-negative id gets the note, payload and marker, so a failed insert
                // leaves no partial record.
                long id = messenger.storeIncoming(timestamp, address);
                if (id >= 0) {
                    store.setNote(id, simId);
                    if (peerPublicKey != null) {
                        store.setSealedPayload(id, peerPublicKey);
                    }
                    if (isGroup != null) {
                        store.setMarker(id, isGroup);
                    }
                }
                return id;
            }

            default: {
                SecureMessenger messenger = (SecureMessenger) owner;
                ChunkHeader chunkHeader = (ChunkHeader) extra;
                byte[] matchResult = (byte[]) body;

                Settings2 settings = messenger.context;

                long now = System.currentTimeMillis();
                MessageStore store = messenger.store;
                // The type-1 list is read once, up front; the action-1 and action-3 branches
                // search it, while action 2 reads the type-0 list instead.
                ArrayList requests = store.getRequests(address, 1);
                // Going by the notice texts, action 1 is a new request from them, 2 is their
                // agreement and 3 is their withdrawal; any other value leaves the notice null.
                int action = chunkHeader.kind;
                long duration = chunkHeader.start;
                int tag = chunkHeader.flags;

                // Holds the notice text. It stays null when the header changes nothing, and then
                // nothing is stored and run returns null.
                String kgGuard = null;
                if (action != 1) {
                    if (action != 2) {
                        if (action == 3) {
                            RetryState existing = SecureMessenger.findEntryByTag(tag, requests);
                            // A withdrawal only acts on an entry whose attempt is not yet 1 or 2,
                            // and it sets the attempt to 2, so a repeated withdrawal adds no
                            // second notice.
                            if (existing != null && existing.attempt != 1 && existing.attempt != 2) {
                                store.setRequest(address, 1, existing.withAttempt(2));
                                kgGuard = "\u23f1 They withdrew their request.";
                            }
                        }
                    } else {
                        // An agreement is matched against the type-0 list, and an entry already at
                        // attempt 1 is skipped, so a duplicate agreement stays silent.
                        RetryState pending = SecureMessenger.findEntryByTag(tag, store.getRequests(address, 0));
                        if (pending != null) {
                            long signScope = pending.start;
                            int d = pending.attempt;
                            if (d != 1) {
                                // An attempt of 0 gets the plain setting description; any other
                                // attempt (not 1) gets the "already agreed" wording, where a
                                // duration of 0 means disappearing is off.
                                boolean b = d == 0;
                                store.setRequest(address, 0, pending.withAttempt(1));
                                // The timer change is recorded for either wording before the
                                // notice is built.
                                messenger.recordTimerChange(signScope, address);
                                if (b) {
                                    String butName = DisappearUtil.describeSetting(signScope);
                                    String lk = butName;
                                    kgGuard = lk;
                                } else {
                                    String removedMsg = signScope == 0
                                            ? "\u23f1 They had already agreed to your earlier request: messages no longer disappear."
                                            : MathUtil.format("\u23f1 They had already agreed to your earlier request: messages now disappear after ",
                                                    DisappearUtil.formatDuration(signScope), ".");
                                    kgGuard = removedMsg;
                                }
                            }
                        }
                    }
                } else {
                    RetryState reRetry = SecureMessenger.findEntryByTag(tag, requests);
                    // A request whose tag is already listed is a duplicate and produces no notice.
                    if (reRetry == null) {
                        RetryState latestWithoutFlush = SecureMessenger.latestSettled(requests);
                        if (latestWithoutFlush != null) {
                            // The most recent settled entry, if any, is marked with attempt 3
                            // before the new request is stored.
                            store.setRequest(address, 1, latestWithoutFlush.withAttempt(3));
                        }
                        long requestProtocolTime = chunkHeader.timestamp;
                        // The header time is in seconds, and -1 means it is absent so the SMS
                        // timestamp is used instead. For example, 1700000000 becomes 1700000000000
                        // ms.
                        long requestTime = requestProtocolTime != -1 ? requestProtocolTime * 1000 : timestamp;
                        // A request older than 86400000 ms, one day, is stored with attempt 3 and
                        // reported with its date. For example, requestTime = now - 90000000 gives
                        // 90000000 > 86400000, so it counts as old.
                        boolean turnedOff = now - requestTime > 86400000;
                        store.setRequest(address, 1, new RetryState(chunkHeader.flags, turnedOff ? 3 : 0, chunkHeader.start, now));
                        String message;
                        if (turnedOff) {
                            long plainMsg = duration;
                            ZoneId offsetText = ZoneId.systemDefault();
                            ZonedDateTime localTime = Instant.ofEpochMilli(requestTime).atZone(offsetText);
                            // The date is formed in the device's time zone, but always as an
                            // English day and short month name, whatever the device locale is.
                            DateTimeFormatter plainOffset = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH);
                            String otherHasPrivateKey = plainOffset.format(localTime);
                            // A duration of 0 means they asked to stop disappearing messages; any
                            // other value is formatted as the timer length.
                            message = plainMsg == 0
                                    ? MathUtil.format("\u23f1 They asked on ", otherHasPrivateKey, " to stop disappearing messages.")
                                    : "\u23f1 They asked on " + otherHasPrivateKey + " to make messages disappear after " + DisappearUtil.formatDuration(plainMsg) + ".";
                        } else {
                            message = DisappearUtil.describePeerSetting(duration);
                        }
                        kgGuard = message;
                    }
                }

                if (kgGuard != null) {
                    // The notice is stored as its own incoming entry, which carries the text as
                    // note and body as marker. Its timer starts from the SMS date, or 0 when no
                    // date is found, with -1 as the second value.
                    long senderValid = messenger.storeIncoming(timestamp, simId);
                    if (senderValid >= 0) {
                        store.setNote(senderValid, kgGuard);
                        store.setMarker(senderValid, matchResult);
                        MessageStore importedMessages = messenger.store;
                        Long incomingTime = SmsRepository.getMessageDate(settings.primary.context, senderValid);
                        importedMessages.setTimer(senderValid, incomingTime == null ? 0L : incomingTime, -1L);
                    }
                }
                return kgGuard;
            }
        }
    }

    /**
     * Entry point for kind 2. It consumes the text as a protocol message when it can, and
     * otherwise stores it as an SMS. Either way it ends with a notification, and the Runnable runs
     * once, when the message has been consumed or stored.
     */
    public void handle(Runnable runnable) throws JSONException {
        SecureMessenger ourCount;
        Context context = (Context) owner;
        String text = simId;
        String trimmedText = (String) body;
        long header = timestamp;
        Intent sim = (Intent) extra;
        // The disguised path is tried only when address is null, the text lacks the "#w" prefix
        // and the sender's status is encrypted.
        if (address == null && !trimmedText.startsWith("#w") && SmsFacade.getStatus(context, text).isEncrypted()) {
            // A disguised message: every line must decode to a piece
            String[] lines = trimmedText.split("\n");
            List<SecretPiece> pieces = new ArrayList<>();
            boolean allDecoded = true;
            // The first line that fails to decode stops the loop, and the whole text then falls
            // through to the frame and plain handling below.
            for (String line : lines) {
                SecretPiece piece = DisguiseCodec.decode(line.trim());
                if (piece == null) {
                    allDecoded = false;
                    break;
                }
                pieces.add(piece);
            }

            if (allDecoded) {
                List<DecodedPart> decodedParts = new ArrayList<>();
                for (int i = 0; i < pieces.size(); i++) {
                    // Pieces were added in line order without gaps, so index i pairs each piece
                    // with its own line. A piece for which no part is returned adds nothing to the
                    // list.
                    DecodedPart part = SmsBackupHelper.saveDisguisedPiece(context, text, pieces.get(i), lines[i].trim(), header);
                    if (part != null) {
                        decodedParts.add(part);
                    }
                }

                // The Runnable runs once all pieces are saved, before any part is opened.
                runnable.run();
                SmsFacade.notifyListeners();

                for (DecodedPart part : decodedParts) {
                    // Each part is opened on its own: a RuntimeException restores only that part's
                    // texts as ordinary messages, and the loop goes on.
                    try {
                        byte[] content = part.content;
                        long time = part.time;
                        int count = part.parts.size();
                        ourCount = SmsFacade.getStore(context);
                        ourCount.receiveDisguised(text, content, time, false, count);
                        SmsFacade.notifyListeners();
                    } catch (RuntimeException e) {
                        Log.e("SmsDeliverReceiver", "A disguised message couldn't be opened or stored: its texts come back as they are", e);
                        SmsDeliverReceiver.storeMessages(context, part.parts);
                    }
                }

                return;
            }
        }

        if (address == null) {
            // The subscription index is -1 when the intent lacks it, and it is used only when a
            // type-6 request is saved.
            int subscriptionIndex = sim.getIntExtra("android.telephony.extra.SUBSCRIPTION_INDEX", -1);
            ourCount = SmsFacade.getStore(context);

            // A resume: "#w" + Base64 of a 44 marker, then type 1 (57 bytes) or type 2 (53 bytes)
            byte[] resume = null;
            // A resume is recognised only with the "#w" prefix and at most 160 characters. Invalid
            // Base64 gives null, and the first decoded byte must be 44.
            if (trimmedText != null && trimmedText.startsWith("#w") && trimmedText.length() <= 160) {
                byte[] decoded;
                try {
                    decoded = Base64.getDecoder().decode(trimmedText.substring(2));
                } catch (IllegalArgumentException e) {
                    decoded = null;
                }
                if (decoded != null && decoded.length >= 2 && (decoded[0] & 0xff) == 44) {
                    byte[] candidate = Arrays.copyOfRange(decoded, 1, decoded.length);
                    byte type = candidate[0];
                    // After the 44 byte is dropped, type 1 must be exactly 57 bytes and type 2
                    // exactly 53. For example, a 58-byte decoding whose second byte is 1 is
                    // accepted as a type-1 resume.
                    if (type == 1 && candidate.length == 57 || type == 2 && candidate.length == 53) {
                        resume = candidate;
                    }
                }
            }

            boolean handled;
            if (resume == null) {
                Frame frame = WireFrames.parseFrame(trimmedText);
                if (frame != null) {
                    // The labelled block lets a frame branch set handled and leave early without
                    // reaching the later frame checks.
                    frameDone:
                    {
                        String canonical = ourCount.canonicalAddress(text);
                        // A type-8 piece carries no kind or count of its own, so it is unmasked
                        // only against the stored shape of a partial message with the same id.
                        if (frame.type == 8) {
                            // A masked chunk: unmask it with the kind and count of the message it belongs to
                            int[] partInfo = ourCount.store.getPartialShape(canonical, frame.messageId);
                            Frame unmasked = null;
                            if (partInfo != null) {
                                int partKind = partInfo[0];
                                int total = partInfo[1];
                                byte[] masked = frame.payload;
                                // Only kinds 2, 3, 4, 5, 6 and 10 may be masked, with 2 to 255
                                // pieces and an index below the total. Any other shape leaves
                                // unmasked null.
                                if (partKind >= 1 && partKind <= 10 && partKind != 1 && partKind != 7 && partKind != 9
                                        && partKind != 8 && total >= 2 && total <= 255 && frame.index < total) {
                                    // The mask is requested at the payload's length, so the XOR
                                    // loop covers every byte; the rebuilt frame takes the kind and
                                    // total from the stored shape.
                                    byte[] mask = WireFrames.maskBytes(frame.messageId, frame.index, frame.variant, masked.length);
                                    byte[] plain = new byte[mask.length];
                                    for (int i = 0; i < mask.length; i++) {
                                        plain[i] = (byte) (masked[i] ^ mask[i]);
                                    }
                                    unmasked = new Frame(partKind, true, frame.messageId, frame.index, total, 0, plain);
                                }
                            }

                            // A masked piece that matches no waiting message is still counted as
                            // handled, so it never shows up as a plain text.
                            if (unmasked == null) {
                                MediaEngine.logInfo("Masked chunk for no waiting message: ignored");
                                handled = true;
                                break frameDone;
                            }

                            MediaEngine.logInfo("Masked chunk in (resend " + frame.variant + ")");
                            frame = unmasked;
                        }

                        MediaEngine.logInfo("Frame in: type " + frame.type
                                + (frame.multipart ? " part " + (frame.index + 1) + "/" + frame.total : " single"));

                        int[] known;
                        // A piece whose type or total disagrees with what is stored for its
                        // message id is dropped as handled rather than mixed in.
                        if (frame.multipart && (known = ourCount.store.getPartialShape(canonical, frame.messageId)) != null
                                && (known[0] != frame.type || known[1] != frame.total)) {
                            MediaEngine.logWarning("Piece doesn't fit its message: ignored", null);
                            handled = true;
                        } else if (frame.type == 10) {
                            // A type-10 frame is handed whole to receiveFrame, and its result
                            // alone decides whether the text counts as handled.
                            handled = ourCount.receiveFrame(canonical, text, frame, header, WireFrames.trailingFlags(trimmedText), new SendState(false, false, false));
                        } else {
                            boolean accepted = true;
                            byte[] payload;
                            if (frame.multipart) {
                                ArrayList parts = ourCount.store.collectParts(canonical, frame);
                                // A null result means the message is still incomplete: maintenance
                                // runs now and is scheduled again after 210000 ms, and the piece
                                // counts as handled.
                                if (parts == null) {
                                    ourCount.runMaintenance();
                                    GameHelper.scheduleMaintenance(929, 210000L, ourCount.context.seventh.context);
                                    handled = true;
                                    break frameDone;
                                }

                                // The stored partial is dropped before its pieces are combined,
                                // and the first combined result becomes the payload.
                                ourCount.store.dropPartial(canonical, frame.messageId);
                                payload = (byte[]) Combinations.combine(1, parts).get(0);
                            } else {
                                payload = frame.payload;
                            }

                            int frameKind = frame.type;
                            if (frameKind == 2) {
                                accepted = ourCount.handleHandshakeInit(canonical, text, payload);
                            } else if (frameKind == 3) {
                                String[] wrongNumber = new String[1];
                                boolean completed = false;
                                // The response is applied inside one store transaction under the
                                // messenger lock. The one-element array lets SessionTask report a
                                // wrong-number case back out.
                                synchronized (ourCount.lock) {
                                    try {
                                        boolean ran = (Boolean) ourCount.store.inTransaction(new SessionTask(ourCount, canonical, payload, wrongNumber, 4));
                                        if (wrongNumber[0] != null) {
                                            ourCount.notifySetupIgnored(canonical, text, SecureMessenger.buildWrongNumberText(wrongNumber[0]));
                                        } else if (ran) {
                                            completed = true;
                                        }
                                    } catch (Exception e) {
                                        // The transaction passes a HandshakeException on unwrapped.
                                        if (e instanceof HandshakeException) {
                                            MediaEngine.logWarning("Invalid handshake RESPONSE", e);
                                            // Code 2 asks them to resend and leaves accepted true;
                                            // any other handshake code rejects the frame, and any
                                            // other exception is only logged.
                                            if (((HandshakeException) e).code == 2) {
                                                ourCount.queueResendRequest(text);
                                            } else {
                                                accepted = false;
                                            }
                                        } else {
                                            MediaEngine.logError("Could not complete handshake", e);
                                        }
                                    }
                                }

                                // Encryption is switched on only after the lock is released, and
                                // only when the transaction ran without a wrong-number report.
                                if (completed) {
                                    ourCount.context.extra.encryptionOn(text);
                                }
                            } else if (frameKind == 4) {
                                // A request for pieces needs at least 4 payload bytes. The message
                                // id is read as a 24-bit value and used to look up one matching
                                // sent frame.
                                if (payload.length >= 4) {
                                    // A request for pieces: not answered in plain for a sealed message
                                    MessageStore store = ourCount.store;
                                    int msgId = WireFrames.readUnsigned24(payload);
                                    int sentKind;
                                    synchronized (store) {
                                        try (Cursor cursor = store.dbHelper.getWritableDatabase()
                                                .query("sent_frames", new String[]{"frame"},
                                                        "address = ? AND msg_id = ?",
                                                        new String[]{canonical, String.valueOf(msgId)}, null, null, null,
                                                        "1")) {
                                            if (cursor.moveToFirst()) {
                                                Frame sent = WireFrames.parseFrame(cursor.getString(0));
                                                sentKind = sent == null ? -1 : sent.type;
                                            } else {
                                                sentKind = -1;
                                            }
                                        }
                                    }

                                    // When the matching sent frame is type 10, the request is
                                    // ignored; otherwise the resend is queued with the payload and
                                    // the count of its integers. Either way the frame is accepted.
                                    if (sentKind == 10) {
                                        MediaEngine.logInfo("Plain request for pieces of a sealed message: ignored");
                                    } else {
                                        ourCount.queueAutomaticSend(canonical, text, "resend", payload, WireFrames.toIntList(payload).size());
                                    }
                                    accepted = true;
                                } else {
                                    accepted = false;
                                }
                            } else if (frameKind == 5) {
                                // Type 5 is accepted with no further action.
                                accepted = true;
                            } else if (frameKind == 6) {
                                byte[] marker = SecureMessenger.HEADER;
                                Settings2 settings = ourCount.context;
                                // A payload that matches the header's first two bytes but not its
                                // third only triggers a resend request.
                                if (payload.length >= 3 && payload[0] == marker[0] && payload[1] == marker[1]
                                        && payload[2] != marker[2]) {
                                    ourCount.queueResendRequest(text);
                                } else {
                                    // Otherwise the payload must be exactly 11 bytes starting with
                                    // all 3 header bytes, and the remaining 8 bytes are kept as
                                    // the code.
                                    boolean matches = payload.length == 11;
                                    for (int i = 0; matches && i < 3; i++) {
                                        if (payload[i] != marker[i]) {
                                            matches = false;
                                        }
                                    }

                                    if (matches) {
                                        long now = System.currentTimeMillis();
                                        byte[] code = Arrays.copyOfRange(payload, 3, payload.length);
                                        ourCount.store.saveRequest(canonical, 1, subscriptionIndex, code, now);
                                        // A local notice is added only when no blob is found for
                                        // the last 900000 ms (15 minutes) and this address has not
                                        // been noted in that span either.
                                        if (ourCount.store.getBlobSince(0, now - 900000L, canonical) == null) {
                                            boolean sealed = SecureMessenger.isSealedFlag(code);
                                            ConcurrentHashMap failedSends = ourCount.failedSends;
                                            Long last = (Long) failedSends.get(canonical);
                                            if (last == null || now - last >= 900000L) {
                                                // Once the map holds more than 200 addresses,
                                                // expired entries are pruned before the new time is
                                                // put in.
                                                if (failedSends.size() > 200) {
                                                    failedSends.values().removeIf(new ExpiryCheck(1, now));
                                                }

                                                failedSends.put(canonical, now);
                                                LongTask notice = new LongTask(2, now, ourCount, text);
                                                // The second marker byte records which notice was
                                                // stored: 3 for the sealed wording and 2 for the
                                                // in-person one.
                                                byte mode = (byte) (sealed ? 3 : 2);
                                                ourCount.storeLocalMessage(notice,
                                                        sealed
                                                                ? "They started setting up encryption through another app \u00b7 Tap to continue"
                                                                : "They started verifying in person \u00b7 Tap to continue",
                                                        new byte[]{-16, mode});
                                                SmsFacade.notifyListeners();
                                            }
                                        }

                                        MessageStore requests = settings.quaternary;
                                        SmsFacade.notifyListeners();
                                        Context storeContext = requests.context;
                                        SecureMessenger messenger = SmsFacade.getStore(storeContext);
                                        // The security notification is shown only for an encrypted
                                        // chat. Known senders are notified every time, while
                                        // unknown ones are rate-limited per conversation key.
                                        if (messenger.buildChatState(text).isEncrypted()) {
                                            boolean shared = messenger.getSessionStatus(text).shared;
                                            if (!messenger.hasConversationState(messenger.canonicalAddress(text))
                                                    && !ContactNames.hasContact(storeContext, text)
                                                    && !SmsRepository.hasOutgoing(storeContext, SmsRepository.getThreadId(storeContext, text))) {
                                                // An unknown sender: notify at most once per 15 minutes
                                                long shownAt = System.currentTimeMillis();
                                                String key = ConversationKeys.keyFor(storeContext, text);
                                                ConcurrentHashMap shown = ourCount.handshakeNotifiedAt;
                                                Long lastShown = (Long) shown.get(key);
                                                if (lastShown == null || shownAt - lastShown >= 900000L) {
                                                    // Expired keys are pruned on each shown
                                                    // notification, so the map only keeps keys from
                                                    // recent notices.
                                                    shown.values().removeIf(new ExpiryCheck(5, shownAt));
                                                    shown.put(key, shownAt);
                                                    NotificationHelper.showFormattedSecurityNotification(storeContext, text,
                                                            storeContext.getString(shared ? R.string.notify_shared_unknown_title : R.string.notify_in_person_unknown_title),
                                                            storeContext.getString(shared ? R.string.notify_shared_unknown_body : R.string.notify_in_person_unknown_body));
                                                }
                                            } else {
                                                NotificationHelper.showFormattedSecurityNotification(storeContext, text,
                                                        storeContext.getString(shared ? R.string.notify_shared_title : R.string.notify_in_person_title),
                                                        storeContext.getString(shared ? R.string.notify_shared_body : R.string.notify_in_person_body));
                                            }
                                        }

                                        accepted = true;
                                    } else {
                                        accepted = false;
                                    }
                                }
                            } else {
                                // Any other frame type is rejected.
                                accepted = false;
                            }

                            // A rejected multipart piece is still consumed, while a rejected
                            // single frame falls through to be stored as plain text. For example,
                            // a single type-4 frame with a 3-byte payload ends up as an ordinary
                            // SMS.
                            handled = accepted || frame.multipart;
                        }
                    }
                } else {
                    // A frame of a newer format: -1 if not one, else its piece index
                    int newerPiece = -1;
                    if (trimmedText != null && trimmedText.startsWith("#w") && trimmedText.length() <= 160) {
                        byte[] raw;
                        try {
                            raw = WireFrames.decoder.decode(trimmedText.substring(2));
                        } catch (IllegalArgumentException e) {
                            raw = null;
                        }
                        if (raw != null && raw.length >= 2) {
                            byte first = raw[0];
                            if ((first & 0xff) >> 5 == 1 && (first & 0xf) > 10) {
                                // A clear 0x10 bit marks a single frame with piece index 0; a set
                                // bit marks a multipart piece whose index is read from byte 4,
                                // which needs at least 7 bytes.
                                if ((first & 0x10) == 0) {
                                    if (raw.length >= 53) {
                                        newerPiece = 0;
                                    }
                                } else if (raw.length >= 7) {
                                    newerPiece = raw[4] & 0xff;
                                }
                            }
                        }
                    }

                    if (newerPiece >= 0) {
                        ourCount.queueResendRequest(text);
                        // The local note is added only at piece index 0, and only in a
                        // conversation that already has state.
                        if (newerPiece == 0 && ourCount.hasConversationState(ourCount.canonicalAddress(text))) {
                            ourCount.storeLocalMessage(new LongTask(0, header, ourCount, text),
                                    "Sent with a newer version of Hibbem. Update Hibbem, then ask them to send it again.",
                                    null);
                        }
                        handled = true;
                    } else {
                        // A sealed frame (type 1, 7 or 9): -1 if not one, else its piece index
                        int sealedPiece = -1;
                        if (trimmedText != null && trimmedText.startsWith("#w") && trimmedText.length() <= 160) {
                            byte[] raw;
                            try {
                                raw = WireFrames.decoder.decode(trimmedText.substring(2));
                            } catch (IllegalArgumentException e) {
                                raw = null;
                            }
                            if (raw != null && raw.length >= 2) {
                                byte first = raw[0];
                                if ((first & 0xff) >> 5 == 1) {
                                    int type = first & 0xf;
                                    if (type == 1 || type == 7 || type == 9) {
                                        if ((first & 0x10) == 0) {
                                            if (raw.length >= 53) {
                                                sealedPiece = 0;
                                            }
                                        } else if (raw.length >= 7) {
                                            sealedPiece = raw[4] & 0xff;
                                        }
                                    }
                                }
                            }
                        }

                        // A text that is neither triggers a resend request only when it still
                        // looks like wire text, and it is then stored as plain SMS.
                        if (sealedPiece < 0) {
                            if (WireFrames.isWireText(trimmedText)) {
                                ourCount.queueResendRequest(text);
                            }
                            handled = false;
                        } else {
                            ourCount.queueResendRequest(text);
                            if (sealedPiece == 0 && ourCount.hasConversationState(ourCount.canonicalAddress(text))) {
                                // The unreadable placeholder is added only at piece index 0, and
                                // only for a conversation that already has state.
                                ourCount.context.secondary.addUnreadableIncoming(header, text);
                            }
                            handled = true;
                        }
                    }
                }
            } else {
                String canonical = ourCount.canonicalAddress(text);
                // A type-1 resume is their attempt to resume; any other value here is their answer
                // to our own resume.
                if (resume[0] == 1) {
                    // They resume encryption: answered unless stale, answered before or not made with our link key
                    boolean reply = false;
                    synchronized (ourCount.lock) {
                        try {
                            long nowSeconds = System.currentTimeMillis() / 1000L;
                            long sentAt = ResumeProtocol.timestampOf(resume);
                            boolean fresh = false;
                            // The send time must fall between 259200 s (3 days) before now and
                            // 86400 s after it. For example, at now = 1000000 the window is 740800
                            // to 1086400.
                            if (sentAt >= nowSeconds - 259200L && sentAt <= nowSeconds + 86400L) {
                                byte[] answered = ourCount.store.getRecord(canonical, 6);
                                // Record 6 holds the time of the last answered resume as an 8-byte
                                // long, and any other length counts as 0. Only a strictly later
                                // resume counts as fresh, so the same one is never answered twice.
                                fresh = answered == null || ResumeProtocol.timestampOf(resume)
                                        > (answered.length == 8 ? ByteBuffer.wrap(answered).getLong() : 0L);
                            }

                            if (fresh) {
                                MessageStore store = ourCount.store;
                                // The link key is a copy of the session's next header key when a
                                // session exists, and record 4 otherwise.
                                RatchetSession session = store.hasSession(canonical) ? store.loadSession(canonical) : null;
                                byte[] linkKey;
                                if (session != null) {
                                    byte[] sessionKey = session.nextHeaderKey;
                                    linkKey = sessionKey == null ? null : sessionKey.clone();
                                } else {
                                    linkKey = store.getRecord(canonical, 4);
                                }

                                if (linkKey != null && ResumeProtocol.verify(resume, linkKey)) {
                                    // Crossing resumes can happen only without a session and with
                                    // our own record 5. When their nonce compares unsigned-greater
                                    // than or equal to ours, no reply is sent.
                                    byte[] ours = ourCount.store.hasSession(canonical) ? null : ourCount.store.getRecord(canonical, 5);
                                    boolean oursWins = false;
                                    if (ours != null) {
                                        byte[] ourResume = ContentInfo.parse(ours).first;
                                        oursWins = Arrays.compareUnsigned(ResumeProtocol.nonceOf(resume), ResumeProtocol.nonceOf(ourResume)) >= 0;
                                    }

                                    if (oursWins) {
                                        MediaEngine.logInfo("Crossing resumes: ours wins, they answer it");
                                    } else {
                                        reply = true;
                                    }
                                } else {
                                    MediaEngine.logInfo(linkKey == null ? "A resume, and no link key here"
                                            : "A resume not made with our link key");
                                    // A resume that fails verification raises a notice only in a
                                    // conversation that already has state, worded by whether any
                                    // link key was found.
                                    if (ourCount.hasConversationState(canonical)) {
                                        ourCount.notifyAboutSession(canonical, text,
                                                linkKey == null
                                                        ? "They tried to continue encryption, but this phone has no key for it \u00b7 Set up again"
                                                        : "They tried to continue encryption from an old backup");
                                    }
                                }
                            } else {
                                MediaEngine.logInfo("A resume out of time, or one answered before: ignored");
                            }
                        } catch (Exception e) {
                            MediaEngine.logError("Could not read a resume", e);
                        }
                    }

                    if (reply) {
                        // The reply is queued after the lock is released.
                        ourCount.queueAutomaticSend(canonical, text, "resume", resume, 1);
                    }
                } else {
                    // Their answer to the resume we sent
                    boolean taken = false;
                    synchronized (ourCount.lock) {
                        try {
                            // An answer is taken only while no session exists and both our resume
                            // (record 5) and the link key (record 4) are stored.
                            if (!ourCount.store.hasSession(canonical)) {
                                byte[] ours = ourCount.store.getRecord(canonical, 5);
                                byte[] linkKey = ourCount.store.getRecord(canonical, 4);
                                if (ours == null || linkKey == null) {
                                    MediaEngine.logInfo("An answer to a resume we don't have: ignored");
                                } else {
                                    ContentInfo pair = ContentInfo.parse(ours);
                                    SessionKey sessionKey = null;
                                    boolean genuine = true;
                                    try {
                                        sessionKey = ResumeProtocol.answer(linkKey, pair, resume);
                                    } catch (GeneralSecurityException e) {
                                        genuine = false;
                                        MediaEngine.logInfo("An answer that isn't theirs to our resume: ignored");
                                    } finally {
                                        // The second half of the parsed pair is zero-filled
                                        // whether or not the answer verifies.
                                        Arrays.fill(pair.second, (byte) 0);
                                    }

                                    if (genuine) {
                                        // A verified answer installs the derived key through a
                                        // queued SessionTask, not inline.
                                        ourCount.enqueueTask(new SessionTask(ourCount, canonical, sessionKey, text));
                                        taken = true;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            MediaEngine.logError("Could not take the answer to our resume", e);
                        }
                    }

                    if (taken) {
                        SmsFacade.notifyListeners();
                    }
                }
                // Any resume counts as handled, even one that was ignored, so it is never stored
                // as a text.
                handled = true;
            }

            if (handled) {
                SmsFacade.notifyListeners();
            }

            // A handled text ends the method here, after listeners were notified and the Runnable
            // ran.
            if (handled) {
                runnable.run();
                return;
            }
        }

        if (address != null) {
            SmsFacade.registerSender(context, text);
        }

        // The failure counter is touched only when address is null, because the non-null test
        // short-circuits it.
        boolean knownSender = address != null || SmsFacade.incrementFailures(context, text);

        boolean secureSender;
        if (address != null) {
            secureSender = SmsFacade.getStatus(context, text).isEncrypted();
        } else {
            secureSender = knownSender;
        }

        // The Runnable runs only when the insert returned a row, so a failed insert leaves it
        // unrun.
        Uri uri = SmsRepository.insertIncoming(header, context, text, trimmedText);
        if (uri != null) {
            runnable.run();
        }

        if (knownSender && uri != null) {
            // The secure flag and the SMS count of 1 are set only when address is non-null; a
            // null-address known sender gets the flag cleared.
            MessageStore.getInstance(context).setSecure(ContentUris.parseId(uri), address != null);
            if (address != null) {
                MessageStore.getInstance(context).setSmsCount(1, ContentUris.parseId(uri));
            }

            SmsFacade.notifyListeners();
        }

        long threadId = SmsRepository.getThreadId(context, text);
        boolean spam;
        // Only stored texts from non-secure senders are spam-checked. A null input, a thrown
        // exception or a StackOverflowError leaves the text unflagged.
        if (uri != null && !secureSender) {
            SpamFilter.Result spamInput = WispSupport.checkSpam(threadId, context, text);
            boolean flagged;
            if (spamInput != null) {
                try {
                    SpamFilter.Result result = SpamFilter.check(trimmedText, spamInput.score, (LinkedHashSet) spamInput.terms);
                    if (result.score > 0) {
                        Log.i("SpamFilter", "Spam check: " + result);
                    }
                    // A score of 4 or more flags the text. For example, a score of 3 is logged but
                    // not flagged.
                    flagged = result.score >= 4;
                } catch (Exception | StackOverflowError e) {
                    Log.w("SpamFilter", "Spam check failed; shown as a normal text", e);
                    flagged = false;
                }
            } else {
                flagged = false;
            }

            spam = flagged;
        } else {
            spam = false;
        }

        // The notification is shown on every path that reaches here, even when the insert failed.
        NotificationHelper.showMessageNotification(context, threadId, text, trimmedText, false, secureSender, spam);
    }
}
