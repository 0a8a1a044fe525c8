package app.list.codec;

/** An item as a full snapshot of the list carries it. */
public final class EntrySnapshot {
    public final long itemId;
    public final String name;
    public final boolean checked;
    public final long checkedAt;
    public final long amount;
    public final int priority;
    public final int starred;
    public final long sortKey;

    public EntrySnapshot(long itemId, String name, boolean checked, long checkedAt, long amount, int priority, int starred,
                         long sortKey) {
        this.itemId = itemId;
        this.name = name;
        this.checked = checked;
        this.checkedAt = checkedAt;
        this.amount = amount;
        this.priority = priority;
        this.starred = starred;
        this.sortKey = sortKey;
    }
}
