package app.session;

/** One item of a message batch: its type, whether a receiver may leave it out, and its bytes. */
public final class EncodedItem {
    public final int type;
    public final boolean optional;
    public final byte[] data;

    public EncodedItem(int type, boolean optional, byte[] data) {
        // The type takes the low five bits of the item header, so it runs from 0 to 31.
        if (type < 0 || type > 31) {
            throw new IllegalArgumentException("type " + type);
        }
        this.type = type;
        this.optional = optional;
        this.data = data;
    }
}
