package app.runner;

/**
 * One 64-byte packet of a sound pairing: the kind byte (0xB0 data, 0xC0 acknowledgement), the
 * 16-bit message id, the part index (in an acknowledgement, the number of parts received), the
 * part count, 57 bytes of data or of the received-parts bitmap, and a 2-byte check. See
 * app.math.WispUtils.parseLinkKey.
 */
public final class Layout2 {
    public final boolean isAck;
    public final int id;
    public final int index;
    public final int count;
    /** All 64 bytes, header and check included. */
    public final byte[] data;

    public Layout2(boolean isAck, int id, int index, int count, byte[] data) {
        this.isAck = isAck;
        this.id = id;
        this.index = index;
        this.count = count;
        this.data = data;
    }
}
