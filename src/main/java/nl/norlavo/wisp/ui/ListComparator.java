package nl.norlavo.wisp.ui;

import androidx.recyclerview.widget.DiffUtil;

/**
 * Compares the rows of the chat list: a day header is the same row as another header of that day,
 * a message row the same row as another row of that message id. Contents are the same when the
 * rows are equal, so a changed message or grouping rebinds its row.
 */
public final class ListComparator extends DiffUtil.ItemCallback {
    public final int kind;

    public ListComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean areItemsTheSame(Object oldItem, Object newItem) {
        if (oldItem instanceof CacheKey && newItem instanceof CacheKey) {
            return ((CacheKey) oldItem).identity.id == ((CacheKey) newItem).identity.id;
        }
        return oldItem.equals(newItem);
    }

    @Override
    public final boolean areContentsTheSame(Object oldItem, Object newItem) {
        return oldItem.equals(newItem);
    }
}
