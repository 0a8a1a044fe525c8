package app.list.codec;

/** An edit not sent yet: the item's text, the id of the item it changes (0 for a new one), and the tick. */
public final class ListEdit {
    public String text;
    public long offset;
    /** Ticked (true), unticked (false), or unchanged (null). */
    public Boolean done;
}
