package app.session;

/** A message still arriving in pieces: its frame type, the pieces received and the total. */
public final class Header {
    public final int messageId;
    public final int type;
    /** Pieces received so far. */
    public final int flags;
    /** Pieces in the whole message. */
    public final int size;
    /** How often the missing pieces were asked for. */
    public final int count;
    public final long firstSeen;

    public Header(int messageId, int type, int flags, int size, int count, long firstSeen) {
        this.messageId = messageId;
        this.type = type;
        this.flags = flags;
        this.size = size;
        this.count = count;
        this.firstSeen = firstSeen;
    }
}
