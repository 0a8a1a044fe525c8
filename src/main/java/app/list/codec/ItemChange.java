package app.list.codec;

/** A tick or untick of one item. */
public final class ItemChange {
    public final long itemId;
    public final boolean checked;

    public ItemChange(long itemId, boolean checked) {
        this.itemId = itemId;
        this.checked = checked;
    }
}
