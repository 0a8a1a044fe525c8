package app.list.codec;

/** One item of a shared list as stored: its id, text, tick and the stamps that order changes. */
public final class ListItem {
    public long itemId;
    /** Null for an item known only by a tick that came before its name. */
    public String name;
    public boolean checked;
    /** When it was ticked, in the list's clock; 0 while unticked. */
    public long checkedAt;
    /** The version of the change that last set it. */
    public long version;
    /** The side (0 or 1) whose change last set it. */
    public int side;
    /** The side that added it or last unticked it. */
    public int addedBy;
    /** The revision that added it or last unticked it. */
    public long addedRevision;
}
