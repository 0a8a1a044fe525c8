/*
 * Holds one item of a full list snapshot, which ListChange.toBytes writes field by field in this
 * order, with the name cut to 120 UTF-8 bytes.
 */
package app.list.codec;

/** An item as a full snapshot of the list carries it. */
public final class EntrySnapshot {
    public final long itemId;
    public final String name;
    public final boolean checked;
    public final long checkedAt;
    public final long version;
    /**
     * Travels as one byte, as addedBy does.
     */
    public final int side;
    public final int addedBy;
    public final long addedRevision;

    public EntrySnapshot(long itemId, String name, boolean checked, long checkedAt, long version, int side, int addedBy,
                         long addedRevision) {
        this.itemId = itemId;
        this.name = name;
        this.checked = checked;
        this.checkedAt = checkedAt;
        this.version = version;
        this.side = side;
        this.addedBy = addedBy;
        this.addedRevision = addedRevision;
    }
}
