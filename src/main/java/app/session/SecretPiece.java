package app.session;

/** One disguised text read back: the message it belongs to, its place, whether it is the last, and its bytes. */
public final class SecretPiece {
    public final int group;
    public final int index;
    public final boolean last;
    public final byte[] data;

    public SecretPiece(int group, int index, boolean last, byte[] data) {
        this.group = group;
        this.index = index;
        this.last = last;
        this.data = data;
    }
}
