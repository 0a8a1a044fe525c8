package app.session;

/** A contact's stored identity key and how far it is trusted (a row of the contacts table). */
public final class ChatEntry {
    public final String address;
    /** The contact's 32-byte identity key. */
    public final byte[] key;
    public final boolean verified;
    /** Set when the key differs from the one seen before and isn't verified yet. */
    public final boolean keyChanged;
    /** When the row was last written, in milliseconds. */
    public final long updatedAt;

    public ChatEntry(String address, byte[] key, boolean verified, boolean keyChanged, long updatedAt) {
        this.address = address;
        this.key = key;
        this.verified = verified;
        this.keyChanged = keyChanged;
        this.updatedAt = updatedAt;
    }
}
