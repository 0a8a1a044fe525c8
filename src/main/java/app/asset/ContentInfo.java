package app.asset;

import java.nio.ByteBuffer;

/**
 * Our own resume, kept while we wait for its answer: the resume message that went out and the
 * private key that completes it.
 */
public final class ContentInfo {
    public final byte[] first;
    public final byte[] second;

    public ContentInfo(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }

    /** The length of first as 4 bytes, first, then second. */
    public byte[] encode() {
        return ByteBuffer.allocate(4 + first.length + second.length).putInt(first.length).put(first).put(second).array();
    }

    public static ContentInfo parse(byte[] stored) {
        ByteBuffer in = ByteBuffer.wrap(stored);
        int length = in.getInt();
        if (length < 0 || length > in.remaining()) {
            throw new IllegalArgumentException("Bad resume record");
        }
        byte[] first = new byte[length];
        in.get(first);
        byte[] second = new byte[in.remaining()];
        in.get(second);
        return new ContentInfo(first, second);
    }
}
