/*
 * Lets DiffUtil decide, for two lists of the same row type, which old and new rows are the same
 * entry and whether a matched pair needs rebinding; DiffUtil asks areItemsTheSame first and
 * areContentsTheSame only for pairs that match.
 */
package nl.norlavo.wisp.ui;

import androidx.recyclerview.widget.DiffUtil;

import java.util.Objects;

import app.chat.ChatInfo;

/**
 * List diff for two row types, picked by {@code kind}: chat rows match by ID and compare their shown
 * fields; other rows match by class and {@code now()}, and compare with {@code equals}.
 */
public final class DiffCallback extends DiffUtil.ItemCallback {

    /**
     * 0 casts both rows to ChatInfo; any other value casts them to Clock.
     */
    public final int kind;

    public DiffCallback(int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public final boolean areContentsTheSame(Object a, Object b) {
        switch (kind) {
        case 0:
            ChatInfo oldItem = (ChatInfo) a;
            ChatInfo newItem = (ChatInfo) b;
            // Objects.equals lets preview, draft and photoUri be null on both sides; a change in a
            // field not listed here does not cause a rebind.
            return oldItem.unreadCount == newItem.unreadCount
                    && oldItem.pinned == newItem.pinned
                    && oldItem.muted == newItem.muted
                    && oldItem.archived == newItem.archived
                    && oldItem.count == newItem.count
                    && oldItem.setupState == newItem.setupState
                    && oldItem.encryptedPrivate == newItem.encryptedPrivate
                    && Objects.equals(oldItem.preview, newItem.preview)
                    && Objects.equals(oldItem.draft, newItem.draft)
                    && Objects.equals(oldItem.photoUri, newItem.photoUri);
        default:
            return ((Clock) a).equals((Clock) b);
        }
    }

    @Override
    public final boolean areItemsTheSame(Object a, Object b) {
        switch (kind) {
        case 0:
            ChatInfo oldItem = (ChatInfo) a;
            ChatInfo newItem = (ChatInfo) b;
            return oldItem.threadId == newItem.threadId;
        default:
            Clock c1 = (Clock) a;
            Clock c2 = (Clock) b;
            // The class check keeps two Clock subclasses apart even when now() agrees, e.g. when
            // both return 5.
            return c1.getClass() == c2.getClass() && c1.now() == c2.now();
        }
    }
}
