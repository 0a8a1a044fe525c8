/*
 * Turns a time-ordered list of chat messages into RecyclerView rows and binds each row to one of
 * five layouts: date header, incoming or outgoing bubble, system line, or incoming secret card.
 * submitMessages builds the row list, adding a date header at each day change, run grouping, slot
 * ordinals and receipt cues, and hands it to ListAdapter for diffing. getItemViewType and
 * isVisibleText apply the same split, so only plain bubbles take part in grouping.
 * onBindViewHolder decodes each message's payload into a drawing, song request, voice waveform,
 * contact, game title, list card, quote or plain text, then styles the bubble, meta line and
 * reactions. Public fields set from outside (search query, highlighted id, playing ids, playback
 * position, number labels, owner name, list stats, executor) and the waveform and duration caches
 * are all read at bind time, with the pending sets keeping each id from being queued twice.
 */
package nl.norlavo.wisp.ui;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.attachment.Attachment;
import app.attachment.Sketch;
import app.chat.ChatMessage;
import app.chat.ReplyInfo;
import app.list.codec.EntrySnapshot;
import app.list.codec.ListChange;
import nl.norlavo.wisp.search.TextSearch;
import app.features.ListStore;
import app.game.TextSegment;
import app.listeners.ClickDispatcher;
import app.messaging.MessageUtils;
import nl.norlavo.wisp.R;
import app.session.LabelSecret;
import app.session.UiTask;
import app.synth.Genre;
import app.synth.Song2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.LongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A ListAdapter over a mixed row list: NegativeIdKey rows hold a start-of-day timestamp for date
 * headers and CacheKey rows wrap a ChatMessage with its grouping flags and slot ordinal, both read
 * back through the Clock type. Rows change only through submitMessages, which recomputes grouping
 * and receipt flags for the whole list on every call.
 */
public final class ChatAdapter extends ListAdapter {

    /** Payload sentinel: same rows as before, only the highlight decoration changed. */
    public static final Object HIGHLIGHT_PAYLOAD = new Object();
    /**
     * Payload sentinels are bare Object instances, so they can be told apart only by reference
     * identity, never by value.
     */
    public static final Object SELECTION_PAYLOAD = new Object();
    /** Payload sentinels: a voice note's playback moved, a song started or stopped. */
    public static final Object PLAYBACK_PAYLOAD = new Object();
    public static final Object PAYLOAD = new Object();
    /** A song's length or a voice note's waveform is known now. */
    public static final Object PAYLOAD_CHANGED = new Object();
    public static final Object WAVEFORM_UPDATE = new Object();
    /**
     * Handed to the ListAdapter superclass in the constructor, so every list given to submitList
     * is diffed with this one shared instance.
     */
    public static final ListComparator DIFF_CALLBACK = new ListComparator(1);

    /**
     * Null means no search; setHighlightQuery stores null for a null or blank query, so
     * applyHighlights never searches for whitespace.
     */
    public String searchQuery;
    /**
     * Read only for the bubble whose id equals activeVoiceId; every other voice bubble is drawn
     * with a played position of -1.
     */
    public long playbackPosition;
    /**
     * May be null, in which case waveform and duration loads are never queued and bubbles keep
     * their placeholder bars and an unknown duration of -1.
     */
    public Executor executor;
    public LongFunction timeFormatter;
    /**
     * Together with a message's unencrypted and readable flags this makes the bubble quiet: it
     * then loses the danger styling and shows the readable_quiet meta text instead.
     */
    public boolean highlightEnabled;
    /**
     * Message id whose search hits are painted with sealColor rather than sealContainerColor.
     */
    public long highlightedId = -1L;
    /**
     * -1 means none. The voice note that the SoundPlayer plays; it drives withheld voice bubbles,
     * while playingVoiceId (the song player's) drives song bubbles.
     */
    public long activeVoiceId = -1L;
    /** Voice message currently playing (-1 = none). */
    public long playingVoiceId = -1L;
    /**
     * Waveforms keyed by message id. A miss makes the voice bubble draw a flat placeholder, and
     * only pendingWaveforms keeps the load from being queued again on each rebind.
     */
    public final HashMap<Long, AmplitudeKey> waveformCache = new HashMap<>();
    /**
     * Ids whose waveform load was handed to the executor; HashSet.add returns false for a repeat
     * id, so each id is submitted once, and an id whose submission was rejected stays here too.
     */
    public final HashSet<Long> pendingWaveforms = new HashSet<>();
    /**
     * Bound to the main Looper, so Runnables posted through it run on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Song durations in whole seconds keyed by message id; a miss binds the duration as -1 and
     * queues a UiTask at most once, guarded by pendingDurations.
     */
    public final HashMap<Long, Integer> durationCache = new HashMap<>();
    public final HashSet<Long> pendingDurations = new HashSet<>();
    /** Message ID -> phone number shown in the meta line. */
    public Map<Long, String> numberLabels;
    /** Owner's display name for "yours"/"theirs" in system expression. */
    public String ownerName;
    /** List ID -> group stats for shopping lists. */
    public Map<Integer, ThreeFieldKey> groupStats;

    /**
     * The activity used for colours, strings, plurals and drawables throughout binding.
     */
    public final BaseWispActivity context;
    /**
     * The listener passed to the constructor, cast to AppCompatActivity; a listener of any other
     * type makes the constructor throw ClassCastException.
     */
    public final androidx.appcompat.app.AppCompatActivity hostActivity;
    public final int bubbleInColor;
    public final int sealContainerColor;
    public final int onSealContainerColor;
    public final int onBubbleInColor;
    public final int onBubbleOutColor;
    public final int dangerContainerColor;
    public final int onDangerContainerColor;
    public final int disguiseColor;
    public final int disguiseContainerColor;
    public final int onDisguiseContainerColor;
    public final int bubbleOutColor;
    public final int bubbleInStrokeColor;
    public final int mutedColor;
    public final int sealColor;
    public final int highlightColor;
    public final Drawable lockIcon;
    public final Drawable keptNewerIcon;
    public final Drawable disguiseIcon;
    public final Drawable smallLockIcon;
    public final int errorColor;
    /**
     * Display density cached once; dpToPx multiplies by it and rounds.
     */
    public final float density;

    public ChatAdapter(BaseWispActivity context, ChatSheetListener listener) {
        super(DIFF_CALLBACK);
        numberLabels = Collections.emptyMap();
        ownerName = "";
        groupStats = Collections.emptyMap();
        this.context = context;
        this.hostActivity = (androidx.appcompat.app.AppCompatActivity) listener;
        bubbleInColor = ContextCompat.getColor(context, R.color.bubble_in);
        sealContainerColor = ContextCompat.getColor(context, R.color.seal_container);
        onSealContainerColor = ContextCompat.getColor(context, R.color.on_seal_container);
        onBubbleInColor = ContextCompat.getColor(context, R.color.on_bubble_in);
        onBubbleOutColor = ContextCompat.getColor(context, R.color.on_bubble_out);
        dangerContainerColor = ContextCompat.getColor(context, R.color.danger_container);
        onDangerContainerColor = ContextCompat.getColor(context, R.color.on_danger_container);
        disguiseColor = ContextCompat.getColor(context, R.color.disguise);
        disguiseContainerColor = ContextCompat.getColor(context, R.color.disguise_container);
        onDisguiseContainerColor = ContextCompat.getColor(context, R.color.on_disguise_container);
        bubbleOutColor = ContextCompat.getColor(context, R.color.bubble_out);
        bubbleInStrokeColor = ContextCompat.getColor(context, R.color.bubble_in_stroke);
        mutedColor = ContextCompat.getColor(context, R.color.muted);
        sealColor = ContextCompat.getColor(context, R.color.seal);
        // A fixed ARGB literal rather than a resource colour, so it does not change with theme or
        // night-mode resource variants.
        highlightColor = 0xFFF2D49A;
        lockIcon = ContextCompat.getDrawable(context, R.drawable.ic_lock_small);
        keptNewerIcon = ContextCompat.getDrawable(context, R.drawable.ic_kept_newer);
        disguiseIcon = ContextCompat.getDrawable(context, R.drawable.ic_disguise);
        // Drawables passed to setCompoundDrawablesRelative keep the bounds they already have, so
        // both line icons get explicit 16dp square bounds here; at density 3 that is
        // Math.round(48.0) = 48 px.
        int iconSize = Math.round(16 * context.getResources().getDisplayMetrics().density);
        disguiseIcon.setBounds(0, 0, iconSize, iconSize);
        // mutate gives this copy its own drawable state, so tinting it on line rows leaves
        // lockIcon and other drawables from the same resource untouched.
        smallLockIcon = ContextCompat.getDrawable(context, R.drawable.ic_lock_small).mutate();
        smallLockIcon.setBounds(0, 0, iconSize, iconSize);
        errorColor = ContextCompat.getColor(context, R.color.error);
        density = context.getResources().getDisplayMetrics().density;
    }

    /** Decode a label-secret payload, or null if absent/corrupt. */
    public static LabelSecret decodeSecret(ChatMessage message) {
        // Returns null for a message without payload and whenever decoding throws
        // IllegalArgumentException; any other exception propagates to the caller.
        if (message.payload == null) return null;
        try {
            return Attachment.fromBytes(message.payload)
                    .readSecret();
        } catch (IllegalArgumentException ignore) {
            return null;
        }
    }

    /**
     * Runs three passes: a forward scan deciding which slot numbers to show, a pass emitting date
     * headers and message rows with their grouping flags, and a backward pass over outgoing rows
     * that rewrites some of them to carry a receipt cue. The finished list goes to submitList, and
     * commitCallback runs once ListAdapter has committed it.
     */
    public final void submitMessages(List<ChatMessage> messages, Runnable commitCallback) {
        // Capacity of size plus 8 leaves room for a few date headers before the list has to grow.
        var items = new ArrayList<Clock>(messages.size() + 8);
        // Forward-scan: a slot number is kept only where it differs from the
        // last nonzero slot seen.
        var builder = new int[messages.size()];
        // si holds the last nonzero slot seen. Example: slots 1, 1, 0, 2, 2, 1 give ordinals 1, 0,
        // 0, 2, 0, 1, so a value is kept only where the slot changes, and rows with slot 0 neither
        // get an ordinal nor reset si.
        for (int si = 0, si2 = 0; si2 < messages.size(); si2++) {
            int ord = messages.get(si2).simSlot;
            if (ord != 0) { // slot 0 carries no slot and is skipped
                if (ord != si) builder[si2] = ord;
                si = ord;
            }
        }
        ChatMessage previous = null;
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage current = messages.get(i);
            ChatMessage next = (i + 1 < messages.size()) ? messages.get(i + 1) : null;

            // The first message always opens a day; after that a header is added only when
            // isSameDay reports a change, and it carries that day's start timestamp rather than
            // the message time.
            boolean newDay = previous == null || !MessageUtils.isSameDay(previous.time, current.time);
            if (newDay) {
                items.add(new NegativeIdKey(MessageUtils.startOfDay(current.time)));
            }

            // Stored as the row's level: a nonzero level picks the slot badge, while zero lets the
            // receipt-only and pinned meta branches apply and otherwise falls back to msg.simSlot.
            int ordinal = builder[i];
            // Grouping with the previous row needs isGroupable to agree, both rows to be plain
            // bubbles (isVisibleText false) and both ids to map to the same number label; two ids
            // absent from numberLabels both give null and so count as equal.
            boolean groupedWithPrevious = previous != null && WispUtils.isGroupable(previous, current)
                    // Lines get their own spaced row instead of grouping.
                    && !isVisibleText(previous) && !isVisibleText(current)
                    // Run breaks on number change.
                    && Objects.equals(
                    numberLabels.get(previous.id), numberLabels.get(current.id));
            // The forward link mirrors the backward one with one extra case: a plain bubble may
            // also join a following incoming message that decodes as a secret, even though that
            // card row itself never groups with the row before it.
            boolean groupedWithNext = next != null
                    && Objects.equals(
                    numberLabels.get(current.id), numberLabels.get(next.id))
                    && ((WispUtils.isGroupable(current, next)
                    && !isVisibleText(current) && !isVisibleText(next))
                    || (!next.isOutgoing() && decodeSecret(next) != null
                    && !isVisibleText(current)
                    && WispUtils.isGroupable(current, next)));

            // New rows are always built with the fourth flag false; only the backward pass below
            // sets it.
            items.add(new CacheKey(current, groupedWithPrevious, groupedWithNext, false, ordinal));
            previous = current;
        }

        // Backward sweep over outgoing rows: mark pinned rows whose read state
        // differs from the newer unpinned outgoing row.
        boolean newerRead = false;
        // Walks newest to oldest, skipping headers and incoming rows. An unpinned outgoing row
        // resets newerRead from its own status, status 0 counting as read; a pinned row whose read
        // state differs is replaced by a copy keeping identity, active and level with both
        // remaining flags true, which the archived meta branch checks. Example: newest unpinned
        // row status 0, older pinned row status 1 compares false with true, so the older row is
        // rebuilt and can later show a single check. Until an unpinned row is met, newerRead is
        // false.
        for (int pos = items.size() - 1; pos >= 0; pos--) {
            if (!(items.get(pos) instanceof CacheKey)) continue;
            var entry = (CacheKey) items.get(pos);
            ChatMessage message = entry.identity;
            if (!message.isOutgoing()) continue;
            if (!entry.pinned) {
                newerRead = (message.status == 0);
            } else if ((message.status == 0) != newerRead) {
                items.set(pos, new CacheKey(entry.identity, entry.active, true, true, entry.level));
            }
        }
        submitList(items, commitCallback);
    }

    @Override
    public final int getItemViewType(int position) {
        // Five view types: 0 date header, 3 system line, 4 incoming secret card, and 1 or 2 for
        // incoming or outgoing bubbles.
        var item = (Clock) getCurrentList().get(position);
        if (item instanceof NegativeIdKey) return 0;
        var entry = (CacheKey) item;
        ChatMessage msg = entry.identity;
        var payload = msg.payload;
        // A message reaches the bubble or secret types only when Attachment.isPassive is false and
        // it has either no game title or one with text; everything else, including a title without
        // text, becomes a system line. isVisibleText repeats this test and returns false exactly
        // for types 1 and 2.
        if (!Attachment.isPassive(msg.isOutgoing(), payload)) {
            var gi = buildGameInfo(msg);
            if (gi == null || gi.hasText) {
                // Incoming label-secret gets its own card.
                if (!msg.isOutgoing() && decodeSecret(msg) != null) return 4;
                return msg.isOutgoing() ? 2 : 1;
            }
        }
        return 3;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type maps to its own holder class, and onBindViewHolder dispatches on that
        // class, so the two methods must stay in step.
        var inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            return new LabelViewHolder(inflater.inflate(R.layout.item_date_header, parent, false));
        }
        if (viewType == 3) {
            return new LineViewHolder(inflater.inflate(R.layout.item_system_line, parent, false));
        }
        if (viewType == 4) {
            return new MessageViewHolder2(inflater.inflate(R.layout.item_secret, parent, false));
        }
        int layout = (viewType == 2)
                ? R.layout.item_message_out
                : R.layout.item_message_in;
        // Types 1 and 2 share MessageViewHolder and differ only by layout.
        return new MessageViewHolder(inflater.inflate(layout, parent, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Branches on the holder's class rather than the view type, and casts the row to
        // NegativeIdKey or CacheKey to match.
        var item = (Clock) getCurrentList().get(position);

        if (holder instanceof LabelViewHolder) {
            var header = (LabelViewHolder) holder;
            long dayTimestamp = ((NegativeIdKey) item).value;
            // formatRelativeDate receives the day start stored by submitMessages, not a message
            // time.
            header.label.setText(
                    MessageUtils.formatRelativeDate(context, dayTimestamp));

        } else if (holder instanceof LineViewHolder) {
            var lineHolder = (LineViewHolder) holder;
            ChatMessage message = ((CacheKey) item).identity;
            var textView = lineHolder.textView;
            var segment = buildGameInfo(message);
            long timestamp = message.time;
            var payload = message.payload;
            // A game title, which buildGameInfo only returns for payload-free messages, supplies
            // the line text through its payload; otherwise the stored text is used.
            String lineText = (segment != null) ? (String) segment.payload : message.text;
            // A nonzero list id marks a list event; the same value chooses the click target
            // further down.
            int listId = ListStore.readVersion(payload);
            if (listId != 0) {
                // Name the list in its line, then attribute the line to its actor.
                var stats = groupStats.get(listId);
                // The marker is a surrogate pair plus a space, three chars in all, so substring(3)
                // keeps what follows it and the list name is spliced in after the marker; this
                // only happens when stats are known for the list.
                if (stats != null && lineText.startsWith("\ud83d\uded2 ")) {
                    lineText = "\ud83d\uded2 " + stats.name + " \u00b7 "
                            + lineText.substring(3);
                }
                // The line is then wrapped with its actor: the list_you string for outgoing
                // messages, otherwise ownerName, which may be empty.
                lineText = context.getString(R.string.list_line,
                        message.isOutgoing() ? context.getString(R.string.list_you) : ownerName,
                        lineText);
            }
            // Disguise events render as an accented line with an icon and the
            // owner's name.
            boolean disguise = Attachment.isTagged(1, payload);
            // Each later check replaces lineText outright, so a card-exposure event overrides both
            // list and disguise text, while the colour and icon choice below still prefers
            // disguise.
            if (disguise) {
                lineText = context.getString(R.string.disguise_line,
                        ownerName.isEmpty()
                                ? context.getString(R.string.disguise_line_them) : ownerName);
            }
            // Card-exposure events read the same way: shared or in person.
            boolean shared = Attachment.isTagged(3, payload);
            // Tag 3 sets both shared and inPerson, so a shared event always takes the in-person
            // styling and only the wording differs.
            boolean inPerson = shared
                    || Attachment.isTagged(
                    2, payload);
            if (inPerson) {
                lineText = context.getString(shared
                                ? R.string.shared_line : R.string.in_person_line,
                        ownerName.isEmpty()
                                ? context.getString(R.string.disguise_line_them) : ownerName);
            }
            // Colour picks disguise first, then seal for card exposure, else muted; the icon
            // follows the same order and is tinted with this colour.
            int lineColor = ContextCompat.getColor(context,
                    disguise ? R.color.disguise : inPerson ? R.color.seal : R.color.muted);
            textView.setTextColor(lineColor);
            textView.setCompoundDrawablesRelative(disguise ? disguiseIcon
                    : inPerson ? smallLockIcon : null, null, null, null);
            textView.setCompoundDrawablePadding(dpToPx(6));
            // The icon takes the line's color.
            textView.setCompoundDrawableTintList(ColorStateList.valueOf(lineColor));
            // List lines open the list, disguise and exposure lines open a message action with
            // codes 3 and 5; any other line gets a null listener.
            textView.setOnClickListener(listId != 0
                    ? new IndexClickListener(this, listId, 0)
                    : disguise ? new MessageActionClickListener(this, message, 3)
                    : inPerson ? new MessageActionClickListener(this, message, 5) : null);
            // Setting a null listener does not clear the clickable state a recycled view may
            // already have, so clickability is set explicitly from the same three conditions.
            textView.setClickable(listId != 0 || disguise || inPerson);

            // Drop a trailing period before the timestamp is appended.
            if (lineText.endsWith("."))
                lineText = lineText.substring(0, lineText.length() - 1);
            // A 10-byte payload with first byte 5 and second byte 0 carries a long in bytes 2 to
            // 9, read in ByteBuffer's default big-endian order; any other payload yields 0 and the
            // message time is shown instead.
            long mutedTimestamp = (payload != null && payload.length == 10
                    && (payload[0] & 0xFF) == 5 && payload[1] == 0)
                    ? ByteBuffer.wrap(payload, 2, 8).getLong() : 0;
            // Example: a stored time on the same day as the message shows only the time; one on an
            // earlier day shows the relative date, a comma and the time.
            String stamp = (mutedTimestamp > 0)
                    // Same-day shows just the time, otherwise a relative date too.
                    ? (MessageUtils.isSameDay(mutedTimestamp, timestamp)
                    ? MessageUtils.formatTime(context, mutedTimestamp)
                    : MessageUtils.formatRelativeDate(context, mutedTimestamp)
                    + ", " + MessageUtils.formatTime(context, mutedTimestamp))
                    : MessageUtils.formatTime(context, timestamp);
            textView.setText(context.getString(R.string.system_line, lineText, stamp));
            // Long press on a system line uses listener code 1, while the secret card below uses
            // code 0.
            textView.setOnLongClickListener(
                    new MessageLongClickListener(this, message, 1));

        } else if (holder instanceof MessageViewHolder2) {
            var secretHolder = (MessageViewHolder2) holder;
            ChatMessage msg = ((CacheKey) item).identity;
            // The payload is decoded again here rather than carried over from getItemViewType, so
            // it must still decode for the card to be filled in.
            LabelSecret secret = decodeSecret(msg);
            if (secret == null) return; // corrupt payload — no content to show
            String previewText = secret.label;
            TextView titleView = secretHolder.title;
            View card = secretHolder.card;
            TextView metaView = secretHolder.meta;
            // An empty label falls back to the generic title; any other label goes into the
            // labelled title string.
            titleView.setText(previewText.isEmpty()
                    ? context.getString(R.string.secret_view_title)
                    : context.getString(R.string.secret_view_title_label, previewText));
            // One listener instance serves both the view-once control and the whole card, so
            // either tap opens the secret the same way.
            var openSecret = new MultiActionClickListener(this, msg, secret, 1);
            secretHolder.viewOnce.setOnClickListener(openSecret);
            card.setOnClickListener(openSecret);
            card.setOnLongClickListener(new MessageLongClickListener(this, msg, 0));
            metaView.setText(MessageUtils.formatTime(context, msg.time));
            metaView.setCompoundDrawablesRelativeWithIntrinsicBounds(lockIcon, null, null, null);
            metaView.setCompoundDrawablePadding(dpToPx(3));
            metaView.setCompoundDrawableTintList(ColorStateList.valueOf(sealColor));
        } else {
            // Bubble rows: the payload is decoded into one content kind, rendered into the
            // bubble's text and compound drawables, and then background, meta line, accessibility
            // text and click handling are styled from the message flags.
            var bindHolder = (MessageViewHolder) holder;
            var entry = (CacheKey) item;
            ChatMessage msg = entry.identity;
            int level = entry.level;
            boolean out = msg.isOutgoing();
            boolean readable = msg.readable;
            boolean unencrypted = msg.unencrypted;
            var payload = msg.payload;
            String text = msg.text;
            ReplyInfo reply = msg.reply;
            int delivery = msg.status;
            boolean keptForNewer = msg.keptForNewer;
            long messageId = msg.id;
            boolean withheld = msg.voice;
            long time = msg.time;

            // quiet needs highlightEnabled plus an unencrypted, readable message and suppresses
            // both unencrypted flags. spam is never set for outgoing or unencrypted incoming
            // messages, and either unencrypted flag clears disguised, so danger styling wins over
            // spam and disguise.
            boolean quiet = highlightEnabled && unencrypted && readable;
            boolean unencryptedIn = unencrypted && !out && !quiet;
            boolean unencryptedOut = unencrypted && out && !quiet;
            boolean spam = msg.spam && !out && !unencryptedIn;
            boolean disguised = msg.disguised && !unencryptedIn && !unencryptedOut;

            var bubble = bindHolder.bubble;
            TextView meta = bindHolder.meta,
                    reactions = bindHolder.reactions;
            // Spam never gets clickable links.
            bubble.setAutoLinkMask(spam ? 0
                    : Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            // Spam also drops any movement method a recycled view kept; for other messages the
            // autolink mask is in place before setText below, which is when TextView applies it.
            if (spam) bubble.setMovementMethod(null);
            Sketch drawing = null;
            // Decoding failures are swallowed: IllegalArgumentException from Attachment.fromBytes
            // or Sketch.decode leaves drawing null and lets the next kind be tried.
            if (payload != null) {
                try {
                    var attachment = Attachment.fromBytes(payload);
                    // Only an attachment whose pos is 1 is tried as a drawing.
                    if (attachment.pos == 1) {
                        try {
                            drawing = Sketch.decode(attachment.data);
                        } catch (IllegalArgumentException ignore) {
                        }
                    }
                } catch (IllegalArgumentException ignore) {
                }
            }
            Song2 request = null;
            // A song request is looked for only when no drawing was decoded, parsing the payload a
            // second time.
            if (drawing == null && payload != null) {
                try {
                    request = Attachment.fromBytes(payload).readRequest();
                } catch (IllegalArgumentException ignore) {
                }
            }
            bubble.setCompoundDrawableTintList(null);
            // Each later kind is computed only when all earlier ones are absent, in the order
            // drawing, request, game title, list card, contact card; a withheld message blocks
            // title, list and contact but not drawing or request.
            var title = (drawing == null && request == null && !withheld)
                    ? buildGameInfo(msg) : null;
            // A shopping list payload renders as a card.
            ThreeFieldKey report = null;
            if (drawing == null && request == null && title == null && !withheld) {
                int listId = ListStore.readVersion(payload);
                if (listId != 0) {
                    // The list bytes start after the first payload byte; only a change of kind 1
                    // becomes a card, and any RuntimeException while parsing means no card.
                    byte[] listBytes = Arrays.copyOfRange(payload, 1, payload.length);
                    boolean isList;
                    try {
                        isList = ListChange.parse(listBytes).kind == 1;
                    } catch (RuntimeException ignore) {
                        isList = false;
                    }
                    if (isList) {
                        // Stats from groupStats win; otherwise totals are counted from this
                        // message's snapshot, e.g. items checked, unchecked, checked give 3 items
                        // with 2 checked.
                        report = groupStats.get(listId);
                        if (report == null) {
                            var change = ListChange.parse(listBytes);
                            int checkedCount = 0;
                            for (Object listEntry : change.items) {
                                if (((EntrySnapshot) listEntry).checked) checkedCount++;
                            }
                            report = new ThreeFieldKey(change.items.size(), checkedCount, change.title);
                        }
                    }
                }
            }
            // A plain message starting with the phone sign is a contact card.
            Sketch phone = drawing == null && request == null
                    && title == null && report == null && !withheld && payload == null
                    && text.startsWith("\u260E") ? Sketch.parse(text) : null;
            // Cards get tighter padding than plain text.
            if ((withheld && drawing == null) || request != null || title != null
                    || report != null || phone != null) {
                // Card kinds get 8dp padding with 12dp at the end side; plain text and quotes get
                // 14, 9, 14, 10dp.
                bubble.setPaddingRelative(dpToPx(8), dpToPx(8), dpToPx(12), dpToPx(8));
            } else {
                bubble.setPaddingRelative(dpToPx(14), dpToPx(9), dpToPx(14), dpToPx(10));
            }
            if (request != null) {
                bubble.setText("");
                // Song requests compare against playingVoiceId, while withheld voice bubbles below
                // use activeVoiceId.
                boolean playing = messageId == playingVoiceId;
                String genreLabel = Genre.fromCode(request.style).label;
                // A cached duration is used as is; on a miss a UiTask is queued at most once per
                // id and -1 is passed on as the unknown duration.
                Integer measured = durationCache.get(messageId);
                int durationSec;
                if (measured != null) {
                    durationSec = measured;
                } else {
                    // pendingDurations.add is reached only when an executor exists and guards
                    // against queueing twice; a RejectedExecutionException is ignored and the id
                    // stays marked, so later binds do not resubmit it.
                    if (executor != null && pendingDurations.add(messageId)) {
                        try {
                            executor.execute(new UiTask(this, request, messageId, 2));
                        } catch (RejectedExecutionException ignore) {
                        }
                    }
                    durationSec = -1;
                }
                int icon = playing
                        ? R.drawable.ic_stop : R.drawable.ic_play;
                // generateName supplies both the chip's visible text and the tail of its content
                // description.
                String durationText = request.generateName();
                var durationLabel = new DurationFormatter(genreLabel, durationSec);
                // Only the playing bubble gets a level supplier.
                var mediaPlayer = playing ? new LevelSupplier() : null;
                // The chip is a compound drawable, so its bounds come from its own width and
                // height before setCompoundDrawablesRelative; the bubble text was emptied so only
                // the chip shows.
                var chip = new BubbleProgressDrawable(context, out,
                        icon,
                        durationText, durationLabel, mediaPlayer, true);
                chip.setBounds(0, 0, chip.width, chip.height);
                bubble.setCompoundDrawablesRelative(chip, null, null, null);
                bubble.setCompoundDrawablePadding(0);
                bubble.setContentDescription(context.getString(playing
                        ? R.string.voice_stop : R.string.voice_play)
                        + ", " + request.generateName());
            } else if (drawing != null) {
                bubble.setText(drawing.title);
                // The drawing sits above its title as a 200dp square top drawable; padding is zero
                // for an empty title so no gap is left.
                int pictureSize = dpToPx(200);
                var drawingView = new PathProgressDrawable(
                        context, drawing, pictureSize);
                drawingView.setBounds(0, 0, pictureSize, pictureSize);
                bubble.setCompoundDrawablesRelative(null, drawingView, null, null);
                bubble.setCompoundDrawablePadding(drawing.title.isEmpty() ? 0 : dpToPx(8));
                bubble.setContentDescription(
                        context.getString(R.string.cd_drawing, drawing.title));
            } else if (withheld) {
                bubble.setText("");
                // Amplitude bars + duration.
                AmplitudeKey waveData = waveformCache.get(messageId);
                if (waveData == null) {
                    // Placeholder: 32 bars at 0.08 and a duration from the first digits followed
                    // by " s" in the text, e.g. "12 s" gives 12000 ms and no match gives 0. The
                    // placeholder is not stored in waveformCache, so each bind rebuilds it until a
                    // cached entry exists.
                    var bars = new float[32];
                    Arrays.fill(bars, 0.08f);
                    // Seconds parsed from the text until the waveform loads.
                    Matcher dur = Pattern.compile("(\\d+) s")
                            .matcher(text);
                    long durMs = dur.find() ? Long.parseLong(dur.group(1)) * 1000L : 0;
                    waveData = new AmplitudeKey(bars, durMs);
                    // The same one-shot guard as for durations, here through pendingWaveforms; the
                    // placeholder object itself is handed to the loader.
                    if (executor != null && pendingWaveforms.add(messageId)) {
                        try {
                            executor.execute(new CacheLoadRunnable(this, waveData, messageId));
                        } catch (RejectedExecutionException ignore) {
                        }
                    }
                }
                float[] bars = waveData.samples;
                long durMs = waveData.timestamp;

                // Only the playing bubble shows its playback position.
                long playedMs = messageId == activeVoiceId ? playbackPosition : -1;
                // Every bubble but the active one gets -1 as played position, and the drawable's
                // intrinsic size becomes its bounds.
                var voiceBars = new VoicePlayerDrawable(context, out, bars, durMs, playedMs);
                voiceBars.setBounds(0, 0, voiceBars.intrinsicWidth, voiceBars.intrinsicHeight);
                bubble.setCompoundDrawablesRelative(voiceBars, null, null, null);
                bubble.setCompoundDrawablePadding(0);
                // The spoken label says stop for the active voice note and play otherwise,
                // followed by the raw text.
                bubble.setContentDescription(context.getString(messageId == activeVoiceId
                        ? R.string.voice_stop : R.string.voice_play)
                        + ", " + text);
            } else if (phone != null) {
                bubble.setText("");
                String number = phone.title;
                // ValueFunction codes 0, 1 and 2 go with the contact, game and list cards; the
                // contact description combines the title with phone.summary().
                var action = new ValueFunction(0, phone);
                var contact = new BubbleProgressDrawable(context, out, R.drawable.ic_contact,
                        number, action, null, true);
                contact.setBounds(0, 0, contact.width, contact.height);
                bubble.setCompoundDrawablesRelative(contact, null, null, null);
                bubble.setCompoundDrawablePadding(0);
                bubble.setContentDescription(context.getString(R.string.cd_contact,
                        phone.title, phone.summary()));
            } else if (title != null) {
                bubble.setText("");
                var game = new BubbleProgressDrawable(context, out, R.drawable.ic_game,
                        title.text, new ValueFunction(1, title), null, true);
                game.setBounds(0, 0, game.width, game.height);
                bubble.setCompoundDrawablesRelative(game, null, null, null);
                bubble.setCompoundDrawablePadding(0);
                bubble.setContentDescription(title.text + ", " + (String) title.payload);
            } else if (report != null) {
                // Tally example: 5 items all checked gives the all-done string; 5 with 2 checked
                // gives the done string with 2; none checked keeps the plain plural count.
                int total = report.first;
                int checked = report.second;
                var tally = context.getResources().getQuantityString(R.plurals.list_card_items,
                        total, total);
                if (total > 0 && checked == total)
                    tally = context.getString(R.string.list_card_all_done, tally);
                else if (checked != 0)
                    tally = context.getString(R.string.list_card_done, tally, checked);
                // Progress is checked over total, so 2 of 5 gives 0.4; total 0 gives 0 instead of
                // dividing by zero, and no fill supplier is passed until at least one item is
                // checked.
                double progress = total == 0 ? 0 : (double) checked / total;
                String listName = report.name;
                // The progress fill only shows once something is checked.
                var card = new BubbleProgressDrawable(context, out, R.drawable.ic_list,
                        listName, new ValueFunction(2, tally),
                        checked > 0 ? new ConstantDoubleSupplier(progress) : null, false);
                card.setBounds(0, 0, card.width, card.height);
                // The note is parsed from the same bytes again; that parse already succeeded
                // above, because a report exists only when isList was true.
                String note = ListChange.parse(Arrays.copyOfRange(payload, 1, payload.length)).note;
                bubble.setText(note == null ? "" : note);
                // Without a note the card is the start drawable beside empty text; with one the
                // card moves on top of the note text with 8dp between.
                bubble.setCompoundDrawablesRelative(note == null ? card : null,
                        note == null ? null : card, null, null);
                bubble.setCompoundDrawablePadding(note == null ? 0 : dpToPx(8));
                bubble.setContentDescription(context.getString(R.string.list_card_cd,
                        report.name, tally)
                        + (note == null ? "" : ". ".concat(note)));
            } else if (reply != null && reply.quoteAuthor != null) {
                // Quote block above the message text.
                boolean alarmed = unencryptedIn || unencryptedOut;
                // ownPlain marks an outgoing bubble without danger or disguise styling; it gets a
                // stronger blend and the highlight accent below.
                boolean ownPlain = out && !alarmed && !disguised;
                int fgColor = alarmed ? onDangerContainerColor
                        : disguised ? onDisguiseContainerColor : out ? onBubbleOutColor : onBubbleInColor;
                int bgColor = alarmed ? dangerContainerColor
                        : disguised ? disguiseContainerColor : out ? bubbleOutColor : bubbleInColor;
                // When the quoted message is missing, the author slot shows quote_not_found and no
                // quoted text is added.
                boolean found = reply.quoteText != null;
                String author = found ? reply.quoteAuthor : context.getString(R.string.quote_not_found);
                String quotedText = found ? reply.quoteText : "";
                // Built text: author, an object-replacement char carrying a QuoteGapSpan, then, if
                // found, a newline, the quoted text and a second gap char, then a newline and the
                // message text. Example: a 3-char author and quote "hi" put the first gap at 3,
                // the quote at 5 to 7, the second gap at 7, quoteEnd at 8 and the message from 9.
                var quote = new SpannableStringBuilder();
                Resources resources = context.getResources();
                float d = resources.getDisplayMetrics().density;
                quote.append(author);
                int authorEnd = quote.length();
                int gap = quote.length();
                quote.append('\ufffc');
                quote.setSpan(new QuoteGapSpan(d), gap, gap + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (found) {
                    quote.append('\n').append(quotedText);
                    int textGap = quote.length();
                    quote.append('\ufffc');
                    quote.setSpan(new QuoteGapSpan(d), textGap, textGap + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                int quoteEnd = quote.length();
                quote.append('\n').append(text);
                // blendARGB moves the background 16% toward the text colour for own plain bubbles
                // and 8% otherwise, giving the quote block's fill.
                int blockColor = androidx.core.graphics.ColorUtils.blendARGB(bgColor, fgColor, ownPlain ? 0.16F : 0.08F);
                int accent = found ? (ownPlain ? highlightColor : sealColor) : mutedColor;
                // The block span ends at quoteEnd + 1 so it covers the newline between quote and
                // message; the 0.85 size span stops at quoteEnd.
                quote.setSpan(new QuoteBlockSpan(blockColor, accent, d), 0, quoteEnd + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                quote.setSpan(new RelativeSizeSpan(0.85F), 0, quoteEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (found) {
                    // StyleSpan 1 and 2 are Typeface.BOLD and ITALIC. A found quote gets a bold
                    // accent author, quote text at alpha 0xC0 of the text colour and a click span
                    // with reply.quoteId; a missing one gets an italic label at alpha 0xA0 and no
                    // click span.
                    quote.setSpan(new StyleSpan(1), 0, authorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    quote.setSpan(new ForegroundColorSpan(accent), 0, authorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    quote.setSpan(new ForegroundColorSpan(fgColor & 0xffffff | 0xc0000000), authorEnd,
                            quoteEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    quote.setSpan(new QuoteClickSpan(this, reply.quoteId), 0, quoteEnd,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    quote.setSpan(new StyleSpan(2), 0, authorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    quote.setSpan(new ForegroundColorSpan(fgColor & 0xffffff | 0xa0000000), 0, authorEnd,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                bubble.setText(quote);
                bubble.setCompoundDrawablesRelative(null, null, null, null);
                // No content description is set for a missing quote, so the visible text is read
                // instead.
                bubble.setContentDescription(reply.quoteText == null ? null
                        : reply.quoteAuthor + ": " + reply.quoteText + ". " + text);
                // LinkMovementMethod is what lets QuoteClickSpan and linkified parts respond to
                // taps; spam keeps the null method set earlier.
                if (!spam) {
                    bubble.setMovementMethod(LinkMovementMethod.getInstance());
                }
            } else {
                // Plain text also clears any compound drawables and description a recycled view
                // may carry.
                bubble.setText(text);
                bubble.setCompoundDrawablesRelative(null, null, null, null);
                bubble.setContentDescription(null);
            }

            // Search marks come after the text is set, because applyHighlights wraps whatever text
            // the bubble holds at this point.
            applyHighlights(bindHolder, msg);
            // The reactions line joins reply.note and reply.reaction with one space and greys a
            // pending reaction with GrayscaleSpan; when both are null the line is hidden and its
            // listener cleared.
            String replyTo = (reply == null) ? null : reply.note;
            String quoted = (reply == null) ? null : reply.reaction;
            if (replyTo != null || quoted != null) {
                var builder = new SpannableStringBuilder();
                if (replyTo != null) {
                    builder.append(replyTo);
                }
                if (quoted != null) {
                    if (builder.length() > 0) builder.append(' ');
                    int start = builder.length();
                    builder.append(quoted);
                    if (reply.pending) {
                        builder.setSpan(new GrayscaleSpan(), start, builder.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                reactions.setText(builder);
                // The waiting description is used only for a pending reaction without a note;
                // otherwise the whole joined text is read.
                reactions.setContentDescription(
                        reply.pending && replyTo == null
                                ? context.getString(R.string.cd_reaction_waiting, quoted)
                                : context.getString(R.string.cd_reactions, builder.toString()));
                reactions.setVisibility(View.VISIBLE);
                reactions.setOnClickListener(new MessageActionClickListener(this, msg, 4));
            } else {
                reactions.setVisibility(View.GONE);
                reactions.setOnClickListener(null);
            }

            // Unencrypted messages get the danger container treatment.
            boolean bareOrAlarm = unencryptedIn || unencryptedOut;

            // Corners are 20dp except the tail corner at 5dp, bottom-right for outgoing and
            // bottom-left for incoming, plus the top corner on that side at 5dp when entry.active.
            // GradientDrawable takes x and y radii per corner in the order top-left, top-right,
            // bottom-right, bottom-left.
            boolean lastInRun = entry.active;
            float longRadius = dpToPx(20), shortRadius = dpToPx(5);
            float topLeft = out ? longRadius : (lastInRun ? shortRadius : longRadius);
            float topRight = out ? (lastInRun ? shortRadius : longRadius) : longRadius;
            float bottomRight = out ? shortRadius : longRadius;
            float bottomLeft = out ? longRadius : shortRadius;
            // A fresh GradientDrawable per bind, so stroke and colour from one row cannot carry
            // over to a recycled one.
            var bg = new GradientDrawable();
            int bgColor = bareOrAlarm ? dangerContainerColor
                    : disguised ? disguiseContainerColor : out ? bubbleOutColor : bubbleInColor;
            bg.setColor(bgColor);
            // Stroke precedence: danger 1dp in the error colour, then disguise 1dp, then incoming
            // 2dp error for spam or 1dp outline; outgoing plain bubbles get no stroke.
            if (bareOrAlarm) bg.setStroke(dpToPx(1), errorColor);
            else if (disguised) bg.setStroke(dpToPx(1), disguiseColor);
            else if (!out) bg.setStroke(dpToPx(spam ? 2 : 1),
                    spam ? errorColor : bubbleInStrokeColor);
            bg.setCornerRadii(new float[]{topLeft, topLeft, topRight, topRight,
                    bottomRight, bottomRight, bottomLeft, bottomLeft});
            bubble.setBackground(bg);
            int textColor = bareOrAlarm ? onDangerContainerColor
                    : disguised ? onDisguiseContainerColor : out ? onBubbleOutColor : onBubbleInColor;
            bubble.setTextColor(textColor);
            bubble.setLinkTextColor(textColor);
            // Failed messages are dimmed to 55% opacity.
            bubble.setAlpha(msg.isFailed() ? 0.55f : 1f);

            var parentParams = (ViewGroup.MarginLayoutParams) bindHolder.itemView
                    .getLayoutParams();
            // entry.active also tightens the top margin to 2dp, against 10dp at the start of a
            // run.
            parentParams.topMargin = dpToPx(entry.active ? 2 : 10);
            bindHolder.itemView.setLayoutParams(parentParams);

            // Status 0 counts as read and gives the double check; any other status gives a single
            // check.
            boolean readOut = (msg.status == 0);
            // A nonzero texts count becomes a plural string, prefixed with " · " to most meta
            // variants.
            String replies = (msg.texts > 0)
                    ? context.getResources().getQuantityString(
                    R.plurals.texts_count, msg.texts, msg.texts)
                    : null;
            String prefix = (replies != null) ? replies.concat(" · ") : "";
            // Meta priority, first match wins: failed, sending, unencrypted incoming, unencrypted
            // outgoing unless status 64, quiet unless spam or status 64, spam, shared, disguised
            // unless outgoing with status 64, outgoing with status 64, archived receipt cue,
            // pinned row, then the full time line. The receipt and pinned branches also need level
            // 0 and no kept-for-newer flag.
            if (msg.isFailed()) {
                meta.setVisibility(View.VISIBLE);
                meta.setText(R.string.not_sent_retry);
                meta.setTextColor(errorColor);
            } else if (msg.isSending()) {
                meta.setVisibility(View.VISIBLE);
                meta.setText(R.string.sending);
                meta.setTextColor(mutedColor);
            } else if (unencryptedIn) {
                meta.setVisibility(View.VISIBLE);
                meta.setText(context.getString(
                        readable ? R.string.readable_in : R.string.unencrypted_warning,
                        prefix + MessageUtils.formatTime(context, time)));
                meta.setTextColor(errorColor);
            } else if (unencryptedOut && delivery != 64) {
                meta.setVisibility(View.VISIBLE);
                meta.setText(context.getString(R.string.readable_out,
                        prefix + MessageUtils.formatTime(context, time)
                                + (readOut ? "  ✓✓" : "  ✓")));
                meta.setTextColor(errorColor);
            } else if (quiet && !spam && delivery != 64) {
                meta.setVisibility(View.VISIBLE);
                meta.setText(context.getString(R.string.readable_quiet,
                        prefix + MessageUtils.formatTime(context, time)
                                + (!out ? "" : readOut ? "  ✓✓" : "  ✓")));
                meta.setTextColor(mutedColor);
            } else if (spam) {
                meta.setVisibility(View.VISIBLE);
                meta.setText(context.getString(R.string.spam_warning,
                        MessageUtils.formatTime(context, time)));
                meta.setTextColor(errorColor);
            } else if (msg.shared) {
                meta.setVisibility(View.VISIBLE);
                String stamp = context.getString(out
                                ? R.string.shared_meta : R.string.pasted_meta,
                        MessageUtils.formatTime(context, time));
                meta.setText(disguised ? context.getString(R.string.disguised_meta, stamp) : stamp);
                meta.setTextColor(disguised ? disguiseColor : mutedColor);
            } else if (disguised && !(out && delivery == 64)) {
                meta.setVisibility(View.VISIBLE);
                meta.setText(context.getString(R.string.disguised_meta,
                        prefix + MessageUtils.formatTime(context, time)
                                + (!out ? "" : readOut ? "  ✓✓" : "  ✓")));
                meta.setTextColor(disguiseColor);
            } else if (out && delivery == 64) {
                meta.setVisibility(View.VISIBLE);
                meta.setText(context.getString(R.string.not_delivered,
                        MessageUtils.formatTime(context, time)));
                meta.setTextColor(errorColor);
            } else if (entry.archived && !keptForNewer && level == 0) {
                // Receipt cue only.
                meta.setVisibility(View.VISIBLE);
                // Archived rows show only the check mark, with the replies count in front when
                // present.
                String check = readOut ? "✓✓" : "✓";
                meta.setText(replies != null
                        ? replies + " · " + check
                        : check);
                meta.setTextColor(mutedColor);
            } else if (entry.pinned && !keptForNewer && level == 0) {
                // Pinned rows without replies hide the meta line entirely.
                if (replies != null) {
                    meta.setVisibility(View.VISIBLE);
                    meta.setText(replies);
                    meta.setTextColor(mutedColor);
                } else {
                    meta.setVisibility(View.GONE);
                }
            } else {
                meta.setVisibility(View.VISIBLE);
                String timeText = MessageUtils.formatTime(context, time);
                var full = new SpannableStringBuilder(timeText);
                // A zero level falls back to the message's own simSlot, so this full line can
                // still show a badge for a row whose ordinal was suppressed.
                int slot = level != 0 ? level : msg.simSlot;
                if (slot != 0) {
                    full.append(' ');
                    int start = full.length();
                    full.append(context.getString(R.string.sim_label, slot));
                    float d = context.getResources().getDisplayMetrics().density;
                    // CountBadgeSpan covers only the appended sim_label text.
                    full.setSpan(new CountBadgeSpan(slot, d),
                            start, full.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // The number rides the line: from side for them, to side for us.
                String number = numberLabels.get(messageId);
                // Outgoing messages wrap the number in number_label_to; incoming ones show it
                // bare.
                if (number != null) {
                    full.append("  · ").append(out
                            ? context.getString(R.string.number_label_to, number) : number);
                }
                // The replies prefix is inserted at position 0 after the rest is built;
                // SpannableStringBuilder.insert shifts the badge span along with its text.
                if (replies != null) full.insert(0, replies.concat(" · "));
                CharSequence stampText = out
                        ? full.append(readOut ? "  ✓✓" : "  ✓") : full;
                meta.setText(stampText);
                meta.setTextColor(mutedColor);
            }
            // Locked and kept-for-newer share one receipt line.
            boolean locked = msg.secure && !msg.isFailed();
            // The lock drawable is loaded and mutated on every bind so the tint applies to this
            // row's copy only; the kept-for-newer icon is the shared instance at the end side.
            meta.setCompoundDrawablesRelativeWithIntrinsicBounds(locked
                    ? ContextCompat.getDrawable(context, R.drawable.ic_lock_small).mutate() : null, null,
                    keptForNewer ? keptNewerIcon : null, null);
            meta.setCompoundDrawablePadding(dpToPx(keptForNewer ? 6 : 3));
            meta.setCompoundDrawableTintList(
                    ColorStateList.valueOf(disguised ? disguiseColor : sealColor));
            // Outgoing read messages announce cd_delivered instead of the visible meta text.
            CharSequence announced = (out && readOut)
                    ? context.getString(R.string.cd_delivered,
                    MessageUtils.formatTime(context, time))
                    : meta.getText();
            // Locked rows always get a description wrapping the announced text; unlocked ones get
            // one only when outgoing and read. The kept-for-newer notice is then appended to
            // whichever description exists, or to the visible text.
            if (locked) {
                meta.setContentDescription(context.getString(R.string.cd_encrypted_message, announced)
                        + (disguised ? ", " + context.getString(R.string.cd_disguised) : ""));
            } else meta.setContentDescription(!out || !readOut ? null : announced);
            if (keptForNewer) {
                var existing = meta.getContentDescription();
                meta.setContentDescription(
                        (existing != null ? existing : meta.getText())
                                + ". " + context.getString(R.string.cd_kept_for_newer));
            }
            // Failed bubbles open the failure sheet; list payloads open the list.
            int listTarget = ListStore.readVersion(payload);
            // Click priority: failed, list, withheld voice, song request, drawing, game title,
            // contact card; plain messages get null. The meta line shares this listener except on
            // kept-for-newer rows, whose meta gets its own dispatcher.
            View.OnClickListener listener = msg.isFailed() ? new MessageActionClickListener(this, msg, 0) : (listTarget != 0
                    ? new IndexClickListener(this, listTarget, 1)
                    : withheld ? new MessageActionClickListener(this, msg, 1)
                    : request != null ? new MessageActionClickListener(this, msg, request)
                    : drawing != null ? new ClickDispatcher(this, msg, drawing)
                    : title != null ? new ClickDispatcher(this, 16, title)
                    : phone != null ? new MultiActionClickListener(this, phone, msg, 2)
                    : null);
            bubble.setOnClickListener(listener);
            if (keptForNewer) listener = new ClickDispatcher(this, 17, bindHolder);
            meta.setOnClickListener(listener);
            // Clickable is set explicitly because assigning a null listener does not reset it.
            meta.setClickable(listener != null);
            // Long press is always attached, whatever content kind the bubble shows.
            bubble.setOnLongClickListener(new ChatLongPressListener(this, msg, bindHolder));
        }
    }

    public final int dpToPx(int dp) {
        // Rounds to the nearest pixel: 5dp at density 2.625 is 13.125, giving 13.
        return Math.round(dp * density);
    }

    /**
     * Resolve a message's title payload and check whether it carries
     * conversational text, or is only playable game info.
     *
     * @return the resolved title, or null if no title marker.
     */
    public final TextSegment buildGameInfo(ChatMessage msg) {
        // Only payload-free, non-voice text containing the title marker gets past this check;
        // everything else returns null before TextSegment.buildMessage runs with the owner name
        // and direction.
        if (msg.payload != null || msg.voice
                || msg.text == null || !msg.text.contains("\uD83C\uDFAE"))
            return null;
        boolean out = msg.isOutgoing();
        return TextSegment.buildMessage(
                msg.text, ownerName, out);
    }

    public final void applyHighlights(MessageViewHolder bindHolder, ChatMessage msg) {
        var textView = bindHolder.bubble;
        var text = textView.getText();
        // Search highlight: every query match gets a background span.
        if (searchQuery != null) {
            // Matching runs on folded text; the fold result's origin and originEnd arrays map
            // folded indices back to source offsets, and each hit is kept as a source start and
            // end pair.
            var source = text.toString();
            // The query is trimmed before folding, and an empty folded query finds nothing.
            var folded = TextSearch.fold(searchQuery.trim()).text;
            var spans = new ArrayList<int[]>();
            if (!folded.isEmpty() && source != null) {
                var map = TextSearch.fold(source);
                int from = 0;
                int idx;
                while ((idx = map.text.indexOf(folded, from)) >= 0) {
                    // Widen the match past trailing combining marks.
                    int end = map.originEnd[idx + folded.length() - 1];
                    // Past the mapped end, following code points in the three Unicode mark
                    // categories are absorbed, so a highlight does not split a base letter from
                    // its marks.
                    while (end < source.length()) {
                        int cp = source.codePointAt(end);
                        int type = Character.getType(cp);
                        if (type != Character.NON_SPACING_MARK
                                && type != Character.COMBINING_SPACING_MARK
                                && type != Character.ENCLOSING_MARK)
                            break;
                        end += Character.charCount(cp);
                    }
                    spans.add(new int[]{map.origin[idx], end});
                    // Matches do not overlap, because the search resumes after the source
                    // characters of the whole match.
                    from = idx + folded.length();
                    // Folded positions whose source offset lies before the widened end are
                    // skipped, so the next search starts past the absorbed marks.
                    while (from < map.text.length() && map.origin[from] < end) {
                        from++;
                    }
                }
            }
            if (!spans.isEmpty()) {
                // Hits in the highlighted message use sealColor, those in other messages
                // sealContainerColor; all hits get onSealContainerColor text.
                var bg = msg.id == highlightedId ? sealColor : sealContainerColor;
                // SpannableString copies the spans already on the bubble text, so quote and link
                // spans remain under the added search spans.
                var working = new SpannableString(text);
                for (var span : spans) {
                    working.setSpan(new BackgroundColorSpan(bg),
                            span[0], span[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    working.setSpan(
                            new ForegroundColorSpan(onSealContainerColor),
                            span[0], span[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                textView.setText(working);
            }
        }
    }

    /**
     * Message at the given adapter position, or null for date headers.
     */
    public final ChatMessage getMessageAt(int position) {
        // Returns null for out-of-range positions and for date header rows.
        List list = getCurrentList();
        if (position < 0 || position >= list.size()) return null;
        return (list.get(position) instanceof CacheKey)
                ? ((CacheKey) list.get(position)).identity : null;
    }

    /**
     * Returns the adapter position for a given message ID, or -1 if not found.
     */
    public final int findPositionById(long targetId) {
        // Linear scan over the current list, returning the first row whose message id matches.
        List list = getCurrentList();
        for (int i = 0; i < list.size(); i++) {
            var item = (Clock) list.get(i);
            if (item instanceof CacheKey
                    && ((CacheKey) item).identity.id == targetId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Highlight a target message with a search query, using the payload mechanism.
     *
     * @param targetId the message id to highlight (-1 for none)
     * @param query    the search query for marking hits, or null
     */
    public final void setHighlightQuery(long targetId, String query) {
        // A blank query is stored as null, turning search marks off; targetId is stored as given,
        // and every row is then notified with HIGHLIGHT_PAYLOAD.
        this.searchQuery = (query == null || query.trim().isEmpty()) ? null : query;
        this.highlightedId = targetId;
        notifyItemRangeChanged(0,
                getItemCount(), HIGHLIGHT_PAYLOAD);
    }

    /** True for rows that render as a card or line instead of plain text; these never group. */
    public final boolean isVisibleText(ChatMessage message) {
        // Returns false exactly for messages that getItemViewType maps to 1 or 2, and true for
        // system lines and incoming secret cards; submitMessages relies on this to keep those rows
        // out of runs.
        var payload = message.payload;
        if (!Attachment.isPassive(message.isOutgoing(), payload)
                && (message.isOutgoing() || decodeSecret(message) == null)) {
            var segment = buildGameInfo(message);
            if (segment == null || segment.hasText) return false;
        }
        return true;
    }
}
