package nl.norlavo.wisp.ui;

/**
 * One row of the new-chat list. Kind 0 is the "recent" heading, 1 the "contacts" heading, 2 a
 * person (item) and 3 a typed number that is no contact (text).
 */
public final class ContactRow {
    public final int kind;
    public final ChatItem item;
    public final String text;
    /** Whether the row may show the "encrypted" chip. */
    public final boolean showChip;

    public ContactRow(int kind, ChatItem item, String text, boolean showChip) {
        this.kind = kind;
        this.item = item;
        this.text = text;
        this.showChip = showChip;
    }
}
