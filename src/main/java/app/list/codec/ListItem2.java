package app.list.codec;

/** A row of the list screen: its key, text, tick, who ticked it (-1 unknown) and whether the change is unsent. */
public final class ListItem2 {
    public final String key;
    public final String name;
    public final boolean checked;
    public final int checkedBy;
    public final boolean pending;

    public ListItem2(String key, String name, boolean checked, int checkedBy, boolean pending) {
        this.key = key;
        this.name = name;
        this.checked = checked;
        this.checkedBy = checkedBy;
        this.pending = pending;
    }
}
