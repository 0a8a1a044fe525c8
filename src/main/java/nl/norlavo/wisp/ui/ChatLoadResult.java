/*
 * Builds one page of a conversation for display and returns it with list summaries, a more-pages
 * flag and whether any message was marked as spam. Incoming secrets older than seven days are
 * rewritten as expired, and the page is reloaded if any were. Messages reported as hidden are then
 * dropped, and list changes carried in incoming payloads are saved in the background. Spam scoring
 * copies flagged messages with their spam flag set. Marking read and clearing the notification
 * happen last, on the filtered rows.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.util.Log;

import app.features.ListStore;
import app.features.SmsFacade;
import app.features.SmsRepository;
import app.list.codec.ListItem2;
import app.messaging.NotificationHelper;
import app.chat.ChatMessage;
import app.scam.SpamFilter;
import camera.WispSupport;
import app.session.LabelSecret;
import app.session.LabelTask;
import app.session.SecureMessenger;
import app.features.LoadResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ChatLoadResult {
    public final long sessionId;
    public final ArrayList messages;
    public final HashMap summaries;
    public final boolean hasMore;
    public final boolean anyMarked;

    public ChatLoadResult(long sessionId, ArrayList messages, HashMap summaries, boolean hasMore, boolean anyMarked) {
        this.sessionId = sessionId;
        this.messages = messages;
        this.summaries = summaries;
        this.hasMore = hasMore;
        this.anyMarked = anyMarked;
    }

    // Loads a page of the conversation with the given address, expiring old unopened
    // secrets, leaving out hidden messages and flagging likely spam on the way.
    public static ChatLoadResult load(Context context, String address, long resolvedId, int pageLimit, boolean autoRead, boolean clearNotifications) {
        // Stuck outgoing messages are failed only while the app holds the SMS role.
        if (app.math.WispUtils.isSmsRoleHeld(context)) {
            SmsRepository.failStuckOutgoing(context);
        }
        long id = SmsRepository.getThreadId(context, address);
        // A negative lookup falls back to resolvedId; if both are negative there is no page, rows
        // are empty and the negative id is returned as sessionId.
        if (id < 0L) id = resolvedId;
        LoadResult page = id < 0L ? null
                : SmsRepository.loadThreadMessages(pageLimit, id, context);

        if (page != null) {
            ArrayList loaded = page.messages;
            long now = System.currentTimeMillis();
            boolean shredded = false;
            for (Object o : loaded) {
                ChatMessage m = (ChatMessage) o;
                long date = m.time;
                // Outgoing messages are never treated as secrets.
                LabelSecret s = m.isOutgoing() ? null : ChatAdapter.decodeSecret(m);
                // Secrets left unopened for more than seven days expire.
                if (s != null && now - date > 604800000L) {
                    try {
                        long messageId = m.id;
                        String name = s.label;
                        String body = name.isEmpty() ? "\ud83d\udd11 A secret expired unopened"
                                : "\ud83d\udd11 The secret \u201c" + name + "\u201d expired unopened";
                        SecureMessenger store = SmsFacade.getStore(context);
                        // Stamped at the message date plus seven days (7 × 24 × 3600 × 1000 =
                        // 604800000 ms), not at the time of loading.
                        store.enqueueTask(new LabelTask(store, messageId, date + 604800000L, body));
                        SmsFacade.notifyListeners();
                        shredded = true;
                    } catch (Exception e) {
                        Log.w("NumberChatLoad", "Could not expire a secret: "
                                + e.getClass().getSimpleName());
                    }
                }
            }
            // Reloaded only when at least one expiry task was queued.
            if (shredded) page = SmsRepository.loadThreadMessages(pageLimit, id, context);
        }

        List rows;
        if (page == null) {
            rows = Collections.EMPTY_LIST;
        } else {
            ArrayList loaded = page.messages;
            rows = loaded;
            // Reads the summaries of the whole page; any message whose id is in the returned set
            // is left out below.
            Set hidden = SmsFacade.getReadyIds(context, address, ThreadActivity.toSummaries(rows));
            if (!hidden.isEmpty()) {
                // A copy is built only when something is hidden; otherwise rows is the loaded list
                // itself.
                ArrayList visible = new ArrayList(loaded.size());
                for (Object o : loaded) {
                    ChatMessage m = (ChatMessage) o;
                    if (!hidden.contains(m.id)) {
                        visible.add(m);
                    }
                }
                rows = visible;
            }
        }

        // Read state is updated from the visible rows only, after the hidden ones are removed.
        if (autoRead) {
            SmsFacade.updateThread(context, address,
                    ThreadActivity.toSummaries(rows));
        }

        // List changes carried by incoming messages, without their version byte.
        ArrayList listOps = new ArrayList();
        for (Object o : rows) {
            ChatMessage m = (ChatMessage) o;
            byte[] p = m.payload;
            // A nonzero version byte marks a list change; the first byte is dropped, so a 5-byte
            // payload yields 4 bytes of change data.
            if (!m.isOutgoing() && ListStore.readVersion(p) != 0) {
                listOps.add(Arrays.copyOfRange(p, 1, p.length));
            }
        }
        if (!listOps.isEmpty()) {
            Context appCtx = context.getApplicationContext();
            // The changes are handed to ListStore.saveExecutor with the application context rather
            // than the caller's context.
            ListStore.saveExecutor.execute(new androidx.emoji2.text.l_2(listOps, appCtx, address, 16));
        }

        HashMap summaries = new HashMap();
        ArrayList lists = ListStore.loadLists(context, address);
        // Each stored list becomes an entry keyed by its id holding total items, checked items and
        // title; a list of 5 items with 2 checked gives (5, 2, title).
        for (Object o : lists) {
            app.list.codec.ListStore pl = (app.list.codec.ListStore) o;
            ArrayList items = pl.buildList();
            int done = 0;
            for (Object it : items) {
                if (((ListItem2) it).checked) done++;
            }
            Integer listId = pl.id;
            String title = pl.getDisplayName();
            int total = pl.buildList().size();
            summaries.put(listId, new ThreeFieldKey(total, done, title));
        }

        ArrayList filtered = new ArrayList(rows.size());
        // The spam profile is fetched only when there is at least one row to score.
        SpamFilter.Result profile = rows.isEmpty() ? null : WispSupport.checkSpam(id, context, address);
        boolean anySpam = false;
        for (Object o : rows) {
            ChatMessage msg = (ChatMessage) o;
            boolean spam;
            // Only incoming, non-secure, non-voice messages without a payload are scored; a score
            // of 4 or more counts as spam, so 3 passes and 4 is flagged.
            if (profile != null && !msg.isOutgoing() && !msg.secure && !msg.voice
                    && msg.payload == null) {
                try {
                    spam = SpamFilter.check(msg.text, profile.score, (LinkedHashSet) profile.terms).score >= 4;
                } catch (Exception | StackOverflowError e) {
                    spam = false;
                }
            } else {
                spam = false;
            }
            anySpam |= spam;
            // A flagged message is replaced by a copy with the spam argument set to true; the
            // arguments must keep this order.
            filtered.add(spam ? new ChatMessage(msg.id, msg.threadId, msg.address, msg.text, msg.time,
                    msg.type, msg.read, msg.secure, msg.unencrypted, msg.status, msg.voice, msg.payload,
                    true, msg.readable, msg.keptForNewer, msg.reply, msg.disguised,
                    msg.shared, msg.simSlot, msg.texts) : msg);
        }

        if (clearNotifications) {
            for (Object o : filtered) {
                ChatMessage msg = (ChatMessage) o;
                // The thread is marked read once, at the first unread incoming message, and the
                // loop stops there.
                if (!msg.read && !msg.isOutgoing()) {
                    SmsRepository.markThreadRead(context, id);
                    break;
                }
            }
            // The notification is cleared only when a real thread id was found.
            if (id >= 0L) NotificationHelper.cancelNotification(context, id);
        }

        // hasMore is false whenever no page was loaded.
        return new ChatLoadResult(id, filtered, summaries, page != null
                && page.hasMore, anySpam);
    }
}
