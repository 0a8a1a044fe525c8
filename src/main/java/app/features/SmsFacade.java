/*
 * Static entry point between the app's screens and one shared SecureMessenger, built lazily by
 * getStore and reached by every method here. Most methods map a raw address to its canonical form,
 * read or change the messenger's MessageStore under the messenger's lock, and hand sending to
 * sendFrames, sendOrQueue or the tertiary IdGenerator. Settings are read from the "wisp_settings"
 * shared preferences. Any change the screens must show ends in notifyListeners, which runs every
 * Runnable registered through addListener or register.
 */
package app.features;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import app.attachment.Attachment;

import codec.Compressor;

import app.game.GameType;

import nl.norlavo.wisp.crypto.Frames.Frame;
import app.math.ResumeProtocol;
import app.asset.ContentInfo;
import app.math.WireFrames;
import app.math.WispHandshake;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import app.handshake.ActivityHost;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.compress.TextModel;
import nl.norlavo.wisp.engine.DisguiseCodec;
import nl.norlavo.wisp.sms.SmsSentReceiver;
import nl.norlavo.wisp.ui.QrExchangeActivity;

import app.messaging.NotificationHelper;

import app.session.BundleParser;
import app.session.CallbackHandler;
import app.session.ChatEntry;
import app.session.ChunkInfo;
import app.session.CodedException;
import app.session.CompositeKey;
import app.session.ContentIdSupplier;
import app.session.DisappearUtil;
import app.session.Header;
import app.session.ListRecord;
import app.session.MessageMatcher;
import app.session.SecureMessenger;
import app.session.SessionResetTask;
import app.session.SessionSetupTask;
import app.session.SessionTask;
import app.session.SetupState;
import app.session.Settings2;
import app.session.IdGenerator;
import app.session.TextSplitter;
import app.session.TimedFlag;
import app.session.TransmitTask;
import app.session.Validity;

import app.core.ConversationKeys;
import app.core.SmsSender;

import app.math.BackupKeyStore;

import app.util.MathUtil;

import app.voice.VoiceNote;

public abstract class SmsFacade {

    /**
     * Written once by getStore and read without a lock, so it is volatile; the volatile write
     * makes a fully built messenger visible to threads that see a non-null value.
     */
    public static volatile SecureMessenger store;
    /**
     * A copy-on-write list, so notifyListeners walks a snapshot: a listener may add or remove
     * listeners while it runs without disturbing the loop in progress.
     */
    public static final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();

    /**
     * Double-checked creation: the fast path returns the cached messenger with no lock. The slow
     * path checks again inside the class lock, so two threads arriving together build only one
     * messenger. Every caller shares that one instance and its lock, timerLock and store.
     */
    public static SecureMessenger getStore(Context context) {
        SecureMessenger created;
        SecureMessenger temp = store;
        if (temp != null) {
            return temp;
        }
        synchronized (SmsFacade.class) {
            if (store == null) {
                store = new SecureMessenger(GameHelper.createProcessor(context), new SecureRandom());
            }
            created = store;
        }
        return created;
    }

    /**
     * Queues a setup task (mode 2) for the canonical address under the messenger lock, then tells
     * listeners so the chat can show the new state.
     */
    public static void resetEncryption(Context context, String str) {
        SecureMessenger store = getStore(context);
        String canonicalAddress = store.canonicalAddress(str);
        synchronized (store.lock) {
            store.enqueueTask(new SessionSetupTask(store, canonicalAddress, str, 2));
        }
        notifyListeners();
        notifyListeners();
    }

    /**
     * Queues a reset task (mode 1) under the same lock that setup tasks use, so it is ordered with
     * them; unlike resetEncryption it does not notify listeners.
     */
    public static void cancelSetup(Context context, String address) {
        SecureMessenger store = getStore(context);
        String canonicalAddress = store.canonicalAddress(address);
        synchronized (store.lock) {
            store.enqueueTask(new SessionResetTask(store, canonicalAddress, 1));
        }
    }

    public static void addListener(Runnable runnable) {
        listeners.add(runnable);
    }

    /**
     * Runs listeners on the caller's thread, in the order they were added. A listener that throws
     * stops the rest from running.
     */
    public static void notifyListeners() {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            ((Runnable) it.next()).run();
        }
    }

    public static void removeListener(Runnable runnable) {
        listeners.remove(runnable);
    }

    /**
     * Starts the disappearing-message clock for entries that were not yet marked. It skips entries
     * that are enabled, whose reader id has no duration in the conversation's timer changes, or
     * that already have a timer mark. The others get "now" as their start. Returns early when the
     * conversation never changed a timer.
     */
    public static void updateThread(Context context, String origin, ArrayList chatEntries) {
        SecureMessenger store = getStore(context);
        String canonical = store.canonicalAddress(origin);
        ArrayList timedMessages = store.store.getTimerChanges(canonical);
        if (timedMessages.isEmpty()) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        boolean timers = false;
        // Marks are checked and written under the messenger lock, so two calls for the same
        // entries set each start time only once.
        synchronized (store.lock) {
            Iterator it = chatEntries.iterator();
            while (it.hasNext()) {
                TimedFlag entry = (TimedFlag) it.next();
                if (!entry.enabled && DisappearUtil.lookupDuration(timedMessages, entry.endTime) != 0L && store.store.getTimerMark(entry.startTime, entry.endTime) == null) {
                    store.store.setTimer(entry.startTime, entry.endTime, currentTimeMillis);
                    timers = true;
                }
            }
        }

        // The purge runs only when at least one new mark was written. It runs outside the
        // messenger lock but under timerLock, which serialises purges.
        if (timers) {
            store.timersDirty = true;
            synchronized (store.timerLock) {
                store.deleteExpiredMessages();
            }
        }
    }

    /**
     * Returns the ids (startTime) of entries whose disappearing time has passed, without changing
     * anything. An empty timer history gives the shared empty set at once.
     */
    public static Set getReadyIds(Context context, String origin, ArrayList chatEntries) {
        SecureMessenger store = getStore(context);
        MessageStore messageStore = store.store;
        ArrayList timedMessages = messageStore.getTimerChanges(store.canonicalAddress(origin));
        if (timedMessages.isEmpty()) {
            return Collections.EMPTY_SET;
        }
        long currentTimeMillis = System.currentTimeMillis();
        HashSet expiredMessages = new HashSet();
        Iterator it = chatEntries.iterator();
        while (it.hasNext()) {
            TimedFlag entry = (TimedFlag) it.next();
            long msgId = entry.startTime;
            long readerId = entry.endTime;
            if (DisappearUtil.lookupDuration(timedMessages, readerId) != 0L) {
                // A negative expiry is skipped by the check below. For example, expiry 5000 with
                // now 6000 adds the id, expiry 7000 does not yet.
                long expiry = DisappearUtil.resolveExpiry(timedMessages, readerId, entry.enabled, messageStore.getTimerMark(msgId, readerId));
                if (expiry >= 0L && expiry <= currentTimeMillis) {
                    expiredMessages.add(msgId);
                }
            }
        }
        return expiredMessages;
    }

    public static ListRecord getStatus(Context context, String origin) {
        return getStore(context).buildChatState(origin);
    }

    /**
     * Returns a code from 1 to 8, tested in this order, and the first match wins. A pending
     * request that is not active gives 3 if we sent it, otherwise 2. A slot-1 record gives 4. A
     * provisional session gives 7. A slot-0 setup without peer keys gives 5.
     */
    public static int getSetupState(Context context, String address) {
        SecureMessenger store = getStore(context);
        MessageStore messageStore = store.store;
        String canonicalAddress = store.canonicalAddress(address);
        SetupState sessionStatus = store.getSessionStatus(address);
        if (sessionStatus.waiting && !sessionStatus.active) {
            return sessionStatus.sentByUs ? 3 : 2;
        }
        if (messageStore.hasRecord(canonicalAddress, 1)) {
            return 4;
        }
        if (store.loadProvisionalSession(canonicalAddress) != null) {
            return 7;
        }
        // A slot-0 record that fails to parse is ignored, and the checks go on to the final line.
        try {
            byte[] blob = messageStore.getRecord(canonicalAddress, 0);
            if (blob != null && !SecureMessenger.hasPeerKeys(ActivityHost.parse(blob))) {
                return 5;
            }
        } catch (Exception e) {
        }
        // When nothing above matched: a fresh session gives 5, a stale setup gives 6, a stored
        // session together with a slot-10 record gives 8, and anything else gives 1.
        return !store.hasFreshSession(address) ? store.isStaleSetup(address) ? 6 : messageStore.hasSession(canonicalAddress) && messageStore.hasRecord(canonicalAddress, 10) ? 8 : 1 : 5;
    }

    public static boolean isAskBeforeAutomatic(Context context) {
        // Defaults to true when the setting was never written.
        return MathUtil.getBooleanPref(context, "wisp_settings", 0, "ask_before_automatic", true);
    }

    public static String getNumbersRule(Context context) {
        // Defaults to "all" when unset.
        return context.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).getString("numbers_rule", "all");
    }

    /**
     * Three-way answer based on the last 15 minutes (900,000 ms). It gives null when no slot-0
     * request or no recent item falls in that window. It gives FALSE as soon as any recent item
     * compares unsigned at or below the request, and TRUE when every item is greater. For example,
     * items {0x05} and {0x09} against request {0x07} give FALSE, because 0x05 ≤ 0x07.
     */
    public static Boolean checkRecentRequest(Context context, String address) {
        Boolean value = null;
        SecureMessenger store = getStore(context);
        String canonicalAddress = store.canonicalAddress(address);
        long cutoff = System.currentTimeMillis() - 900000L;
        MessageStore messageStore = store.store;
        byte[] recentRequest = messageStore.getBlobSince(0, cutoff, canonicalAddress);
        ArrayList recentItems = store.getRecentItems(cutoff, canonicalAddress);
        if (recentRequest != null && !recentItems.isEmpty()) {
            Iterator it = recentItems.iterator();
            while (it.hasNext()) {
                if (Arrays.compareUnsigned((byte[]) it.next(), recentRequest) <= 0) {
                    return Boolean.FALSE;
                }
            }
            value = Boolean.TRUE;
        }
        return value;
    }

    /**
     * Begins a key exchange by plain SMS. It fails with code 13 when "allow_sms_exchange" is off
     * (the default), and checkSendable can reject the address before any state is written.
     */
    public static void startSmsExchange(Context context, String address) throws CodedException {
        SecureMessenger secureMessenger = getStore(context);
        if (!isSmsExchangeAllowed(secureMessenger.context.extra.context)) {
            throw new CodedException(13);
        }
        secureMessenger.checkSendable(address);
        String canonicalAddress = secureMessenger.canonicalAddress(address);
        MediaEngine.logInfo("Starting SMS exchange");
        ActivityHost createInit = WispHandshake.startHandshake(secureMessenger.getIdentity(), Collections.EMPTY_LIST, secureMessenger.numberToKey(address), secureMessenger.nowSeconds(), secureMessenger.random);
        // The init message is stored in slot 0 before any SMS leaves. A storage failure becomes
        // code 5 and nothing is sent.
        try {
            secureMessenger.store.putBlob(canonicalAddress, 0, createInit.encode());
        } catch (Exception e) {
            throw new CodedException(5, e);
        }
        secureMessenger.sendHandshakeSms(canonicalAddress, address, 2, createInit.data, false);
        secureMessenger.notifyAboutSession(canonicalAddress, address, "You asked to set up encryption over SMS");
    }

    /**
     * Adds a local-only line to the conversation, tagged with a single marker byte. Failures are
     * logged with only the exception's class name and are not thrown.
     */
    public static void addLine(Context context, String address, String text) {
        try {
            SecureMessenger store = getStore(context);
            store.storeLocalMessage(new ContentIdSupplier(store, address, 1), text, new byte[]{-16});
            notifyListeners();
        } catch (Exception e) {
            Log.w("SecureMessaging", "Could not add a line: " + e.getClass().getSimpleName());
        }
    }

    public static void confirmKeyExchange(Context context, String address, MessageMatcher messageMatcher) {
        SecureMessenger store = getStore(context);
        if (store.allowsSending(address)) {
            String canonicalAddress = store.canonicalAddress(address);
            if (store.resolveSessionAddress(canonicalAddress) != null && store.sendFrames(address, canonicalAddress, null, new CallbackHandler(0), messageMatcher, true, false, null) == 1) {
                notifyListeners();
            }
        }
    }

    /**
     * The deleted status is read before sending, because sending can change the chat state. The
     * game text is applied only when it was set beforehand.
     */
    public static void sendMessage(Context context, String origin, String text) {
        boolean temp = SmsFacade.getStatus(context, origin).isDeleted();
        SecureMessenger iMessagePiece = getStore(context);
        Settings2 settings = iMessagePiece.context;
        if (!iMessagePiece.allowsSending(origin)) {
            MediaEngine.logInfo("Not sending to a short code: blocked by the settings");
        } else {
            byte[] encoded = DisguiseCodec.encode(text, isCompressTexts(settings.extra.context));
            // The encoded text plus 53 bytes of overhead must fit in 600, so payloads up to 547
            // bytes are sent. Longer ones are dropped with no error, but listeners are still
            // notified below.
            if (encoded.length + 53 <= 600) {
                // The setup task (mode 0) keeps the text so the send can be retried once a session
                // exists; handleAutomaticResult then acts on the result code.
                int sendResult = iMessagePiece.sendFrames(origin, iMessagePiece.canonicalAddress(origin), encoded, new SessionSetupTask(iMessagePiece, origin, text, 0), null, false, true, null);
                iMessagePiece.handleAutomaticResult(sendResult, origin, text);
                if (temp) {
                    GameHelper.applyGameText(context, origin, text, false);
                }
            }
        }
        notifyListeners();
    }

    /**
     * Same deleted-status check as sendMessage, but the game text is applied only when sendTextTo
     * reports success.
     */
    public static boolean deliverMessage(Context context, String origin, String sender, MessageMatcher matcher) {
        boolean z = getStatus(context, origin).isDeleted();
        boolean sendTextTo = getStore(context).sendTextTo(origin, sender, matcher);
        if (sendTextTo && z) {
            GameHelper.applyGameText(context, origin, sender, false);
        }
        return sendTextTo;
    }

    /**
     * Handles one held outgoing message. With a matcher, it is handed over for local delivery.
     * Without one, a parsable frame is sent through the tertiary IdGenerator, if sending is
     * allowed. In either case the message is then removed from the held list. It returns false,
     * and the held list stays as it was, when local delivery fails or when there is no matcher and
     * no frame can be sent.
     */
    public static boolean deliverLocally(Context context, String origin, DraftKey draftKey, MessageMatcher messageMatcher) {
        SecureMessenger back = getStore(context);
        long threadId = draftKey.threadId;
        String body = draftKey.address;
        Settings2 settings = back.context;
        Frame frame = WireFrames.parseFrame(body);
        boolean hasWaiting = true;
        if (messageMatcher != null) {
            // A single-part or unparsable body counts as part 0 of 1 for the matcher.
            boolean multipart = frame != null && frame.multipart;
            int partIndex = multipart ? frame.index : 0;
            int partCount = multipart ? frame.total : 1;
            boolean delivered;
            try {
                delivered = messageMatcher.matches(partIndex, partCount, origin, body);
            } catch (RuntimeException e) {
                MediaEngine.logWarning("Local delivery failed", e);
                delivered = false;
            }
            if (delivered) {
                // Only the last part of a multipart message releases the held entry
                if (!multipart || frame.index + 1 == frame.total) {
                    settings.secondary.deliveredLocally(threadId);
                }
            } else {
                hasWaiting = false;
            }
        } else if (frame != null && back.allowsSending(origin)) {
            IdGenerator tertiary = settings.tertiary;
            tertiary.sendFrames(origin, List.of(body), threadId, frame.type, false);
        } else {
            hasWaiting = false;
        }
        if (hasWaiting) {
            // The held list is read and rewritten under the SmsRepository class lock, so parallel
            // deliveries do not overwrite each other's removals.
            synchronized (SmsRepository.class) {
                StringBuilder stringBuilder = new StringBuilder();
                ArrayList draftKeyList = SmsRepository.loadHeldMessages(context, origin);

                // Rebuilds the list as "threadId<TAB>address" lines, leaving out every entry equal
                // to this one in both thread id and body text, duplicates included.
                for (Object aDraftKeyList : draftKeyList) {
                    DraftKey expanded = (DraftKey) aDraftKeyList;
                    if (expanded.threadId != draftKey.threadId || !expanded.address.equals(draftKey.address)) {
                        stringBuilder.append(expanded.threadId).append('\t').append(expanded.address).append('\n');
                    }
                }
                String heldKey = ConversationKeys.keyFor(context, origin);
                // An empty result removes the key instead of storing an empty string.
                if (stringBuilder.length() == 0) {
                    context.getApplicationContext().getSharedPreferences("wisp_held", Context.MODE_PRIVATE).edit().remove(heldKey).apply();
                } else {
                    context.getApplicationContext().getSharedPreferences("wisp_held", Context.MODE_PRIVATE).edit().putString(heldKey, stringBuilder.toString()).apply();
                }
                notifyListeners();
            }
            return hasWaiting;
        }
        return hasWaiting;
    }

    /**
     * Sends text as compressed "#w" frames, one SMS per part, unless compression would need more
     * messages than plain text.
     */
    public static void sendPlainCompressed(Context context, String address, String text) {
        if (!getStore(context).allowsSending(address)) {
            return;
        }
        // Fall back to a normal SMS when compressing would need more messages
        if (Math.max(1, SmsMessage.calculateLength(text, false)[0]) < TextSplitter.split(text).size()) {
            SmsSender.sendPlain(context, address, text, getStatus(context, address).isDeleted());
            notifyListeners();
            return;
        }
        ArrayList parts = TextSplitter.split(text);
        Iterator it = parts.iterator();
        while (it.hasNext()) {
            String partText = (String) it.next();
            byte[] packed = TextSplitter.encode(partText);
            // Each packed part may hold at most 116 bytes, so the frame below is at most 118. An
            // oversized part throws after the earlier parts have already been sent.
            if (packed.length > 116) {
                throw new IllegalArgumentException("A part doesn't fit one SMS");
            }
            // The frame is a two-byte header (a fixed type byte, then the text model's order)
            // followed by the packed bytes.
            byte[] frame = new byte[packed.length + 2];
            frame[0] = 43;
            frame[1] = (byte) TextModel.getInstance().order;
            System.arraycopy(packed, 0, frame, 2, packed.length);
            String body = "#w" + TextSplitter.ENCODER.encodeToString(frame);
            Context applicationContext = context.getApplicationContext();
            // The visible copy in the SMS store holds the readable part text, not the wire body.
            // When a row was created it is flagged secure with a count of 1.
            Uri uri = SmsRepository.insertOutgoing(applicationContext, address, partText);
            if (uri != null) {
                long messageId = ContentUris.parseId(uri);
                MessageStore.getInstance(applicationContext).setSecure(messageId, true);
                MessageStore.getInstance(applicationContext).setSmsCount(1, messageId);
            }
            SmsManager manager = SmsSender.smsManagerFor(applicationContext, address);
            ArrayList<String> bodies = new ArrayList<>(List.of(body));
            try {
                int subscriptionId = BackupKeyStore.subscriptionIdFor(applicationContext, address);
                ArrayList<PendingIntent> sentIntents = new ArrayList<>(1);
                sentIntents.add(SmsSender.sentIntent(applicationContext, uri, false, subscriptionId));
                ArrayList<PendingIntent> deliveryIntents = new ArrayList<>(1);
                deliveryIntents.add(SmsSender.deliveryIntent(applicationContext, uri, 1, 0));
                // The single body goes through the multipart API so the sent and delivery intents
                // apply. Any exception marks the row failed with -1 rather than throwing.
                manager.sendMultipartTextMessage(address, null, bodies, sentIntents, deliveryIntents);
            } catch (Exception e) {
                Log.e("SmsSender", "sendMultipartTextMessage failed", e);
                SmsSentReceiver.markFailed(applicationContext, uri, -1);
            }
            SmsSender.afterSend(applicationContext);
        }
        notifyListeners();
    }

    /** Whether the contact's identity key is verified; null when there is no key for it. */
    public static Boolean isVerified(Context context, String address) {
        SecureMessenger store = getStore(context);
        ChatEntry entry = store.store.getContact(store.canonicalAddress(address));
        return entry == null ? null : Boolean.valueOf(entry.verified);
    }

    /**
     * Marks a readable text from the sender: for the next week, texts to them may go readable too.
     */
    public static void registerSender(Context context, String address) {
        // Stores the cutoff as epoch milliseconds: now plus 604,800,000 ms.
        context.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).edit()
                .putLong("readable_until:" + ConversationKeys.keyFor(context, address), System.currentTimeMillis() + 604800000L)
                .apply();
    }

    public static boolean isSmsExchangeAllowed(Context context) {
        // Off unless the user turned it on.
        return MathUtil.getBooleanPref(context, "wisp_settings", 0, "allow_sms_exchange", false);
    }

    public static boolean isCompressTexts(Context context) {
        // On unless the user turned it off.
        return MathUtil.getBooleanPref(context, "wisp_settings", 0, "compress_texts", true);
    }

    /**
     * Returns every stored header when the conversation has state. Otherwise it returns only
     * headers of type 2, in their stored order.
     */
    public static ArrayList getPendingRequests(Context context, String address) {
        SecureMessenger iMessagePiece = getStore(context);
        MessageStore messageStore = iMessagePiece.store;
        String canonicalAddress = iMessagePiece.canonicalAddress(address);
        if (iMessagePiece.hasConversationState(canonicalAddress)) {
            return messageStore.getHeaders(canonicalAddress);
        }
        ArrayList out = new ArrayList();

        for (Object header : messageStore.getHeaders(canonicalAddress)) {
            if (((Header) header).type == 2) {
                out.add(header);
            }
        }
        return out;
    }

    /**
     * Clears the slot-0 flag for the address and refreshes listeners.
     */
    public static void clearSetup(Context context, String address) {
        SecureMessenger store = getStore(context);
        store.store.clearFlag(store.canonicalAddress(address), 0);
        notifyListeners();
    }

    /**
     * Starts a setup and decides whether it should reset. A slot-0 blob from the last 30 seconds
     * fails with code 12, which stops repeated taps from sending twice.
     */
    public static void requestExchange(Context context, String address, boolean resetSession) throws CodedException {
        SecureMessenger back = getStore(context);
        String canonical = back.canonicalAddress(address);
        MessageStore store = back.store;
        long cutoff = System.currentTimeMillis() - 30000L;
        if (store.getBlobSince(0, cutoff, canonical) != null) {
            throw new CodedException(12);
        }

        long resetCutoff = System.currentTimeMillis() - 3600000L;
        byte[] replyWire = store.getBlobSince(0, resetCutoff, canonical);
        // With resetSession it resets unless our side sent the pending request. Without it, it
        // resets only when a slot-0 blob from the last hour carries the sealed flag.
        boolean shouldReset = resetSession
                ? !back.getSessionStatus(address).sentByUs
                : (replyWire != null && SecureMessenger.isSealedFlag(replyWire));
        back.startSetup(address, shouldReset);
    }

    /**
     * Resumes an earlier exchange by sending a resume ticket. It does nothing when a session
     * already exists and fails with code 4 when there is no slot-4 record to base the ticket on.
     */
    public static void continueExchange(Context context, String address) throws CodedException {
        SecureMessenger store = getStore(context);
        store.checkSendable(address);
        String canonicalAddress = store.canonicalAddress(address);
        String sessionId;
        synchronized (store.lock) {
            try {
                if (store.store.hasSession(canonicalAddress)) {
                    return;
                }
                byte[] blob = store.store.getRecord(canonicalAddress, 4);
                if (blob == null) {
                    throw new CodedException(4);
                }
                byte[] blob2 = store.store.getRecord(canonicalAddress, 5);
                ContentInfo parseStored = blob2 == null ? null : ContentInfo.parse(blob2);
                long currentTimeMillis = System.currentTimeMillis();
                // Renew the resume ticket once it is older than two days
                if (parseStored == null || currentTimeMillis - ResumeProtocol.timestampOf(parseStored.first) * 1000L > 172800000L) {
                    parseStored = ResumeProtocol.createResumeTicket(blob, currentTimeMillis / 1000L, store.random);
                    store.store.putBlob(canonicalAddress, 5, parseStored.encode());
                }
                sessionId = ResumeProtocol.wireText(parseStored.first);

                // The ticket's second part is zeroed once the wire text is taken. Only the encoded
                // copy in slot 5 keeps it.
                Arrays.fill(parseStored.second, (byte) 0);
            } catch (CodedException e) {
                throw e;
            } catch (Exception e) {
                MediaEngine.logError("Could not start continuing", e);
                throw new CodedException(5, e);
            }
        }
        // Sent after the lock is released, with thread id -1 and frame type 12.
        store.context.tertiary.sendFrames(address, Collections.singletonList(sessionId), -1L, 12, false);
        notifyListeners();
    }

    /**
     * Payload layout: byte 0 is 1, byte 1 is the mode, bytes 2 and 3 are the frame count
     * big-endian (low 16 bits), and the voice data follows. For example, 300 frames gives 0x01 and
     * 0x2C. The result is true only when sendOrQueue returns 1.
     */
    public static boolean sendKeyInfo(Context activity, String QrInfo, VoiceNote VoiceInfo, MessageMatcher matcher) {
        SecureMessenger store = getStore(activity);
        if (!store.allowsSending(QrInfo)) {
            return false;
        }
        byte[] data = VoiceInfo.data;
        byte[] payload = new byte[data.length + 4];
        payload[0] = 1;
        payload[1] = (byte) VoiceInfo.mode;
        int v = VoiceInfo.frameCount;
        payload[2] = (byte) (v >> 8);
        payload[3] = (byte) v;
        System.arraycopy(data, 0, payload, 4, data.length);
        return store.sendOrQueue(QrInfo, store.canonicalAddress(QrInfo), Compressor.wrap(7, payload), new SessionTask(store, QrInfo, VoiceInfo, payload, 2), matcher) == 1;
    }

    public static int getVoiceMode(Context context) {
        // Defaults to 8 when unset.
        return context.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).getInt("voice_mode", 8);
    }

    public static boolean isVoiceNotesEnabled(Context context) {
        return MathUtil.getBooleanPref(context, "wisp_settings", 0, "voice_notes", true);
    }

    /**
     * Encrypts one text and returns the SMS bodies that sendFrames placed in the list. It returns
     * null when sending is blocked, no session address resolves, the disguised payload is over the
     * 547-byte limit, or the send result is not 1.
     */
    public static ArrayList buildMessages(Context context, String origin, String sender, boolean forbid) {
        SecureMessenger store = getStore(context);
        Settings2 settings = store.context;
        ArrayList orderedMessages = null;
        if (store.allowsSending(origin)) {
            String canonical = store.canonicalAddress(origin);
            if (store.resolveSessionAddress(canonical) != null) {
                ArrayList out = new ArrayList();
                if (forbid) {
                    // With forbid the text is disguise-encoded (setup task mode 3). Otherwise it
                    // is a compressed attachment or plain bytes (mode 4), and this path has no
                    // size check here.
                    byte[] textPayload = DisguiseCodec.encode(sender, isCompressTexts(settings.extra.context));
                    if (textPayload.length + 53 <= 600) {
                        int result = store.sendFrames(origin, canonical, textPayload, new SessionSetupTask(store, origin, sender, 3), null, false, true, out);
                        if (result == 1) {
                            orderedMessages = out;
                        }
                    }
                } else {
                    Attachment attachment = isCompressTexts(settings.extra.context) ? Attachment.compressText(sender) : null;
                    byte[] attBytes = attachment != null ? attachment.toBytes() : Compressor.plainBytes(sender);
                    int result = store.sendFrames(origin, canonical, attBytes, new SessionSetupTask(store, origin, sender, 4), null, false, false, out);
                    if (result == 1) {
                        orderedMessages = out;
                    }
                }
            }
        }
        if (orderedMessages != null) {
            GameHelper.applyGameText(context, origin, sender, false);
        }
        notifyListeners();
        return orderedMessages;
    }

    /**
     * Sends a text that refers to an earlier message. The task keeps a four-byte marker: 11, then
     * the first three bytes of referenceEmoji, so referenceEmoji needs at least three bytes or
     * arraycopy throws. The game text is applied only when sendOrQueue returns 1.
     */
    public static void sendWithReference(Context context, String phone, String reference, byte[] referenceEmoji, MessageMatcher matcher) {
        SecureMessenger iMessagePiece = getStore(context);
        if (!iMessagePiece.allowsSending(phone)) {
            return;
        }
        String addr = iMessagePiece.canonicalAddress(phone);
        if (iMessagePiece.resolveSessionAddress(addr) == null) {
            return;
        }
        byte[] set = new byte[4];
        set[0] = 11;
        System.arraycopy(referenceEmoji, 0, set, 1, 3);
        int result = iMessagePiece.sendOrQueue(phone, addr, SecureMessenger.packTextAndKey(reference, referenceEmoji), new TransmitTask(iMessagePiece, phone, reference, set, 0), matcher);
        if (result != 1) {
            return;
        }
        GameHelper.applyGameText(context, phone, reference, false);
    }

    /**
     * Lists the addresses of one contact. With no contact record, a linked session in state 3
     * points to the owning address; otherwise the result is an unmodifiable one-element list
     * holding the canonical address.
     */
    public static List getContacts(Context context, String phone) {
        SecureMessenger back = getStore(context);
        String canonical = back.canonicalAddress(phone);
        MessageStore store = back.store;
        ChatEntry session = store.getContact(canonical);
        if (session == null) {
            Validity validity = store.getLinkedSession(canonical);
            if (validity == null || validity.state != 3) {
                List result = new ArrayList();
                result.add(canonical);
                return Collections.unmodifiableList(result);
            }
            canonical = validity.address;
        }
        // The owning address comes first, then every number linked in state 3, each only once, in
        // the order findSessions returns them.
        ArrayList contacts = new ArrayList();
        String cacheKey = canonical;
        contacts.add(cacheKey);
        ArrayList related = null;
        synchronized (store) {
            related = store.findSessions("contact = ?", cacheKey);
        }
        for (Object record : related) {
            Validity validity = (Validity) record;
            String numberKey = validity.number;
            if (validity.state == 3 && !contacts.contains(numberKey)) {
                contacts.add(numberKey);
            }
        }
        return contacts;
    }

    /**
     * Reports a failed send. For type 2 (setup), a slot-0 setup that still lacks peer keys is
     * cleared first so a new setup can start.
     */
    public static void notifySendFailed(Context context, String canonical, int type, int frameCount) {
        SecureMessenger back = getStore(context);

        if (type == 2) {
            String canonicalAddress = back.canonicalAddress(canonical);
            synchronized (back.lock) {
                try {
                    byte[] stored = back.store.getRecord(canonicalAddress, 0);
                    if (stored != null && !SecureMessenger.hasPeerKeys(ActivityHost.parse(stored))) {
                        back.store.clearFlag(canonicalAddress, 0);
                    }
                } catch (Exception e) {
                    MediaEngine.logWarning("Could not check the setup after a failed send", e);
                }
            }
        }
        // The key uses the address exactly as passed, not its canonical form. For example, alerts
        // at 0 ms and 59,999 ms show once, and a third at 60,000 ms shows again.
        String dedupKey = canonical + "|" + type;
        long now = System.currentTimeMillis();
        Long lastAlerted = (Long) back.queuedFrames.get(dedupKey);
        // Show at most one alert per address and type each minute
        if (lastAlerted != null && now - lastAlerted < 60000L) {
            return;
        }
        back.queuedFrames.put(dedupKey, now);
        MessageStore messageStore = back.context.quaternary;
        // Listeners run before the dedup-passing alert is posted, but not for suppressed repeats.
        notifyListeners();
        Context appContext = messageStore.context;
        NotificationHelper.showFormattedSecurityNotification(
                appContext,
                canonical,
                appContext.getString(R.string.notify_send_failed_title),
                appContext.getString(R.string.notify_send_failed_body, frameCount));
    }

    /**
     * Reads a pasted setup bundle and reports the outcome as a ChunkInfo kind. Kind 1 means a
     * final block finished the setup. Kind 2 means a request block was answered, with the reply
     * split into frames. Kind 4 means we yield to the peer's setup. Kind 3 means the paste is
     * incomplete and carries the parser's counts. Kind 5 means nothing usable was found. Matches
     * or errors without a block throw codes 6 or 11.
     */
    public static ChunkInfo acceptPastedSetup(QrExchangeActivity activity, String phone, String qrData, boolean showButton) throws CodedException {
        SecureMessenger store = getStore(activity);
        BundleParser parsed = BundleParser.parseBundle(qrData, store.getIdentity().getPublicKey());
        byte[] firstBlock = (byte[]) parsed.firstBlock;
        if (firstBlock != null) {
            // A first block must carry version byte 3 and a last block must carry version byte 2;
            // checkVersionByte is called before the block is used.
            SecureMessenger.checkVersionByte(firstBlock, (byte) 3);
            store.finishSetup(phone, firstBlock, false, true);
            return new ChunkInfo(1, Collections.EMPTY_LIST, 0, 0);
        }
        byte[] lastBlock = (byte[]) parsed.lastBlock;
        if (lastBlock != null) {
            SecureMessenger.checkVersionByte(lastBlock, (byte) 2);
            byte[] bundleBlock = (byte[]) parsed.lastBlock;
            MessageStore out = store.store;
            String canonicalAddress = store.canonicalAddress(phone);
            byte[] out2 = store.getIdentity().getPublicKey();
            // When both sides started a setup, the side with the lower key gives way
            checkOrder:
            {
                boolean hasPeerKeys;
                try {
                    long cutoff = System.currentTimeMillis() - 3600000L;
                    // The yield check applies only when we sent our own slot-2 blob within the
                    // last hour and still hold a slot-0 setup. Any read or parse failure skips it,
                    // and the paste is answered.
                    if (out.getBlobSince(2, cutoff, canonicalAddress) == null) {
                        break checkOrder;
                    }
                    byte[] stored = out.getRecord(canonicalAddress, 0);
                    if (stored == null) {
                        break checkOrder;
                    }
                    hasPeerKeys = SecureMessenger.hasPeerKeys(ActivityHost.parse(stored));
                } catch (Exception ignored) {
                    break checkOrder;
                }
                // Compares our public key with bytes 2 to 33 of the peer's block, unsigned, byte
                // by byte.
                if (hasPeerKeys && Arrays.compareUnsigned(out2, Arrays.copyOfRange(bundleBlock, 2, 34)) < 0) {
                    return new ChunkInfo(4, Collections.EMPTY_LIST, 0, 0);
                }
            }
            byte[] replyWire = store.respondToSetup(phone, (byte[]) parsed.lastBlock, false, showButton, true);
            // The reply wire is split into type-3 frames for the user to pass back.
            return new ChunkInfo(2, WireFrames.encodeFrames(3, replyWire, store.random).parts, 0, 0);
        }
        int bestCount = parsed.bestLength;
        if (bestCount > 0) {
            return new ChunkInfo(3, Collections.EMPTY_LIST, parsed.maxDistinct, bestCount);
        }
        if (parsed.hasMatch) {
            throw new CodedException(6);
        }
        if (parsed.hasError) {
            throw new CodedException(11);
        }
        return new ChunkInfo(5, Collections.EMPTY_LIST, 0, 0);
    }

    /**
     * Checks input before storing. The reference must be exactly 3 bytes and the reaction at most
     * 32 bytes in UTF-8; for example, one thumbs-up emoji is 4 bytes. The reaction is recorded
     * with the current time, then listeners are notified.
     */
    public static void sendReaction(Context context, String phone, byte[] reference, String reaction) {
        SecureMessenger out = getStore(context);
        if (reference.length != 3) {
            throw new IllegalArgumentException("ref " + reference.length);
        }
        if (reaction.getBytes(StandardCharsets.UTF_8).length > 32) {
            throw new IllegalArgumentException("emoji");
        }
        MessageStore store = out.store;
        String canonicalAddress = out.canonicalAddress(phone);
        store.storeReaction(canonicalAddress, reference, true, reaction, true, System.currentTimeMillis());
        notifyListeners();
    }

    /**
     * A read failure is logged and gives an empty list, so screens can still draw.
     */
    public static List getReactions(Context context, String phone) {
        SecureMessenger iMessagePiece = getStore(context);
        try {
            return iMessagePiece.store.getReactions(iMessagePiece.canonicalAddress(phone));
        } catch (Exception e) {
            MediaEngine.logWarning("Could not read the reactions", e);
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Sets the failure counter to zero, but only for addresses with a stored session.
     */
    public static void resetFailures(Context context, String canonical) {
        SecureMessenger back = getStore(context);
        String canonicalAddress = back.canonicalAddress(canonical);
        MessageStore out = back.store;
        if (!out.hasSession(canonicalAddress)) {
            return;
        }
        synchronized (back.lock) {
            out.setCounter(canonicalAddress, 0);
        }
    }

    /**
     * The read and the write of the counter happen under one lock, so two failures at once both
     * count. It returns false, changing nothing, when there is no session.
     */
    public static boolean incrementFailures(Context context, String canonical) {
        SecureMessenger back = getStore(context);
        String canonicalAddress = back.canonicalAddress(canonical);
        MessageStore store = back.store;
        if (!store.hasSession(canonicalAddress)) {
            return false;
        }
        synchronized (back.lock) {
            store.setCounter(canonicalAddress, store.getCounter(canonicalAddress) + 1);
        }
        return true;
    }

    /**
     * Compares the typed code with the chat state's description exactly and case-sensitively. A
     * null description never matches.
     */
    public static boolean verifyCode(Context context, String canonical, String typed) {
        SecureMessenger store = getStore(context);
        synchronized (store.lock) {
            String canonical2 = store.buildChatState(canonical).description;
            if (canonical2 == null || !canonical2.equals(typed)) {
                return false;
            }
            String resolved = store.canonicalAddress(canonical);
            MessageStore messageStore = store.store;
            // With no direct contact record, the linked session's owning address is marked
            // verified instead; if there is none, the canonical address itself is used.
            Validity hint = messageStore.getContact(resolved) == null ? messageStore.getLinkedSession(resolved) : null;
            messageStore.setVerified(hint != null ? hint.address : resolved);
        }
        return true;
    }

    /**
     * Turns encryption on or off for an address. Reset is wanted only when enabling and our side
     * did not send the pending request.
     */
    public static void setEncryptionEnabled(Context context, String address, boolean enable) throws CodedException {
        SecureMessenger back = getStore(context);
        SetupState state = back.getSessionStatus(address);
        boolean shouldReset = enable && !state.sentByUs;
        // While a session is active, nothing happens unless a reset is wanted and no slot-0 blob
        // from the last 15 minutes carries the sealed flag.
        if (state.active) {
            MessageStore store = back.store;
            String canonical = back.canonicalAddress(address);
            byte[] recentMsg = store.getBlobSince(0, System.currentTimeMillis() - 900000L, canonical);
            if (!shouldReset || SecureMessenger.isSealedFlag(recentMsg)) {
                return;
            }
        }
        back.startSetup(address, shouldReset);
        if (shouldReset) {
            String canonical2 = back.canonicalAddress(address);
            back.notifyAboutSession(canonical2, address, "You started setting up encryption through another app");
        }
    }

    /**
     * Sends the queued move of the given game kind. If several match, the last one in the list
     * wins. The move is removed before sending and put back with its original stamp when sending
     * fails. The return value is true only if it was sent.
     */
    public static boolean applyWaitingMove(Context context, String phone, GameType gameType, MessageMatcher matcher) {
        SecureMessenger out = getStore(context);
        int kind = gameType.kind;
        String canonicalAddress = out.canonicalAddress(phone);
        MessageStore store2 = out.store;
        boolean found = false;
        List waitingMoves = null;
        // A read failure counts as no waiting moves, so the call returns false after notifying
        // listeners.
        try {
            waitingMoves = store2.getWaitingMoves(out.canonicalAddress(phone));
        } catch (Exception e) {
            MediaEngine.logWarning("Could not read the waiting moves", e);
            waitingMoves = Collections.EMPTY_LIST;
        }

        CompositeKey matchingMove = null;
        for (Object candidate : waitingMoves) {
            if (((CompositeKey) candidate).kind == kind) {
                matchingMove = (CompositeKey) candidate;
            }
        }
        if (matchingMove != null) {
            String moveText = matchingMove.label;
            store2.removeWaitingMove(canonicalAddress, kind);
            boolean sent = out.sendTextTo(phone, moveText, matcher);
            found = sent;
            if (!sent) {
                try {
                    out.store.restoreWaitingMove(kind, matchingMove.stamp, canonicalAddress, moveText);
                } catch (Exception e) {
                    MediaEngine.logWarning("Could not keep the waiting move", e);
                }
            }
        }

        notifyListeners();
        return found;
    }

    /**
     * Finishes a setup the peer asked for in the last 15 minutes. It acts only when the session
     * status is complete, and only when both the peer's slot-0 request and its slot-1 tag are
     * found. The whole sequence holds the messenger lock, so no other setup step can interleave.
     */
    public static void completeSetup(Context context, String address) throws CodedException {
        SecureMessenger iMessagePiece = getStore(context);
        String canonical = iMessagePiece.canonicalAddress(address);
        long cutoff = System.currentTimeMillis() - 900000L;

        synchronized (iMessagePiece.lock) {
            if (!iMessagePiece.getSessionStatus(address).complete) {
                return;
            }
            iMessagePiece.getIdentity();
            iMessagePiece.checkSendable(address);
            MessageStore store = iMessagePiece.store;
            byte[] hisRequest = store.getBlobSince(0, cutoff, canonical);
            Integer hisSim = store.findRecordTag(1, cutoff, canonical);
            if (hisRequest != null && hisSim != null) {
                IdGenerator tertiary = iMessagePiece.context.tertiary;
                int simValue = hisSim;
                // A tag of -1 is stored in slot 0 but is not saved as the SIM preference for the
                // address.
                if (simValue != -1) {
                    Context ctx = tertiary.context;
                    ctx.getApplicationContext()
                            .getSharedPreferences("wisp_sims", Context.MODE_PRIVATE)
                            .edit()
                            .putInt(ConversationKeys.keyFor(ctx, address), simValue)
                            .apply();
                }
                iMessagePiece.store.setNumber(0, hisSim, canonical);
                byte[] reply = iMessagePiece.store.getBlobSince(2, cutoff, canonical);
                // Slot 2 gets the same tag only when our slot-2 blob is byte-equal to the peer's
                // request.
                if (reply != null && Arrays.equals(reply, hisRequest)) {
                    iMessagePiece.store.setNumber(2, hisSim, canonical);
                }
                iMessagePiece.sendControlFrame(address, hisRequest);
            }
        }
    }

    /** Registers an app-wide listener, run on every change the app reports (see notifyListeners). */
    public static void register(Runnable listener) {
        addListener(listener);
    }
}
