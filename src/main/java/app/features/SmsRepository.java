/*
 * Wraps the Android Telephony SMS content provider so the app can create, insert, list, mark and
 * delete text messages. Provider rows are then merged with the app's own sidecar data from
 * MessageStore, which supplies bodies, keys and flags looked up by SMS row id and date. Nearly
 * every provider call catches its exception, logs it, and returns a neutral value (null, -1, false
 * or an empty list) instead of throwing. The same class renders a song to an AAC .m4a file through
 * MediaCodec and MediaMuxer. It also keeps a per-conversation list of held messages in shared
 * preferences and offers small string and math helpers.
 */
package app.features;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;
import android.util.Log;

import app.attachment.Attachment;
import app.chat.ChatInfo;
import app.chat.ChatMessage;
import app.core.ConversationKeys;
import app.delegate.TaskDispatcher;
import app.game.GameEvent;
import app.math.BackupKeyStore;
import app.media.AppUtils;
import app.media.SingingVoice;
import app.media.SongPlayer2;
import app.media.VoiceGain;
import app.session.TimedFlag;
import app.synth.AudioRenderer;
import app.synth.Genre;
import app.synth.LyricGenerator;
import app.synth.Song;
import app.synth.Song2;
import app.synth.Wavetable;
import app.util.MathUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.norlavo.wisp.R;

/** Reading and writing the system SMS store. */
public abstract class SmsRepository {

    /**
     * Looks up the provider's thread id for one address, or creates it; any failure is logged and
     * yields -1, which hasOutgoing treats as "no thread".
     */
    public static long getThreadId(Context context, String address) {
        try {
            return Telephony.Threads.getOrCreateThreadId(context, address);
        } catch (Exception e) {
            Log.w(SmsRepository.class.getSimpleName(), "getOrCreateThreadId failed", e);
            return -1;
        }
    }

    /**
     * Adds the SIM subscription id to the row only when a valid one is found for the address; a
     * lookup that throws leaves the row without it.
     */
    public static void attachSubId(Context context, ContentValues values, String address) {
        try {
            int subId = BackupKeyStore.subscriptionIdFor(context, address);
            // Leaving the column out rather than writing INVALID_SUBSCRIPTION_ID lets
            // insertWithSimFallback tell later whether a SIM was set.
            if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID)
                values.put(Telephony.TextBasedSmsColumns.SUBSCRIPTION_ID, subId);
        } catch (RuntimeException e) {
            Log.w(SmsRepository.class.getSimpleName(), "Could not tell the SIM", e);
        }
    }

    /**
     * Builds an outbox row stamped with the current time and already read and seen, because it is
     * our own text; returns the new row's Uri, or null when the insert fails.
     */
    public static Uri insertOutgoing(Context context, String address, String body) {
        ContentValues values = new ContentValues();
        values.put(Telephony.TextBasedSmsColumns.ADDRESS, address);
        values.put(Telephony.TextBasedSmsColumns.BODY, body);
        values.put(Telephony.TextBasedSmsColumns.DATE, System.currentTimeMillis());
        values.put(Telephony.TextBasedSmsColumns.READ, 1);
        values.put(Telephony.TextBasedSmsColumns.SEEN, 1);
        // The row starts in the outbox type; failStuckOutgoing later turns outbox rows older than
        // its cutoff into failed ones if nothing else has moved them on.
        values.put(Telephony.TextBasedSmsColumns.TYPE, Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX);
        attachSubId(context, values, address);
        try {
            return insertWithSimFallback(context, Telephony.Sms.CONTENT_URI, values);
        } catch (Exception e) {
            Log.w(SmsRepository.class.getSimpleName(), "insertOutgoing failed", e);
            return null;
        }
    }

    /**
     * Stores a received text as unread and unseen in the inbox; dateSent comes from the caller,
     * while DATE is the local receive time.
     */
    public static Uri insertIncoming(long dateSent, Context context, String address, String body) {
        ContentValues values = new ContentValues();
        values.put(Telephony.TextBasedSmsColumns.ADDRESS, address);
        values.put(Telephony.TextBasedSmsColumns.BODY, body);
        values.put(Telephony.TextBasedSmsColumns.DATE, System.currentTimeMillis());
        values.put(Telephony.TextBasedSmsColumns.DATE_SENT, dateSent);
        values.put(Telephony.TextBasedSmsColumns.READ, 0);
        values.put(Telephony.TextBasedSmsColumns.SEEN, 0);
        values.put(
                Telephony.TextBasedSmsColumns.TYPE, Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX);
        attachSubId(context, values, address);
        try {
            return insertWithSimFallback(
                    context, Telephony.Sms.Inbox.CONTENT_URI, values);
        } catch (Exception e) {
            Log.w(SmsRepository.class.getSimpleName(), "insertIncoming failed", e);
            return null;
        }
    }

    // Inserts the row; if it is refused with its SIM set, tries again without it.
    public static Uri insertWithSimFallback(Context context, Uri uri, ContentValues values) {
        // Set either from the first insert or to null when that insert throws with a SIM id
        // present, so one branch below handles both ways of refusal.
        Uri inserted;
        try {
            inserted = context.getContentResolver().insert(uri, values);
        } catch (RuntimeException e) {
            // A throw is only absorbed when there is a SIM column to drop; without one there is no
            // second try, so the exception goes to the caller.
            if (!values.containsKey(Telephony.TextBasedSmsColumns.SUBSCRIPTION_ID)) throw e;
            Log.w(SmsRepository.class.getSimpleName(), "Row with its SIM refused", e);
            inserted = null;
        }
        // A null Uri from the resolver counts as a refusal too. For example, a row with
        // subscription id 2 that returns null is inserted again with no subscription id.
        if (inserted == null && values.containsKey(Telephony.TextBasedSmsColumns.SUBSCRIPTION_ID)) {
            // This removes the key from the caller's ContentValues object itself, so the caller
            // sees it gone after the call.
            values.remove(Telephony.TextBasedSmsColumns.SUBSCRIPTION_ID);
            // The retry is not wrapped here; insertOutgoing and insertIncoming catch whatever it
            // throws.
            return context.getContentResolver().insert(uri, values);
        }
        return inserted;
    }

    /**
     * Re-creates a message from a backup with its original date, marked read and seen; outgoing
     * ones become sent rows and the rest inbox rows.
     */
    public static Uri insertRestored(Context context, String address, String body, long date, boolean outgoing) {
        ContentValues values = new ContentValues();
        values.put(Telephony.TextBasedSmsColumns.ADDRESS, address);
        values.put(Telephony.TextBasedSmsColumns.BODY, body);
        values.put(Telephony.TextBasedSmsColumns.DATE, date);
        values.put(Telephony.TextBasedSmsColumns.READ, 1);
        values.put(Telephony.TextBasedSmsColumns.SEEN, 1);
        values.put(
                Telephony.TextBasedSmsColumns.TYPE,
                outgoing ? Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT
                        : Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX);
        // No SIM id is attached here, so a plain insert is used with no fallback; any failure
        // gives null.
        try {
            return context.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
        } catch (Exception e) {
            Log.w(SmsRepository.class.getSimpleName(), "insertRestored failed", e);
            return null;
        }
    }

    // Outgoing texts still waiting for a send result after ten minutes are marked failed.
    public static void failStuckOutgoing(Context context) {
        ContentValues values = new ContentValues();
        values.put(Telephony.TextBasedSmsColumns.TYPE,
                Telephony.TextBasedSmsColumns.MESSAGE_TYPE_FAILED);
        // Error code -2 is written with the failed type so these rows carry the same marker.
        values.put(Telephony.TextBasedSmsColumns.ERROR_CODE, -2);
        try {
            // Both outbox and queued rows are matched. The cutoff is now minus 600000 ms, so with
            // now at 1,000,000 ms only rows dated before 400,000 ms are changed.
            int failed = context.getContentResolver().update(Telephony.Sms.CONTENT_URI, values,
                    "(" + Telephony.TextBasedSmsColumns.TYPE + " = ? OR "
                            + Telephony.TextBasedSmsColumns.TYPE + " = ?) AND "
                            + Telephony.TextBasedSmsColumns.DATE + " < ?",
                    new String[] {String.valueOf(Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX),
                            String.valueOf(Telephony.TextBasedSmsColumns.MESSAGE_TYPE_QUEUED),
                            String.valueOf(System.currentTimeMillis()
                                    - 600000L)});
            if (failed > 0)
                Log.w(SmsRepository.class.getSimpleName(),
                        failed + " text(s) got no send result in time; marked failed");
        } catch (Exception e) {
            Log.w(SmsRepository.class.getSimpleName(), "failStuckOutgoing failed", e);
        }
    }

    // Any of our own text in the thread; drafts are not counted.
    public static boolean hasOutgoing(Context context, long threadId) {
        // Negative ids, such as the -1 from a failed getThreadId, are answered without a query.
        if (threadId < 0) return false;
        try (Cursor cursor = context.getContentResolver().query(
                Telephony.Sms.CONTENT_URI,
                new String[] {Telephony.Sms._ID},
                Telephony.TextBasedSmsColumns.THREAD_ID + " = ? AND "
                        + Telephony.TextBasedSmsColumns.TYPE + " != ? AND "
                        + Telephony.TextBasedSmsColumns.TYPE + " != ?",
                new String[] {String.valueOf(threadId),
                        String.valueOf(Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX),
                        String.valueOf(Telephony.TextBasedSmsColumns.MESSAGE_TYPE_DRAFT)},
                null)) {
            // Only the first row is needed to answer yes; a null cursor or an empty result means
            // no outgoing text.
            return cursor != null && cursor.moveToFirst();
        } catch (Exception e) {
            Log.w(SmsRepository.class.getSimpleName(), "hasOutgoing failed", e);
            return false;
        }
    }

    /**
     * Returns one ChatInfo per thread, taken from that thread's newest non-draft row and holding
     * its unread inbox count. Previews are replaced by sidecar bodies where MessageStore has one
     * for that newest row.
     */
    public static ArrayList getConversations(Context context) {
        LinkedHashMap threadsById = new LinkedHashMap();
        String[] projection = {
            Telephony.TextBasedSmsColumns.THREAD_ID,
            Telephony.TextBasedSmsColumns.ADDRESS,
            Telephony.TextBasedSmsColumns.BODY,
            Telephony.TextBasedSmsColumns.DATE,
            Telephony.TextBasedSmsColumns.TYPE,
            Telephony.TextBasedSmsColumns.READ,
            Telephony.Sms._ID
        };
        // Maps each thread id to the provider _id of the row that became its preview.
        HashMap threadLatestId = new HashMap();
        // Maps that preview row id to its date, the form MessageStore.loadBodies takes for
        // lookups.
        HashMap latestIdMillis = new HashMap();
        try (Cursor cursor =
                context.getContentResolver()
                        .query(
                                Telephony.Sms.CONTENT_URI,
                                projection,
                                Telephony.TextBasedSmsColumns.TYPE + " != ?",
                                new String[] {
                                    String.valueOf(Telephony.Sms.MESSAGE_TYPE_DRAFT)
                                },
                                Telephony.TextBasedSmsColumns.DATE + " DESC")) {
            if (cursor == null) {
                return new ArrayList();
            }
            while (cursor.moveToNext()) {
                long threadId = cursor.getLong(0);
                int type = cursor.getInt(4);
                // Because rows arrive newest first, the first row seen for a thread fixes its
                // preview, time and type.
                ChatInfo msg = (ChatInfo) threadsById.get(threadId);
                if (msg == null) {
                    String address = cursor.getString(1);
                    // A row with no address creates no entry and is not counted. A later, older
                    // row of the same thread with an address then becomes the preview instead.
                    if (address == null) {
                        continue;
                    }
                    msg =
                            new ChatInfo(
                                    threadId,
                                    address,
                                    cursor.getString(2),
                                    cursor.getLong(3),
                                    type);
                    threadsById.put(threadId, msg);
                    threadLatestId.put(threadId, cursor.getLong(6));
                    latestIdMillis.put(cursor.getLong(6), cursor.getLong(3));
                }
                // Unread counting covers every inbox row with READ 0 once the thread's entry
                // exists, not only the newest row.
                if (type == Telephony.Sms.MESSAGE_TYPE_INBOX && cursor.getInt(5) == 0) {
                    msg.unreadCount++;
                }
            }
        } catch (SecurityException e) {
            Log.w(SmsRepository.class.getSimpleName(), "No SMS read access", e);
        }
        // One batched sidecar read for previews, not one query per conversation.
        HashMap sidecarPreviews = MessageStore.getInstance(context).loadBodies(latestIdMillis);
        // Keys are fetched only for ids that have a sidecar body; other threads get a null key
        // below.
        HashMap encryptedForId = MessageStore.getInstance(context).loadKeys(sidecarPreviews.keySet());
        ArrayList result = new ArrayList(threadsById.size());
        for (ChatInfo msg2 : (Collection<ChatInfo>) threadsById.values()) {
            // Every entry in threadsById was put with a matching threadLatestId, so this unboxing
            // always finds a value.
            long id = (Long) threadLatestId.get(msg2.threadId);

            String sidecarPreview = (String) sidecarPreviews.get(id);
            // A provider body that is just the encrypted-message placeholder, with no sidecar body
            // to replace it, is shown as the no-keys text instead.
            if (sidecarPreview == null && isEncryptedPlaceholder(context, msg2.preview)) {
                sidecarPreview = context.getString(R.string.placeholder_no_keys);
            }
            ChatInfo shown = msg2;
            if (sidecarPreview != null) {
                // A new ChatInfo is built with the sidecar text after GameEvent.stripFooter, and
                // the remaining fields are copied over one by one.
                shown =
                        new ChatInfo(
                                msg2.threadId,
                                msg2.address,
                                GameEvent.stripFooter(sidecarPreview),
                                msg2.timestamp,
                                msg2.type);
                shown.unreadCount = msg2.unreadCount;
                shown.contactName = msg2.contactName;
                shown.photoUri = msg2.photoUri;
                shown.pinned = msg2.pinned;
                shown.muted = msg2.muted;
                shown.archived = msg2.archived;
                shown.encryptedPrivate = msg2.encryptedPrivate;
                shown.draft = msg2.draft;
            }
            byte[] key = (byte[]) encryptedForId.get(id);
            // Type 1 is the provider's inbox type, so the first argument is true for every thread
            // whose newest row is not received; the result replaces the copied encryptedPrivate
            // value.
            shown.encryptedPrivate = Attachment.isPassive(msg2.type != 1, key);
            result.add(shown);
        }
        return result;
    }

    /**
     * Loads at most maxMessages of a thread's newest non-draft rows, oldest first, and builds each
     * ChatMessage from the provider row and several batched MessageStore lookups. isTruncated says
     * whether older rows were left out.
     */
    public static LoadResult loadThreadMessages(int maxMessages, long threadId, Context context) {
        ArrayList result = new ArrayList();
        String[] projection = {
            Telephony.Sms._ID,
            Telephony.TextBasedSmsColumns.THREAD_ID,
            Telephony.TextBasedSmsColumns.ADDRESS,
            Telephony.TextBasedSmsColumns.BODY,
            Telephony.TextBasedSmsColumns.DATE,
            Telephony.TextBasedSmsColumns.TYPE,
            Telephony.TextBasedSmsColumns.READ,
            Telephony.TextBasedSmsColumns.STATUS,
            Telephony.TextBasedSmsColumns.SUBSCRIPTION_ID
        };
        boolean isTruncated = false;
        try (Cursor cursor =
                context.getContentResolver()
                        .query(
                                Telephony.Sms.CONTENT_URI,
                                projection,
                                Telephony.TextBasedSmsColumns.THREAD_ID
                                        + " = ? AND "
                                        + Telephony.TextBasedSmsColumns.TYPE
                                        + " != ?",
                                new String[] {
                                    String.valueOf(threadId),
                                    String.valueOf(Telephony.Sms.MESSAGE_TYPE_DRAFT)
                                },
                                Telephony.TextBasedSmsColumns.DATE + " ASC")) {
            if (cursor == null) {
                return new LoadResult(result, false);
            }
            int total = cursor.getCount();
            // Skips the oldest rows. For example, with 250 rows and maxMessages 100 the offset is
            // 150, so rows 150 to 249 (the newest 100) are read and isTruncated is true. With
            // maxMessages 0 the offset equals the total, moveToPosition fails and the list is
            // empty.
            int offset = Math.max(0, total - maxMessages);
            isTruncated = offset > 0;
            HashMap dates = new HashMap();
            // All rows are read first; the sidecar lookups below use their ids.
            ArrayList<Object[]> rows = new ArrayList<>();
            // moveToPosition returns false on an empty cursor or when the offset lies past the
            // last row, so nothing is read then.
            if (cursor.moveToPosition(offset)) {
                do {
                    // The id-to-date map is the key that the MessageStore lookups below take.
                    dates.put(cursor.getLong(0), cursor.getLong(4));
                    rows.add(
                            new Object[] {
                                cursor.getLong(0),
                                cursor.getLong(1),
                                cursor.getString(2),
                                cursor.getString(3),
                                cursor.getLong(4),
                                cursor.getInt(5),
                                cursor.getInt(6) != 0,
                                cursor.isNull(7) ? -1 : cursor.getInt(7),
                                cursor.isNull(8) ? -1 : cursor.getInt(8)
                            });
                } while (cursor.moveToNext());
            }
            // Sidecar data is loaded in batched calls, not one query per message.
            HashMap sidecarBodies = MessageStore.getInstance(context).loadBodies(dates);
            HashSet placedIds = new HashSet();
            // loadIndexed also fills placedIds, which is why that set is created empty just before
            // the call.
            HashSet indexIds = MessageStore.getInstance(context).loadIndexed(dates, placedIds);
            HashSet unreadSidecarIds = MessageStore.getInstance(context).loadUnread(sidecarBodies.keySet());
            HashMap attachmentKeys = MessageStore.getInstance(context).loadKeys(sidecarBodies.keySet());
            // Queued ids are read for the whole store, not only this thread; below they count only
            // for rows that also have a sidecar body.
            HashSet queuedIds = new HashSet(MessageStore.getInstance(context).loadQueued());
            HashSet undeliverableIds = MessageStore.getInstance(context).loadUndeliverable(sidecarBodies.keySet());
            HashSet heldIds = MessageStore.getInstance(context).loadHeld(sidecarBodies.keySet());
            // Counts are read for rows with a sidecar body and for the placed ones.
            HashSet countedIds = new HashSet(sidecarBodies.keySet());
            // The count lookup covers placed rows even when they have no sidecar body.
            countedIds.addAll(placedIds);
            MessageStore store = MessageStore.getInstance(context);
            HashMap countsById;
            // queryByIds runs while holding the store's monitor, and the callback fills countsById
            // with texts per sms_id.
            synchronized (store) {
                countsById = new HashMap();
                store
                        .queryByIds(
                                "text_counts",
                                new String[] {"sms_id", "texts"},
                                countedIds,
                                (id, cursor2) -> countsById.put(id, ((Cursor) cursor2).getInt(1)));
            }
            String noKeysPlaceholder = context.getString(R.string.placeholder_no_keys);
            // Slot tints are only computed when more than one SIM is reported; otherwise every
            // message gets 0.
            boolean showSlotTints = BackupKeyStore.simCount(context) > 1;
            HashMap<Integer, Integer> slotColorsBySim = new HashMap<>();
            for (Object[] r : rows) {
                // The displayed body is picked in a fixed order: the sidecar body, then the
                // no-keys text if the provider body is the encrypted placeholder, then the
                // provider body itself.
                String localContent = (String) sidecarBodies.get((Long) r[0]);
                String rawBody = (String) r[3];
                // The tint is the subscription id's low four bits, cached per id. Id 3 gives 3, id
                // 18 gives 2, and a missing id stored as -1 gives 15. Rows with no counts entry
                // get 0.
                ChatMessage message =
                        new ChatMessage(
                                (Long) r[0],
                                (Long) r[1],
                                (String) r[2],
                                localContent != null
                                        ? localContent
                                        : isEncryptedPlaceholder(context, rawBody)
                                                ? noKeysPlaceholder
                                                : rawBody,
                                (Long) r[4],
                                (Integer) r[5],
                                (Boolean) r[6],
                                localContent != null,
                                indexIds.contains((Long) r[0]),
                                (Integer) r[7],
                                unreadSidecarIds.contains((Long) r[0]),
                                (byte[]) attachmentKeys.get((Long) r[0]),
                                false,
                                placedIds.contains((Long) r[0]),
                                localContent != null && queuedIds.contains((Long) r[0]),
                                null,
                                undeliverableIds.contains((Long) r[0]),
                                heldIds.contains((Long) r[0]),
                                showSlotTints
                                        ? slotColorsBySim.computeIfAbsent((Integer) r[8], (n) -> n & 15)
                                        : 0,
                                (Integer) countsById.getOrDefault((Long) r[0], 0));
                result.add(message);
            }
        } catch (SecurityException e) {
            Log.w(SmsRepository.class.getSimpleName(), "No SMS read access", e);
        }
        return new LoadResult(result, isTruncated);
    }

    /**
     * Sets READ and SEEN on the thread's unread rows only; rows already read are not touched, and
     * failures are only logged.
     */
    public static void markThreadRead(Context context, long threadId) {
        ContentValues values = new ContentValues();
        values.put(Telephony.TextBasedSmsColumns.READ, 1);
        values.put(Telephony.TextBasedSmsColumns.SEEN, 1);
        try {
            context.getContentResolver()
                    .update(
                            Telephony.Sms.CONTENT_URI,
                            values,
                            Telephony.TextBasedSmsColumns.THREAD_ID
                                    + " = ? AND "
                                    + Telephony.TextBasedSmsColumns.READ
                                    + " = 0",
                            new String[] {String.valueOf(threadId)});
        } catch (Exception e) {
            Log.w(SmsRepository.class.getSimpleName(), "markThreadRead failed", e);
        }
    }

    public static boolean isEncryptedPlaceholder(Context context, String body) {
        if (body == null) {
            return false;
        }
        // This checks the text in the device's current language.
        if (body.equals(context.getString(R.string.placeholder_encrypted))) {
            return true;
        }
        // The English text is recognized too, whatever the current language.
        if (body.equals(
                "🔒 Encrypted message. Open Wisp to read it.")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the DATE of one provider row, or null when the row is missing, the cursor is null or
     * the query throws.
     */
    public static Long getMessageDate(Context context, long id) {
        try (Cursor cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[] {Telephony.TextBasedSmsColumns.DATE}, "_id = ?",
                new String[] {String.valueOf(id)}, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Removes the provider row and then the sidecar data for the same id; a failed provider delete
     * is logged and the sidecar cleanup still runs.
     */
    public static void deleteMessage(Context context, long id) {
        try {
            context.getContentResolver().delete(
                    ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id), null, null);
        } catch (Exception e) {
            Log.w(SmsRepository.class.getSimpleName(), "delete failed", e);
        }
        MessageStore.getInstance(context).deleteById(id);
        MessageStore.getInstance(context).deleteByIds(Collections.singletonList(id));
    }

    // One address per thread, newest first: sent texts only, or all but drafts.
    public static ArrayList getRecipientAddresses(Context context, boolean outgoing) {
        // Filled in newest-first order, with at most one address per thread.
        ArrayList addresses = new ArrayList();
        HashSet seenThreads = new HashSet();
        String[] projection = {Telephony.TextBasedSmsColumns.THREAD_ID,
                Telephony.TextBasedSmsColumns.ADDRESS};
        try (Cursor cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                projection,
                Telephony.TextBasedSmsColumns.TYPE + (outgoing ? " = ?" : " != ?"),
                new String[] {String.valueOf(outgoing
                        ? Telephony.Sms.MESSAGE_TYPE_SENT : Telephony.Sms.MESSAGE_TYPE_DRAFT)},
                Telephony.TextBasedSmsColumns.DATE + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                // A thread is marked seen even when its newest matching row has no address, so its
                // older rows are skipped and that thread adds nothing.
                if (seenThreads.add(cursor.getLong(0)) && cursor.getString(1) != null)
                    addresses.add(cursor.getString(1));
            }
        } catch (SecurityException e) {
            Log.w(SmsRepository.class.getSimpleName(), "No SMS read access", e);
        }
        return addresses;
    }

    /**
     * Renders a song to an .m4a file in the cache's export folder and returns it. Sung words are
     * rendered first when asked for, then the audio is encoded. The cancelled supplier is polled
     * between steps; when it returns true, InterruptedIOException is thrown.
     */
    public static File exportSong(Context context, Song2 song, boolean withVoice, TaskDispatcher progress, java.util.function.BooleanSupplier cancelled) throws IOException {
        File dir = new File(context.getCacheDir(), "export");
        // Earlier exports are cleared first.
        File[] old = dir.listFiles();
        // listFiles gives null when the folder does not exist yet, which the first export hits.
        if (old != null) {
            for (File f : old) f.delete();
        }
        // Fails with IOException only when the folder is still missing and cannot be made.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("No room for " + dir);
        // Keeps letters, digits, spaces and hyphens only; for example a title of "Rain, Rain!"
        // becomes "Rain Rain".
        String safeTitle = song.generateName().replaceAll("[^\\p{L}\\p{N} \\-]", "")
                .trim();
        if (safeTitle.isEmpty()) safeTitle = "Song";
        // A title longer than 60 characters is cut to its first 60 and trimmed again, so the file
        // name stays bounded.
        if (safeTitle.length() > 60) safeTitle = safeTitle.substring(0, 60).trim();
        File out = new File(dir, MathUtil.concat(safeTitle, ".m4a"));
        long t0 = System.nanoTime();
        Song pattern = song.buildPattern();
        // The render rate 44100 matches the rate encodeAudio sets on its AAC format and uses for
        // timestamps.
        AudioRenderer renderer = new AudioRenderer(pattern, 44100,
                AppUtils.loadInstruments(context), Genre.fromCode(song.style));
        // Sung words are rendered first and handed to the renderer as sample voices;
        // they take the first 30% of the progress bar.
        LyricGenerator lyrics =
                withVoice ? LyricGenerator.generate(song, pattern) : null;
        int singing = 0;
        float wordsShare = 0f;
        // With voice off, or with no sung notes, wordsShare stays 0 and encoding fills the whole
        // progress bar.
        if (lyrics != null && lyrics.noteIndices.length != 0) {
            SingingVoice voice = SingingVoice.getInstance(context);
            // If the voice never gets ready, no words are rendered and wordsShare stays 0.
            if (voice.awaitReady()) {
                wordsShare = 0.3f;
                // One key shift is worked out for the whole song and passed to every word render.
                int keyShift = SongPlayer2.computeKeyShift(voice, pattern, lyrics);
                HashMap wordCache = new HashMap();
                // Sized for the worst case of every word rendering; only the first singing slots
                // are filled.
                int[] muted = new int[lyrics.noteIndices.length];
                for (int w = 0; w < lyrics.noteIndices.length; w++) {
                    // Cancellation is checked before each word, since word rendering is the slow
                    // part before encoding.
                    if (cancelled.getAsBoolean()) throw new InterruptedIOException();
                    Wavetable word =
                            SongPlayer2.renderWord(
                                    voice,
                                    pattern,
                                    lyrics,
                                    w,
                                    keyShift,
                                    wordCache,
                                    GameHelper.musicPrefs(context).getBoolean("sing_choir", false),
                                    MathUtil.readBoolean(context, "wisp_music", 0, "sing_vibrato", true));
                    // Progress moves even for words that come back null. With 10 words, finishing
                    // word index 4 reports 0.3 * 5 / 10 = 0.15.
                    progress.onProgress(
                            0.3f * (w + 1) / lyrics.noteIndices.length);
                    // A word that failed to render leaves its note track playing as normal and is
                    // not muted.
                    if (word == null) continue;
                    renderer.addSampleVoice(
                            lyrics.noteIndices[w], word.sampleRate, word.samples);
                    muted[singing++] = lyrics.noteIndices[w];
                }
                // Only tracks that received a sung word are muted; for example, 7 rendered words
                // out of 10 pass a 7-element array.
                renderer.setMutedTracks(Arrays.copyOf(muted, singing));
            }
        }
        // The span logged as "words" runs from t0, so it also covers building the pattern and the
        // renderer.
        long t1 = System.nanoTime();
        try {
            // VoiceGain carries the progress callback and the share already used up, so encoding
            // can map its own percent onto the rest of the bar.
            encodeAudio(renderer, out, new VoiceGain(progress, wordsShare), cancelled);
        } catch (IOException | RuntimeException e) {
            out.delete(); // no half-written file is left behind
            throw e;
        }
        Log.i("WispSongs",
                "Exported " + Math.round(
                        1.0 * renderer.totalSamples / renderer.sampleRate) + " s: words "
                        + (t1 - t0) / 1_000_000
                        + " ms, sound " + (System.nanoTime() - t1) / 1_000_000 + " ms");
        return out;
    }

    /**
     * Feeds rendered 16-bit stereo PCM into an AAC encoder and writes its output into an MPEG-4
     * file. One loop alternates between draining ready output into the muxer and queuing one input
     * buffer, until the encoder signals end of stream.
     */
    public static void encodeAudio(AudioRenderer renderer, File out, VoiceGain voice, java.util.function.BooleanSupplier cancelled) throws IOException {
        // Two channels at 44100 Hz: every frame is two shorts, or four bytes, which the sizes and
        // timestamps below rely on.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                44100, 2);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaMuxer muxer = null;
        boolean muxing = false;
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Reused between buffers and only reallocated when the requested size changes.
            short[] chunk = new short[0];
            int track = -1;
            int percent = -1;
            long frame = 0;
            boolean endOfInput = false;
            boolean endOfOutput = false;
            // The loop ends only when an output buffer carries the end-of-stream flag, which
            // follows the empty end-of-stream input queued once rendering is done.
            while (!endOfOutput) {
                if (cancelled.getAsBoolean()) throw new InterruptedIOException();
                while (true) {
                    // Drain what the encoder has ready; once all input is queued, wait a little for the rest.
                    int event = encoder.dequeueOutputBuffer(
                            info, endOfInput ? 10_000 : 0);
                    // Other negative codes besides these two simply fall through and the inner
                    // loop asks again.
                    if (event == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        break; // Nothing ready yet.
                    }
                    // The muxer track can only be added once the encoder reports its real output
                    // format, and the muxer is started right then.
                    if (event == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        track = muxer.addTrack(encoder.getOutputFormat());
                        muxer.start();
                        muxing = true;
                    } else if (event >= 0) {
                        // Data reaching this point before the muxer has started is released
                        // without being written, because of the muxing check below.
                        ByteBuffer payload = encoder.getOutputBuffer(event);
                        // Codec config data is not written as a sample.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0
                                && muxing) {
                            payload.position(info.offset);
                            payload.limit(info.offset + info.size);
                            muxer.writeSampleData(track, payload, info);
                        }
                        // Every dequeued output buffer is handed back, written or not, so the
                        // encoder does not run out of buffers.
                        encoder.releaseOutputBuffer(event, false);
                        if (
                                (info.flags
                                        & MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                        != 0) {
                            endOfOutput = true;
                            break;
                        }
                    }
                }
                // Once end of input is queued, no further input is fed; the loop only drains until
                // the end-of-stream buffer shows up.
                if (endOfInput || endOfOutput) continue;

                int slot = encoder.dequeueInputBuffer(10_000);
                // No free input buffer within 10 ms sends control back to draining, which can free
                // one up.
                if (slot < 0) continue;
                ByteBuffer buffer = encoder.getInputBuffer(slot);
                buffer.clear();
                // Counts shorts for at most 2048 frames that fit in the buffer. A 16384-byte
                // buffer holds 4096 frames, so 2048 frames and 4096 shorts are used; a 4000-byte
                // buffer allows 1000 frames, so 2000 shorts.
                int want =
                        Math.min(
                                2048, buffer.remaining() / 4) * 2;
                if (chunk.length != want) chunk = new short[want];
                // The return value is treated as a frame count: it is doubled for shorts and
                // multiplied by four for bytes.
                int frames = renderer.renderSamples(chunk);
                // Zero frames means the renderer is done, so an empty buffer with the
                // end-of-stream flag is queued at the current timestamp.
                if (frames == 0) {
                    encoder.queueInputBuffer(
                            slot, 0, 0, frame * 1_000_000L / 44100L,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    endOfInput = true;
                } else {
                    // Native byte order is set before the short view is taken, so the PCM goes in
                    // the order the codec reads.
                    buffer.order(ByteOrder.nativeOrder())
                            .asShortBuffer()
                            .put(chunk, 0, frames * 2);
                    // The timestamp is in microseconds from the frames already queued; for
                    // example, frame 44100 gives 1,000,000, one second.
                    encoder.queueInputBuffer(slot, 0, frames * 4,
                            frame * 1_000_000L / 44100L, 0);
                    frame += frames;
                    // Integer percent of the song queued so far; progress is only reported when
                    // this whole-number value changes, not on every buffer.
                    int step = (int) (100 * frame / renderer.totalSamples);
                    if (step != percent) {
                        percent = step;
                        // The words own the first stretch of the bar.
                        float done =
                                Math.min(1f, percent / 100f);
                        // Encoding fills the bar above the words' share. With a gain of 0.3 and
                        // done at 0.5, it reports 0.7 * 0.5 + 0.3 = 0.65; with a gain of 0, it
                        // reports done as is.
                        voice.voice.onProgress((1 - voice.gain) * done + voice.gain);
                    }
                }
            }
        } finally {
            // stop throws IllegalStateException when the encoder never started, for example if
            // configure failed; that is ignored so release still runs.
            try {
                encoder.stop();
            } catch (IllegalStateException ignored) {
            }
            encoder.release();
            // The muxer may be null if it could not be created, and is only stopped when it has
            // been started.
            if (muxer != null) {
                // The muxer can only be stopped once it has started.
                if (muxing) {
                    try {
                        muxer.stop();
                    } catch (IllegalStateException ignored) {
                    }
                }
                muxer.release();
            }
        }
    }

    /**
     * Lists every non-draft row of a thread as id, date and an outgoing flag that is true for any
     * type other than inbox. No sort order is given, so rows come in the provider's default order.
     */
    public static ArrayList getThreadMessages(Context context, long threadId) {
        ArrayList result = new ArrayList();
        String[] projection = {
            Telephony.Sms._ID,
            Telephony.TextBasedSmsColumns.DATE,
            Telephony.TextBasedSmsColumns.TYPE
        };
        try (Cursor cursor =
                context.getContentResolver()
                        .query(
                                Telephony.Sms.CONTENT_URI,
                                projection,
                                Telephony.TextBasedSmsColumns.THREAD_ID
                                        + " = ? AND "
                                        + Telephony.TextBasedSmsColumns.TYPE
                                        + " != ?",
                                new String[] {
                                    String.valueOf(threadId),
                                    String.valueOf(Telephony.Sms.MESSAGE_TYPE_DRAFT)
                                },
                                null)) {
            while (cursor != null && cursor.moveToNext()) {
                result.add(
                        new TimedFlag(
                                cursor.getLong(0),
                                cursor.getLong(1),
                                cursor.getInt(2)
                                        != Telephony.Sms.MESSAGE_TYPE_INBOX));
            }
        } catch (SecurityException e) {
            Log.w(SmsRepository.class.getSimpleName(), "No SMS read access", e);
        }
        return result;
    }

    /**
     * Fills each %s in the template with the next argument in turn. Arguments left over go into a
     * bracketed list at the end, and placeholders left over stay as they are. For example, ("a %s
     * b %s", 1) gives "a 1 b %s", while ("x=%s", 1, 2) gives "x=1 [2]".
     */
    public static String lenientFormat(String template, Object... args) {

        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            // Null arguments print as the text "null" rather than causing an exception.
            if (arg == null) {
                arg = "null";
            } else {
                // When toString throws, the failure is logged and the argument prints as "<" +
                // class@identity hash + " threw " + exception class + ">", so formatting still
                // completes.
                try {
                    arg = arg.toString();
                } catch (Exception e) {
                    String identity =
                            arg.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(arg));
                    Logger.getLogger("com.google.common.base.Strings")
                            .log(Level.WARNING, "Exception during lenientFormat for " + identity, e);
                    arg = "<" + identity + " threw " + e.getClass().getName() + ">";
                }
            }
            // Writes the string form back into args, so an array passed in directly is changed for
            // the caller.
            args[i] = arg;
        }
        // start substituting the arguments into the '%s' placeholders
        StringBuilder builder = new StringBuilder(template.length() + 16 * args.length);
        int templateStart = 0;
        int i = 0;
        // Stops either when the arguments run out or when no further %s follows templateStart.
        while (i < args.length) {
            int placeholderStart = template.indexOf("%s", templateStart);
            if (placeholderStart == -1) {
                break;
            }
            builder.append(template, templateStart, placeholderStart);
            builder.append(args[i++]);
            templateStart = placeholderStart + 2;
        }
        // Whatever text follows the last filled placeholder, including any unfilled %s, is copied
        // as is.
        builder.append(template, templateStart, template.length());

        // if we run out of placeholders, append the extra args in square braces
        if (i < args.length) {
            // Extra arguments are listed comma-separated inside square brackets after a space.
            builder.append(" [");
            builder.append(args[i++]);
            while (i < args.length) {
                builder.append(", ");
                builder.append(args[i++]);
            }
            builder.append(']');
        }

        return builder.toString();
    }

    // id\tplain_text per line, newest last.
    public static synchronized ArrayList loadHeldMessages(Context context, String phone) {
        // Reads the held messages for one conversation as DraftKey pairs of id and text, in the
        // order they were saved; the class lock keeps a read from overlapping with
        // saveHeldMessage.
        ArrayList result = new ArrayList();
        String saved =
                context.getApplicationContext()
                        .getSharedPreferences("wisp_held", Context.MODE_PRIVATE)
                        .getString(ConversationKeys.keyFor(context, phone), "");
        // An empty store splits into one empty line, which the tab check then drops.
        for (String line : saved.split("\n")) {
            int tab = line.indexOf('\t');
            // Lines with no tab, or with a tab as the first character, are skipped; text after the
            // first tab is kept whole, including any further tabs.
            if (tab <= 0) continue;
            try {
                result.add(
                        new DraftKey(
                                Long.parseLong(line.substring(0, tab)), line.substring(tab + 1)));
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    /**
     * Appends one held message to the conversation's stored list and tells listeners; it holds the
     * same class lock as loadHeldMessages, so appends cannot interleave.
     */
    public static synchronized void saveHeldMessage(long id, Context context, String phone, String plainText) {
        String key = ConversationKeys.keyFor(context, phone);
        String existing =
                context.getApplicationContext()
                        .getSharedPreferences("wisp_held", Context.MODE_PRIVATE)
                        .getString(key, "");
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after this sees the new line.
        context.getApplicationContext()
                .getSharedPreferences("wisp_held", Context.MODE_PRIVATE)
                .edit()
                .putString(key, existing + id + "\t" + plainText + "\n")
                .apply();
        // Listeners are told after the preference has been updated, so a reload picks up the new
        // message.
        SmsFacade.notifyListeners();
    }

    /**
     * Gives two lowercase hex digits and a space for each byte; for example, {0x0A, (byte) 0xFF}
     * gives "0a ff ".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x ", b));
        }
        return sb.toString();
    }

    // Closes the resource; a failure while closing is added to the earlier one.
    public static final void closeFinally(Closeable closeable, Throwable cause) {
        // Any Throwable from close is kept, not thrown, so the earlier failure stays the one that
        // propagates; cause must not be null.
        try {
            closeable.close();
        } catch (Throwable e) {
            cause.addSuppressed(e);
        }
    }

    /**
     * Linear blend with no clamping. With current 10, target 20 and t 0.25 it gives 12.5; t
     * outside 0 to 1 extrapolates past either end.
     */
    public static float lerp(float current, float target, float t) {
        return (1.0f - t) * current + t * target;
    }

    /**
     * Subclasses supply the active and visible state; nothing in this class calls these three
     * methods.
     */
    public abstract boolean isActive();

    public abstract void setActive(boolean active);

    public abstract void setVisible(boolean visible);
}
