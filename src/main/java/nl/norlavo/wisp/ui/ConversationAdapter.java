/*
 * Binds conversation summaries (ChatInfo) to rows of the chat list. For each row it picks one
 * snippet line: a draft, a setup-status line or the last message preview. It also formats the
 * timestamp relative to now and sets the avatar, badges, colours and accessibility text. Change
 * detection comes from DIFF_CALLBACK. Clicks and long clicks go through dispatchers that carry
 * this adapter and the bound ChatInfo.
 */
package nl.norlavo.wisp.ui;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

import app.listeners.ClickDispatcher;
import app.listeners.LongClickDispatcher;
import app.game.TextSegment;
import nl.norlavo.wisp.R;
import app.messaging.MessageUtils;
import app.messaging.NotificationHelper;
import app.util.ActionKind;
import app.chat.ChatInfo;
import actions.ItemActionHandler;

public final class ConversationAdapter extends ListAdapter {
    public static final DiffCallback DIFF_CALLBACK = new DiffCallback(0);
    public final ItemActionHandler model;

    public ConversationAdapter(ItemActionHandler model) {
        super(DIFF_CALLBACK);
        this.model = model;
    }

    /**
     * Drops leading and trailing blanks and turns each run of whitespace or Unicode space
     * characters into one ASCII space. It walks by code point so surrogate pairs stay intact. For
     * example, "  hi\n\n there " gives "hi there": the leading run emits nothing because the
     * builder is still empty, and the trailing run emits nothing because no character follows it.
     * Text must not be null.
     */
    public static String collapseWhitespace(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        boolean inSpace = false;
        int index = 0;
        while (index < text.length()) {
            int codePointAt = text.codePointAt(index);
            index += Character.charCount(codePointAt);
            if (Character.isWhitespace(codePointAt) || Character.isSpaceChar(codePointAt)) {
                inSpace = true;
            } else {
                if (inSpace && sb.length() > 0) {
                    sb.append(' ');
                }
                sb.appendCodePoint(codePointAt);
                inSpace = false;
            }
        }
        return sb.toString();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ChatListViewHolder(LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.item_conversation, viewGroup, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatListViewHolder conversationViewHolder = (ChatListViewHolder) holder;
        TextView titleText = conversationViewHolder.nameView;
        View view = conversationViewHolder.itemView;
        ChatInfo chatInfo = (ChatInfo) getCurrentList().get(position);
        int unreadCount = chatInfo.unreadCount;
        String id = chatInfo.address;
        boolean hasUnread = unreadCount > 0;
        // Only type 1 counts as incoming, and every other type value is treated as outgoing.
        boolean outgoing = chatInfo.type != 1;
        String preview = chatInfo.preview;
        if (preview == null) {
            preview = "";
        }
        // Newlines become spaces here, while other whitespace is collapsed only on the branches
        // that call collapseWhitespace.
        CharSequence previewText = preview.replace('\n', ' ');
        boolean hasDraft = chatInfo.draft != null;
        // A setup line is considered only when there are no unread messages and no draft, because
        // those take priority.
        boolean showSetup = !hasUnread && !hasDraft;

        String setupLine;

        if (showSetup) {
            Context context = view.getContext();
            String name = chatInfo.contactName;
            if (name == null) {
                name = id;
            }
            switch (ActionKind.setupState(chatInfo.setupState)) {
                case 1:
                    setupLine = context.getString(R.string.setup_line_they_started);
                    break;
                case 2:
                    setupLine = context.getString(R.string.setup_line_they_started_sharing);
                    break;
                case 3:
                    setupLine = context.getString(R.string.setup_line_request);
                    break;
                case 4:
                    setupLine = context.getString(R.string.setup_line_waiting_for_answer, name);
                    break;
                case 5:
                    setupLine = context.getString(R.string.setup_line_shared_expired);
                    break;
                case 6:
                    setupLine = context.getString(R.string.setup_line_waiting_for_first_message, name);
                    break;
                case 7:
                    setupLine = context.getString(R.string.setup_line_write_to_finish, name);
                    break;
                case 0:
                    setupLine = null;
                    break;
                default:
                    throw new IncompatibleClassChangeError();
            }
        } else {
            setupLine = null;
        }

        TextView unreadCountText = conversationViewHolder.unreadDot;
        TextView snippetText = conversationViewHolder.snippetView;

        // The title uses contactName as it is, and only the setup lines fall back to the address.
        titleText.setText(chatInfo.contactName);
        // The snippet shows the draft first, then the setup line, then the message preview.
        if (hasDraft) {
            snippetText.setText(view.getContext().getString(R.string.draft_prefix, collapseWhitespace(chatInfo.
                    draft)));
        } else if (setupLine != null) {
            SpannableString spannableString = new SpannableString("● " + setupLine);
            // The span covers index 0 only, so just the leading dot is drawn at 70% size.
            spannableString.setSpan(new RelativeSizeSpan(0.7f), 0, 1, 33);
            snippetText.setText(spannableString);
        } else {
            // When buildMessage returns a segment, its payload is shown, preceded by its text and
            // " · " if hasText is set.
            TextSegment messagePreview = TextSegment.buildMessage(previewText.toString(), chatInfo.contactName, outgoing);
            CharSequence line;
            if (messagePreview != null) {
                CharSequence body = (String) messagePreview.payload;
                if (messagePreview.hasText) {
                    body = messagePreview.text + " · " + ((Object) body);
                }
                line = body;
            } else if (outgoing && !chatInfo.encryptedPrivate) {
                line = view.getContext().getString(R.string.you_prefix, collapseWhitespace(previewText.toString()));
            } else {
                line = collapseWhitespace(previewText.toString());
            }
            snippetText.setText(line);
        }

        Context context = view.getContext();
        long lastTime = chatInfo.timestamp;
        long currentTimeMillis = System.currentTimeMillis();
        CharSequence formattedTime;
        // A message from today shows the clock time. Fewer than 7 days back shows the weekday.
        // Anything older shows day and month, adding the year only when it differs from the
        // current year.
        if (MessageUtils.isSameDay(lastTime, currentTimeMillis)) {
            formattedTime = MessageUtils.formatTime(context, lastTime);
        } else if (Math.round((MessageUtils.startOfDay(currentTimeMillis) - MessageUtils.startOfDay(lastTime)) / 8.64E7d) < 7) {
            formattedTime = MessageUtils.formatDate(lastTime, "EEE");
        } else {
            Calendar timeCalendar = Calendar.getInstance();
            timeCalendar.setTimeInMillis(lastTime);
            Calendar nowCalendar = Calendar.getInstance();
            nowCalendar.setTimeInMillis(currentTimeMillis);
            // Field 1 is Calendar.YEAR, so the year is dropped for dates in the current year.
            formattedTime = MessageUtils.formatDate(lastTime, timeCalendar.get(1) == nowCalendar.get(1) ? "dMMM" : "dMMMyyyy");
        }
        conversationViewHolder.timeView.setText(formattedTime);

        NotificationHelper.setAvatar(conversationViewHolder.avatar, chatInfo.contactName, id);
        TextView countText = conversationViewHolder.numbersBadge;
        // The badge shows count only when it is above 1, and the content description switches to
        // cd_combined on the same condition.
        countText.setVisibility(chatInfo.count > 1 ? View.VISIBLE : View.GONE);
        if (chatInfo.count > 1) {
            countText.setText(String.valueOf(chatInfo.count));
        }

        int onBgColor = ContextCompat.getColor(view.getContext(), R.color.on_bg);
        int mutedColor = ContextCompat.getColor(view.getContext(), R.color.muted);
        int sealColor = ContextCompat.getColor(view.getContext(), R.color.seal);

        // Draft and setup lines use the seal colour. Otherwise the snippet is on_bg when unread
        // and muted when read.
        boolean highlight = hasDraft || setupLine != null;
        snippetText.setTextColor(highlight ? sealColor : (hasUnread ? onBgColor : mutedColor));
        TextView timeText = conversationViewHolder.timeView;
        timeText.setTextColor(hasUnread ? sealColor : mutedColor);

        conversationViewHolder.pinnedIcon.setVisibility(chatInfo.pinned ? View.VISIBLE : View.GONE);
        conversationViewHolder.mutedIcon.setVisibility(chatInfo.muted ? View.VISIBLE : View.GONE);

        // A null tint list restores the badge background's own tint for chats that are not muted.
        unreadCountText.setBackgroundTintList(chatInfo.muted ? ColorStateList.
                valueOf(mutedColor) : null);
        // This runs after the unread colouring so that a muted chat's time stays muted even when
        // it has unread messages.
        if (chatInfo.muted) {
            timeText.setTextColor(mutedColor);
        }

        String description;
        // The description is built as the name or combined text, then ", pinned" and ", muted"
        // parts as they apply.
        if (chatInfo.count > 1) {
            description = view.getContext().getString(R.string.cd_combined, chatInfo.contactName, chatInfo.count);
        } else {
            description = chatInfo.contactName != null ? chatInfo.contactName : "";
        }
        StringBuilder sb = new StringBuilder(description);
        if (chatInfo.pinned) {
            sb.append(", ").append(view.getContext().getString(R.string.cd_pinned));
        }
        if (chatInfo.muted) {
            sb.append(", ").append(view.getContext().getString(R.string.cd_muted));
        }
        titleText.setContentDescription(sb);

        unreadCountText.setVisibility(hasUnread ? View.VISIBLE : View.GONE);
        // The badge caps at "99+", while the spoken description keeps the exact number: 150 unread
        // shows 99+ but is read as 150. The text is set even when the badge is hidden.
        unreadCountText.setText(chatInfo.unreadCount > 99 ? "99+" : String.valueOf(chatInfo.unreadCount));
        unreadCountText.setContentDescription(view.getContext().getResources().getQuantityString(R.plurals.cd_unread, chatInfo.unreadCount, chatInfo.unreadCount));

        // Listeners are replaced on every bind so that a recycled row acts on the ChatInfo it
        // currently shows.
        view.setOnClickListener(new ClickDispatcher(this, 5, chatInfo));
        view.setOnLongClickListener(new LongClickDispatcher(this, 1, chatInfo));
    }
}
