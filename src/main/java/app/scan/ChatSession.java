package app.scan;

/** One scanned part of a multi-part QR code: its code's checksum, its slot, the part count, its bytes. */
public final class ChatSession {
    public final Object checksum;
    public final int index;
    public final int count;
    public final Object data;

    public ChatSession(Object checksum, int index, int count, Object data) {
        this.checksum = checksum;
        this.index = index;
        this.count = count;
        this.data = data;
    }
}
