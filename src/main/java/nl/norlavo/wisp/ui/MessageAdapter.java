package nl.norlavo.wisp.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.data.Message;
import nl.norlavo.wisp.drawing.Drawing;
import nl.norlavo.wisp.engine.Attachment;
import nl.norlavo.wisp.engine.Secret;
import nl.norlavo.wisp.game.GameText;
import nl.norlavo.wisp.music.Song;
import nl.norlavo.wisp.search.TextSearch;
import nl.norlavo.wisp.util.TimeFormat;

/**
 * Messages as chat bubbles with day headers. Outgoing and incoming bubbles use separate
 * layouts; consecutive messages that {@link MessageGrouping} groups sit tight and share one
 * timestamp. Tapping a voice note plays it. System lines render as their own line, not as a
 * bubble, and incoming secrets render as a separate card.
 *
 * Implemented as a {@link ListAdapter} over typed items: {@link #submitMessages} hands the whole
 * rebuilt list to {@code submitList}, so diffing and dispatching are ListAdapter's responsibility.
 */
public class MessageAdapter extends ListAdapter<MessageAdapter.Item, RecyclerView.ViewHolder> {

    /** One row in the list: either a day separator or a message bubble. */
    abstract static class Item {
        /** Identity used by the diff; see the two concrete subclasses. */
        abstract long key();
    }

    /**
     * A day separator whose only content is its day start; two headers for the same day are equal
     * and share one diff key.
     */
    static final class DayHeader extends Item {
        final long dayStart;

        DayHeader(long dayStart) {
            this.dayStart = dayStart;
        }

        @Override
        long key() {
            // Negated so it stays apart from message ids; the +1 keeps dayStart 0 off -1.
            return -(dayStart + 1L);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof DayHeader && ((DayHeader) o).dayStart == dayStart;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(dayStart);
        }
    }

    /**
     * Content equality includes the grouping flags, so when a neighbour arrives or leaves, the
     * earlier bubble rebinds with its new corner, margin and meta row.
     */
    static final class Bubble extends Item {
        final Message message;
        /** True when the previous message groups with this one (tight corner and margin). */
        final boolean prevSame;
        /** True when the next message groups with this one (meta row hidden). */
        final boolean nextSame;

        Bubble(Message message, boolean prevSame, boolean nextSame) {
            this.message = message;
            this.prevSame = prevSame;
            this.nextSame = nextSame;
        }

        @Override
        long key() {
            return message.id;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Bubble)) {
                return false;
            }
            Bubble b = (Bubble) o;
            return b.prevSame == prevSame
                    && b.nextSame == nextSame
                    && b.message.equals(message);
        }

        @Override
        public int hashCode() {
            return Objects.hash(message, prevSame, nextSame);
        }
    }

    public interface Listener {
        void onLongPress(Message message);

        void onOpenSecret(Message message, nl.norlavo.wisp.engine.Secret secret);

        void onOpenDrawing(Message message, Drawing drawing);

        void onPlaySong(Message message, Song song);

        /** Tap on a voice bubble. */
        void onPlayVoice(Message message);

        /** Tap on a failed outgoing message. */
        void onRetry(Message message);
    }

    /**
     * View types for getItemViewType; system lines and secret cards are Bubble items too, told
     * apart only here.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_IN = 1;
    private static final int TYPE_OUT = 2;
    private static final int TYPE_SYSTEM = 3;
    private static final int TYPE_SECRET = 4;

    /** Payload for "search changed, re-bind every bubble's highlight spans". */
    private static final Object SEARCH_CHANGED = new Object();

    /**
     * Payload for playing-song changes. No payload-aware onBindViewHolder overload exists here, so
     * both payloads lead to a full bind of each row.
     */
    private static final Object SONG_CHANGED = new Object();

    private static final DiffUtil.ItemCallback<Item> DIFF = new DiffUtil.ItemCallback<Item>() {
        @Override
        public boolean areItemsTheSame(Item oldItem, Item newItem) {
            // The class check keeps a header and a bubble apart even if their keys were ever
            // equal.
            return oldItem.getClass() == newItem.getClass() && oldItem.key() == newItem.key();
        }

        @Override
        public boolean areContentsTheSame(Item oldItem, Item newItem) {
            return oldItem.equals(newItem);
        }
    };

    private final Context context;
    private final Listener listener;
    private final int colorIn;
    private final int colorWarn;
    private final int colorOnWarn;
    private final int colorOnIn;
    private final Drawable lockSmall;
    private final int strokeIn;
    private final int colorError;
    private final int colorOut;
    private final int colorMuted;
    private final int colorSeal;
    private final float density;
    /**
     * Null means no search is active and markSearch does nothing.
     */
    private String searchQuery;
    // -1 until a current match is assigned, so no bubble gets the current-match highlight.
    private long searchCurrent = -1L;

    // Message id of the song bubble currently playing, or -1. Paints the stop glyph on that
    // one bubble, the same way the search highlight marks its bubbles.
    private long playingSong = -1L;

    public MessageAdapter(Context context, Listener listener) {
        super(DIFF);
        this.context = context;
        this.listener = listener;
        colorIn = ContextCompat.getColor(context, R.color.bubble_in);
        colorWarn = ContextCompat.getColor(context, R.color.seal_container);
        colorOnWarn = ContextCompat.getColor(context, R.color.on_seal_container);
        colorOnIn = ContextCompat.getColor(context, R.color.on_bubble_in);
        colorOut = ContextCompat.getColor(context, R.color.bubble_out);
        strokeIn = ContextCompat.getColor(context, R.color.bubble_in_stroke);
        colorMuted = ContextCompat.getColor(context, R.color.muted);
        colorSeal = ContextCompat.getColor(context, R.color.seal);
        lockSmall = ContextCompat.getDrawable(context, R.drawable.ic_lock_small);
        colorError = ContextCompat.getColor(context, R.color.error);
        density = context.getResources().getDisplayMetrics().density;
    }

    /** Set (or clear, with {@code null}) the substring highlighted across every bubble. */
    public void setSearch(String query, long currentMessageId) {
        // A blank or whitespace-only query clears the search, but a kept query is not trimmed: "
        // cat " is matched with its spaces.
        searchQuery = query == null || query.trim().isEmpty() ? null : query;
        searchCurrent = currentMessageId;
        // Every bubble's highlight may change at once, so notify the full range.
        notifyItemRangeChanged(0, getItemCount(), SEARCH_CHANGED);
    }

    /** Mark which song message is currently playing (pass -1 to clear). */
    public void setPlayingSong(long messageId) {
        // Skipping an unchanged id avoids rebinding every row for nothing.
        if (messageId == playingSong) {
            return;
        }
        playingSong = messageId;
        notifyItemRangeChanged(0, getItemCount(), SONG_CHANGED);
    }

    /** Current-list position of the bubble carrying {@code messageId}, or -1. */
    public int positionOfMessage(long messageId) {
        // Linear scan over the current list; returns the first bubble with that id.
        List<Item> list = getCurrentList();
        for (int i = 0; i < list.size(); i++) {
            Item item = list.get(i);
            if (item instanceof Bubble && ((Bubble) item).message.id == messageId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Id of the first message bubble at or after {@code from}, or -1; day headers get skipped.
     */
    public long messageIdAtOrAfter(int from) {
        List<Item> list = getCurrentList();
        // A negative start is clamped to 0.
        for (int i = Math.max(0, from); i < list.size(); i++) {
            if (list.get(i) instanceof Bubble) {
                return ((Bubble) list.get(i)).message.id;
            }
        }
        return -1;
    }

    /**
     * The list view: day separators and bubbles. Everything goes through {@code submitList};
     * every submission is built whole and the next one supersedes it.
     */
    public void submitMessages(List<Message> source, Runnable onCommitted) {
        // Capacity is only a hint for a few day headers; the list grows past it if needed.
        List<Item> list = new ArrayList<>(source.size() + 8);
        Message prev = null;
        for (int i = 0; i < source.size(); i++) {
            Message cur = source.get(i);
            Message next = i + 1 < source.size() ? source.get(i + 1) : null;
            // Expects source in date order: a header is added for the first message and whenever
            // the day differs from the previous message's.
            if (prev == null || !TimeFormat.sameDay(prev.date, cur.date)) {
                list.add(new DayHeader(TimeFormat.startOfDay(cur.date)));
            }
            // Flags come from the neighbours in source, not from the built list; a header in
            // between never matters because grouping requires the same day.
            list.add(new Bubble(cur,
                    prev != null && groups(prev, cur),
                    next != null && groups(cur, next)));
            prev = cur;
        }
        // A fresh list every submission, never touched again after it is handed over.
        submitList(list, onCommitted);
    }

    @Override
    public int getItemViewType(int position) {
        Item item = getItem(position);
        if (item instanceof DayHeader) {
            return TYPE_HEADER;
        }
        // Anything that is not a DayHeader is taken to be a Bubble.
        Message message = ((Bubble) item).message;
        // System lines are checked first, so a system line never renders as a secret card;
        // outgoing secrets fall through to a plain outgoing bubble.
        if (Attachment.systemLine(message.attachment, message.isOutgoing())) {
            return TYPE_SYSTEM;
        }
        if (!message.isOutgoing() && secretOf(message) != null) {
            return TYPE_SECRET;
        }
        return message.isOutgoing() ? TYPE_OUT : TYPE_IN;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new HeaderHolder(
                    inflater.inflate(R.layout.item_date_header, parent, false));
        }
        if (viewType == TYPE_SYSTEM) {
            return new SystemHolder(
                    inflater.inflate(R.layout.item_system_line, parent, false));
        }
        if (viewType == TYPE_SECRET) {
            return new SecretHolder(
                    inflater.inflate(R.layout.item_secret, parent, false));
        }
        // Both remaining types, incoming and outgoing, use BubbleHolder with their own layout.
        int layout = viewType == TYPE_OUT ? R.layout.item_message_out : R.layout.item_message_in;
        return new BubbleHolder(inflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Item item = getItem(position);
        if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).label.setText(
                    TimeFormat.dayHeader(context, ((DayHeader) item).dayStart));
            return;
        }
        if (holder instanceof SystemHolder) {
            Message message = ((Bubble) item).message;
            SystemHolder sys = (SystemHolder) holder;
            // Only one trailing period is dropped: "Key changed." becomes "Key changed", "..."
            // becomes "..". An empty body stays empty.
            String text = message.body.endsWith(".")
                    ? message.body.substring(0, message.body.length() - 1)
                    : message.body;
            sys.line.setText(
                    context.getString(R.string.system_line, text, TimeFormat.clock(context, message.date)));
            View.OnLongClickListener longPress = v -> {
                listener.onLongPress(message);
                return true;
            };
            sys.line.setOnLongClickListener(longPress);
            return;
        }
        if (holder instanceof SecretHolder) {
            bindSecret((SecretHolder) holder, ((Bubble) item).message);
            return;
        }
        bindBubble((BubbleHolder) holder, (Bubble) item);
    }

    private void bindSecret(SecretHolder holder, Message message) {
        nl.norlavo.wisp.engine.Secret secret = secretOf(message);
        // getItemViewType only routes here when secretOf is non-null; this guard covers a parse
        // that yields null at bind time.
        if (secret == null) {
            return;
        }
        // Button and card share one open action for this message and secret.
        View.OnClickListener open = v -> listener.onOpenSecret(message, secret);
        holder.title.setText(secret.label.isEmpty()
                ? context.getString(R.string.secret_view_title)
                : context.getString(R.string.secret_view_title_label, secret.label));
        holder.button.setOnClickListener(open);
        holder.card.setOnClickListener(open);
        holder.card.setOnLongClickListener(v -> {
            listener.onLongPress(message);
            return true;
        });
        holder.meta.setText(TimeFormat.clock(context, message.date));
        holder.meta.setCompoundDrawablesRelativeWithIntrinsicBounds(lockSmall, null, null, null);
        holder.meta.setCompoundDrawablePadding(dp(3));
        holder.meta.setCompoundDrawableTintList(android.content.res.ColorStateList.valueOf(colorSeal));
    }

    // Static so standsAlone can use it.
    static Secret secretOf(Message message) {
        if (message.attachment == null) {
            return null;
        }
        try {
            return Attachment.parse(message.attachment).secret();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static Song songOf(Message message) {
        if (message.attachment == null) {
            return null;
        }
        try {
            return Attachment.parse(message.attachment).song();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void bindBubble(BubbleHolder holder, Bubble bubble) {
        Message message = bubble.message;
        boolean out = message.isOutgoing();
        // Unencrypted warning and spam flag only apply to incoming messages; the warning wins.
        boolean warn = message.unencryptedWarning && !out;
        boolean spam = message.potentialSpam && !out && !warn;
        // Autolink off for possible spam, so its links can't be followed from the bubble.
        holder.bubble.setAutoLinkMask(spam ? 0 : Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES
                | Linkify.PHONE_NUMBERS);
        // The autolink mask is applied when text is set, so it has to be in place before the
        // setText calls below.
        if (spam) {
            holder.bubble.setMovementMethod(null);
        }
        Drawing drawing = drawingOf(message);
        // A drawing wins: the song is only looked up when there is no drawing.
        Song song = drawing == null ? songOf(message) : null;
        if (song != null) {
            // The leading glyph paints the state: stop glyph while THIS song plays.
            holder.bubble.setText((message.id == playingSong ? "■  " : "▶  ") + song.label());
            // Holders are recycled, so a previous drawing's picture and description are cleared
            // here and in the text branch below.
            holder.bubble.setCompoundDrawablesRelative(null, null, null, null);
            holder.bubble.setContentDescription(null);
        } else if (drawing != null) {
            holder.bubble.setText(drawing.caption);
            holder.bubble.setCompoundDrawablesRelative(null, drawingDrawable(drawing), null, null);
            // No padding with an empty caption, so no gap sits under the picture; with a caption,
            // 8dp is 16px at density 2.
            holder.bubble.setCompoundDrawablePadding(drawing.caption.isEmpty() ? 0 : dp(8));
            // The drawing itself is announced to screen readers along with its caption.
            holder.bubble.setContentDescription(
                    context.getString(R.string.cd_drawing, drawing.caption));
        } else {
            // Voice notes get a leading play triangle; other text goes through GameText.
            holder.bubble.setText(message.voice ? "▶  " + message.body
                    : GameText.shown(message.body));
            holder.bubble.setCompoundDrawablesRelative(null, null, null, null);
            holder.bubble.setContentDescription(null);
        }
        // Must run after setText: markSearch reads the text back and re-sets it with spans.
        markSearch(holder, message);
        holder.bubble.setBackground(bubbleShape(out, bubble.prevSame, warn, spam));
        // Only incoming text colour is set; outgoing holders come from their own layout and never
        // carry incoming colours.
        if (!out) {
            holder.bubble.setTextColor(warn ? colorOnWarn : colorOnIn);
        }
        // Failed messages render dimmed: visibly unsent.
        holder.bubble.setAlpha(message.isFailed() ? 0.55f : 1f);

        ViewGroup.MarginLayoutParams lp =
                (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
        // Grouped follow-ups sit 2dp below the previous bubble, others 10dp; at density 3 that is
        // 6px versus 30px.
        lp.topMargin = dp(bubble.prevSame ? 2 : 10);
        holder.itemView.setLayoutParams(lp);

        // Meta row: timestamp (+ delivery tick on outgoing last-in-run). Hidden for grouped
        // follow-ups. Failed: a retry prompt instead of a timestamp.
        if (message.isFailed()) {
            // The branch order sets precedence: failed, pending, unencrypted warning, spam,
            // undelivered, then plain timestamp. Only the last step hides the row for a grouped
            // follow-up.
            holder.meta.setVisibility(View.VISIBLE);
            holder.meta.setText(R.string.not_sent_retry);
            holder.meta.setTextColor(colorError);
        } else if (message.isPending()) {
            holder.meta.setVisibility(View.VISIBLE);
            holder.meta.setText(R.string.sending);
            holder.meta.setTextColor(colorMuted);
        } else if (warn) {
            // Pinned like failed/pending instead of grouping away.
            holder.meta.setVisibility(View.VISIBLE);
            holder.meta.setText(context.getString(R.string.unencrypted_warning,
                    TimeFormat.clock(context, message.date)));
            holder.meta.setTextColor(colorSeal);
        } else if (spam) {
            holder.meta.setVisibility(View.VISIBLE);
            holder.meta.setText(context.getString(
                    R.string.spam_warning, TimeFormat.clock(context, message.date)));
            holder.meta.setTextColor(colorError);
        } else if (out && message.isUndelivered()) {
            // Surface undelivered outgoing messages so they can't be mistaken for delivered ones.
            holder.meta.setVisibility(View.VISIBLE);
            holder.meta.setText(context.getString(
                    R.string.not_delivered, TimeFormat.clock(context, message.date)));
            holder.meta.setTextColor(colorError);
        } else if (!bubble.nextSame) {
            holder.meta.setVisibility(View.VISIBLE);
            String time = TimeFormat.clock(context, message.date);
            // Two ticks once delivered, one before.
            holder.meta.setText(out
                    ? time + (message.isDelivered() ? "  \u2713\u2713" : "  \u2713")
                    : time);
            holder.meta.setTextColor(colorMuted);
        } else {
            holder.meta.setVisibility(View.GONE);
        }

        // Encrypted bubbles get a tiny seal glyph in the meta row. Failed messages
        // show the retry prompt instead, so no lock next to that.
        boolean showSeal = message.encrypted && !message.isFailed();
        // Set on every bind, even to null, so a recycled holder loses its lock when not encrypted.
        holder.meta.setCompoundDrawablesRelativeWithIntrinsicBounds(
                showSeal ? lockSmall : null, null, null, null);
        holder.meta.setCompoundDrawablePadding(dp(3));
        holder.meta.setCompoundDrawableTintList(
                android.content.res.ColorStateList.valueOf(colorSeal));
        // Delivery ticks are visual-only; announce "delivered" instead of the tick glyphs.
        CharSequence deliveredDesc = out && message.isDelivered()
                ? context.getString(R.string.cd_delivered, TimeFormat.clock(context, message.date))
                : holder.meta.getText();
        if (showSeal) {
            holder.meta.setContentDescription(
                    context.getString(R.string.cd_encrypted_message, deliveredDesc));
        } else {
            // Without a seal, only a delivered outgoing message gets a custom description;
            // otherwise the visible text is read.
            holder.meta.setContentDescription(out && message.isDelivered() ? deliveredDesc : null);
        }

        // Bubble and meta row share one tap action: retry a failed message, play a voice
        // note or song, or open a drawing.
        View.OnClickListener tap = message.isFailed()
                ? v -> listener.onRetry(message)
                : message.voice
                ? v -> listener.onPlayVoice(message)
                : song != null
                ? v -> listener.onPlaySong(message, song)
                : drawing != null
                ? v -> listener.onOpenDrawing(message, drawing)
                : null;
        holder.bubble.setOnClickListener(tap);
        holder.meta.setOnClickListener(tap);
        // Setting a null listener does not make a view unclickable, so meta clickability is reset
        // explicitly.
        holder.meta.setClickable(tap != null);

        // Long-press on the bubble body only, not the meta row.
        holder.bubble.setOnLongClickListener(v -> {
            listener.onLongPress(message);
            return true;
        });
    }

    /**
     * Paint the active search query's matches into {@code holder.bubble}'s text, in place of
     * the plain text {@link #bindBubble} just set. Span-only: doesn't change the bubble's text
     * content, so nothing else about {@link #bindBubble} needs to know or care that a search
     * is active.
     */
    private void markSearch(BubbleHolder holder, Message message) {
        if (searchQuery == null) {
            return;
        }
        // Search runs on the displayed text, including the play glyph prefix and GameText output,
        // not on the raw body.
        CharSequence text = holder.bubble.getText();
        // Each hit is a start/end pair, end exclusive, as setSpan expects.
        List<int[]> hits = TextSearch.find(text.toString(), searchQuery);
        if (hits.isEmpty()) {
            return;
        }
        // The current match gets the seal colour background, other matches the warn colour; both
        // use the on-warn text colour.
        boolean current = message.id == searchCurrent;
        SpannableString span = new SpannableString(text);
        for (int[] hit : hits) {
            span.setSpan(
                    new BackgroundColorSpan(current ? colorSeal : colorWarn),
                    hit[0], hit[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(
                    new ForegroundColorSpan(colorOnWarn),
                    hit[0], hit[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.bubble.setText(span);
    }

    private static Drawing drawingOf(Message message) {
        if (message.attachment == null) {
            return null;
        }
        try {
            return Attachment.parse(message.attachment).drawing();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private DrawingDrawable drawingDrawable(Drawing drawing) {
        // A 200dp square, e.g. 500px at density 2.5.
        int size = dp(200);
        DrawingDrawable drawable = new DrawingDrawable(context, drawing, size);
        // setCompoundDrawablesRelative uses the drawable's own bounds, so they must be set here.
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }

    /**
     * Code-built bubble shape: a big 20dp corner everywhere, except a 5dp corner at the bottom
     * on the sender's side, and at the top on that side too when the bubble follows a grouped one.
     */
    private GradientDrawable bubbleShape(boolean out, boolean prevSame, boolean warn, boolean spam) {
        float big = dp(20);
        float tail = dp(5);
        // For incoming the start side is the sender's side: after a grouped bubble both its start
        // corners are 5dp, the end corners 20dp.
        float topStart = out ? big : (prevSame ? tail : big);
        float topEnd = out ? (prevSame ? tail : big) : big;
        // Corner order: top-left, top-right, bottom-right, bottom-left.
        float bottomStart = out ? big : tail;
        float bottomEnd = out ? tail : big;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(out ? colorOut : (warn ? colorWarn : colorIn));
        if (!out) {
            // Incoming bubbles get an outline: thicker and red for possible spam.
            shape.setStroke(dp(spam ? 2 : 1),
                    spam ? colorError : (warn ? colorSeal : strokeIn));
        }
        shape.setCornerRadii(new float[] {
                topStart, topStart, topEnd, topEnd, bottomEnd, bottomEnd, bottomStart, bottomStart,
        });
        return shape;
    }

    /**
     * Rounds half up: dp(3) at density 1.5 is 4.5, giving 5px.
     */
    private int dp(int value) {
        return Math.round(value * density);
    }

    private static boolean groups(Message a, Message b) {
        // A standalone message on either side breaks the run, so neither neighbour gets tight
        // corners or a hidden meta row.
        return MessageGrouping.grouped(a, b) && !standsAlone(a) && !standsAlone(b);
    }

    /**
     * System lines and incoming secret cards stand alone: they never group with the messages
     * around them.
     */
    private static boolean standsAlone(Message m) {
        // Must match getItemViewType, so rows rendered as system lines or secret cards never
        // group.
        return Attachment.systemLine(m.attachment, m.isOutgoing())
                || (!m.isOutgoing() && secretOf(m) != null);
    }

    static final class HeaderHolder extends RecyclerView.ViewHolder {
        final TextView label;

        HeaderHolder(View view) {
            super(view);
            label = view.findViewById(R.id.label);
        }
    }

    static final class SystemHolder extends RecyclerView.ViewHolder {
        final TextView line;

        SystemHolder(View view) {
            super(view);
            line = view.findViewById(R.id.line);
        }
    }

    static final class SecretHolder extends RecyclerView.ViewHolder {
        final View card;
        final View button;
        final TextView title;
        final TextView meta;

        SecretHolder(View view) {
            super(view);
            card = view.findViewById(R.id.card);
            button = view.findViewById(R.id.view_once);
            title = view.findViewById(R.id.title);
            meta = view.findViewById(R.id.meta);
        }
    }

    static final class BubbleHolder extends RecyclerView.ViewHolder {
        final TextView bubble;
        final TextView meta;

        BubbleHolder(View view) {
            super(view);
            bubble = view.findViewById(R.id.bubble);
            meta = view.findViewById(R.id.meta);
        }
    }
}
